/*
 * Builds the about screen. It installs the layout's toolbar as the action bar, with an up arrow
 * and the about title. It then reads this package's versionName from the package manager and
 * writes the app name and that version into the about text.
 */
package ge.casatrade.gpscontrol.app.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ge.casatrade.gpscontrol.R;

/**
 * Shows the app's name and version. Opened from the drawer of MainPageTabbed.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title and up arrow are set only when an action bar exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(R.string.about);
        }
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The package read is this app's own, so this is not expected; the text then becomes
            // the app name followed by a single space.
            version = "";
        }
        TextView aboutText = findViewById(R.id.about_text);
        aboutText.setText(String.format("%s %s", getString(R.string.app_name), version));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // Every item still goes on to the superclass after home is handled, and its result is what
        // this method returns.
        return super.onOptionsItemSelected(item);
    }
}
