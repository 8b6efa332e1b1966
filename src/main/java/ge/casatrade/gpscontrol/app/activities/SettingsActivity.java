/*
 * Settings screen for the keep-screen flags, language and map type, all stored through AppPrefs. A
 * master toggle expands or collapses the holder of four keep-screen switches. The switches' own
 * listeners are attached only while the toggle is on, so they write to preferences only then. A
 * language change restarts the app at LoginActivity, while a map choice is stored as its spinner
 * position. On creation it takes the service from the Application and sends a Packet built from
 * bytes 1 and 10.
 */
package ge.casatrade.gpscontrol.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import ge.casatrade.gpscontrol.R;
import ge.casatrade.gpscontrol.app.Application;
import ge.casatrade.gpscontrol.app.ConnectRegular;
import ge.casatrade.gpscontrol.app.helper.AppPrefs;
import ge.casatrade.gpscontrol.app.packet.Packet;

public class SettingsActivity extends LocaleBaseActivity implements CompoundButton.OnCheckedChangeListener {
    ConnectRegular connectService;
    SwitchCompat keepScreenToggle;
    SwitchCompat mapKeepScreenSwitch;
    SwitchCompat listKeepScreenSwitch;
    SwitchCompat notificationsKeepScreenSwitch;
    SwitchCompat detailsKeepScreenSwitch;
    LinearLayout keepScreenHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(R.string.settings);
        }
        this.keepScreenHolder = findViewById(R.id.keep_screen_holder);
        this.keepScreenToggle = findViewById(R.id.keep_screen_toggle);
        this.mapKeepScreenSwitch = findViewById(R.id.keepScreenMap);
        this.listKeepScreenSwitch = findViewById(R.id.keepScreenList);
        this.notificationsKeepScreenSwitch = findViewById(R.id.keepScreenNotifications);
        this.detailsKeepScreenSwitch = findViewById(R.id.keepScreenDetails);
        // Before the first layout pass the measured height is 0, so this collapse gets a zero
        // duration and ends straight at GONE.
        if (!AppPrefs.hasAnyKeepScreen(this)) {
            collapse(this.keepScreenHolder);
        }
        // The listener is attached before setChecked, so a stored true fires onKeepScreenToggled
        // and expands the holder. A stored false does not fire it, because CompoundButton notifies
        // only when the state changes.
        this.keepScreenToggle.setOnCheckedChangeListener((buttonView, isChecked) -> SettingsActivity.this.onKeepScreenToggled(buttonView, isChecked));
        this.keepScreenToggle.setChecked(AppPrefs.hasAnyKeepScreen(this));
        setupSpinners();
        this.connectService = ((Application) getApplication()).getService();
        // Uses the service owned by the Application rather than binding here, so it must already
        // exist when this screen opens.
        this.connectService.sendPacketWithListen(new Packet((byte) 1, (byte) 10), Boolean.TRUE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    }

    private void onDetailsKeepScreenChanged(CompoundButton button, boolean value) {
        AppPrefs.setKeepScreenDetails(this, value);
    }

    private void onNotificationsKeepScreenChanged(CompoundButton button, boolean value) {
        AppPrefs.setKeepScreenNotifications(this, value);
    }

    private void onListKeepScreenChanged(CompoundButton button, boolean value) {
        AppPrefs.setKeepScreenList(this, value);
    }

    private void onMapKeepScreenChanged(CompoundButton button, boolean value) {
        AppPrefs.setKeepScreenMap(this, value);
    }

    private void setupSpinners() {
        Spinner languagesSpinner = findViewById(R.id.languages_spinner);
        ArrayAdapter<CharSequence> languageAdapter = ArrayAdapter.createFromResource(this, R.array.language_options, android.R.layout.simple_spinner_item);
        languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languagesSpinner.setAdapter(languageAdapter);
        languagesSpinner.setSelection(AppPrefs.getLanguage(this));
        languagesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // setSelection makes the spinner report the stored position once at layout;
                // comparing against it avoids a restart loop. On a real change, finishAffinity
                // closes this task's activities and LoginActivity starts afresh.
                if (position != AppPrefs.getLanguage(SettingsActivity.this)) {
                    AppPrefs.setLanguage(SettingsActivity.this, position);
                    Intent intent = new Intent(SettingsActivity.this, LoginActivity.class);
                    SettingsActivity.this.startActivity(intent);
                    SettingsActivity.this.finishAffinity();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        Spinner mapSpinner = findViewById(R.id.maps_spinner);
        ArrayAdapter<CharSequence> mapAdapter = ArrayAdapter.createFromResource(this, R.array.map_options, android.R.layout.simple_spinner_item);
        mapAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mapSpinner.setAdapter(mapAdapter);
        mapSpinner.setSelection(AppPrefs.getMapType(this));
        mapSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Stores the spinner position as the map type. The initial callback after
                // setSelection just writes the same value again.
                AppPrefs.setMapType(SettingsActivity.this, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Attached only by onKeepScreenToggled after it sets the switch states, so those programmatic
     * setChecked calls do not write back to preferences.
     */
    private void setSwitchListeners() {
        this.detailsKeepScreenSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> SettingsActivity.this.onDetailsKeepScreenChanged(buttonView, isChecked));
        this.notificationsKeepScreenSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> SettingsActivity.this.onNotificationsKeepScreenChanged(buttonView, isChecked));
        this.listKeepScreenSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> SettingsActivity.this.onListKeepScreenChanged(buttonView, isChecked));
        this.mapKeepScreenSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> SettingsActivity.this.onMapKeepScreenChanged(buttonView, isChecked));
    }

    private void removeSwitchListeners() {
        this.detailsKeepScreenSwitch.setOnCheckedChangeListener(null);
        this.notificationsKeepScreenSwitch.setOnCheckedChangeListener(null);
        this.listKeepScreenSwitch.setOnCheckedChangeListener(null);
        this.mapKeepScreenSwitch.setOnCheckedChangeListener(null);
    }

    /**
     * Turning on with no stored flags sets all four in preferences and checks every switch;
     * otherwise it checks the switches whose flags are stored true. Turning off collapses the
     * holder, detaches the listeners and clears all flags. For example, after off then on, all
     * four flags come back true, because the off step cleared them.
     */
    private void onKeepScreenToggled(CompoundButton button, boolean value) {
        if (value) {
            if (!AppPrefs.hasAnyKeepScreen(this)) {
                AppPrefs.setKeepScreenAll(this, value);
                setAllSwitches(true);
            } else {
                if (AppPrefs.getKeepScreenMap(this)) {
                    this.mapKeepScreenSwitch.setChecked(true);
                }
                if (AppPrefs.getKeepScreenList(this)) {
                    this.listKeepScreenSwitch.setChecked(true);
                }
                if (AppPrefs.getKeepScreenDetails(this)) {
                    this.detailsKeepScreenSwitch.setChecked(true);
                }
                if (AppPrefs.getKeepScreenNotifications(this)) {
                    this.notificationsKeepScreenSwitch.setChecked(true);
                }
            }
            setSwitchListeners();
            expand(this.keepScreenHolder);
            return;
        }
        collapse(this.keepScreenHolder);
        removeSwitchListeners();
        AppPrefs.setKeepScreenAll(this, value);
    }

    private void setAllSwitches(boolean value) {
        this.detailsKeepScreenSwitch.setChecked(value);
        this.mapKeepScreenSwitch.setChecked(value);
        this.listKeepScreenSwitch.setChecked(value);
        this.notificationsKeepScreenSwitch.setChecked(value);
    }

    /**
     * Animates the view from 1 pixel to its measured height. The duration is half a millisecond
     * per dp, so 400 px at density 2 gives 200 dp and 100 ms.
     */
    public static void expand(final View v) {
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targetHeight = v.getMeasuredHeight();
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                int height = ViewGroup.LayoutParams.WRAP_CONTENT;
                // At the final frame the height becomes WRAP_CONTENT rather than the fixed
                // pixel value, so later content changes still resize the holder.
                if (interpolatedTime != 1.0f) {
                    height = (int) (targetHeight * interpolatedTime);
                }
                layoutParams.height = height;
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density * 0.5));
        v.startAnimation(a);
    }

    /**
     * Shrinks the view linearly from its current measured height and sets it to GONE on the last
     * frame without restoring the height, so expand measures again. The duration follows the same
     * rule: 300 px at density 2 gives 75 ms.
     */
    public static void collapse(final View v) {
        final int initialHeight = v.getMeasuredHeight();
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1.0f) {
                    v.setVisibility(View.GONE);
                    return;
                }
                v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration((long) ((int) (((double) (initialHeight / v.getContext().getResources().getDisplayMetrics().density)) * 0.5)));
        v.startAnimation(a);
    }
}
