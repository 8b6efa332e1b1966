/*
 * Wraps the context each activity receives in one whose locale follows the language number stored
 * in AppPrefs. Every activity that extends this class gets the locale before any resources are
 * loaded.
 */
package ge.casatrade.gpscontrol.app.activities;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import ge.casatrade.gpscontrol.app.helper.AppPrefs;

import java.util.Locale;

public class LocaleBaseActivity extends AppCompatActivity
{
    private Context applyLocale(Context context)
    {
        // The process default locale is reset to English on every attach. Only values 1 to 4 set a
        // locale on cfg; any other stored value, 0 included, leaves cfg's locale unset.
        Locale.setDefault(new Locale("en"));
        Configuration cfg = new Configuration();

        if (AppPrefs.getLanguage(context) == 1) {
            Locale locale = new Locale("ka");
            cfg.setLocale(locale);
        }
        else if (AppPrefs.getLanguage(context) == 2) {
            Locale locale = new Locale("ru");
            cfg.setLocale(locale);
        }
        else if (AppPrefs.getLanguage(context) == 3) {
            Locale locale = new Locale("hy");
            cfg.setLocale(locale);
        }
        else if (AppPrefs.getLanguage(context) == 4) {
            Locale locale = new Locale("fr");
            cfg.setLocale(locale);
        }

        return context.createConfigurationContext(cfg);

    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        Log.i("BaseActivity", "INT: "+AppPrefs.getLanguage(newBase));
        // The wrapped context has to be passed to super here, because this is where the activity
        // takes its base context.
        super.attachBaseContext(applyLocale(newBase));
    }
}
