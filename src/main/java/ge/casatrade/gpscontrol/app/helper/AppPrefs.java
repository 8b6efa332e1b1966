/*
 * Keeps the app's settings in one private SharedPreferences file and exposes each setting as a
 * static getter and setter pair. Getters return a fixed default when a key is unset. Each setter
 * commits its own edit with apply(), so the write is asynchronous. The token is stored as Base64
 * text and read back as bytes or as text. resetPreferences wipes the file but writes back three
 * values read just before the wipe.
 */
package ge.casatrade.gpscontrol.app.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.annotation.NonNull;

import app.connection.ConnectUtils;

public class AppPrefs {

    /**
     * Serves as both the file name and the key prefix, so KEY_LANGUAGE becomes
     * "ge.casatrade.gpscontrol.language".
     */
    private static final String PREFS_NAME = "ge.casatrade.gpscontrol";

    private static final String KEY_FIRST_LAUNCH = PREFS_NAME + ".first_launch";
    private static final String KEY_LANGUAGE = PREFS_NAME + ".language";
    private static final String KEY_USERNAME = PREFS_NAME + ".username";
    private static final String KEY_TOKEN = PREFS_NAME + ".token";
    private static final String KEY_SHOW_OBJECTS = PREFS_NAME + ".show_objects";
    private static final String KEY_KEEP_SCREEN_LIST = PREFS_NAME + ".keep_screen_list";
    private static final String KEY_KEEP_SCREEN_MAP = PREFS_NAME + ".keep_screen_map";
    private static final String KEY_KEEP_SCREEN_NOTIFICATIONS = PREFS_NAME + ".keep_screen_notifications";
    private static final String KEY_KEEP_SCREEN_DETAILS = PREFS_NAME + ".keep_screen_details";

    private static final String KEY_HAS_CODE = PREFS_NAME + ".has_code";
    private static final String KEY_MAP_TYPE = PREFS_NAME + ".map_type";

    private static final String KEY_BILLING = PREFS_NAME + ".has_billing";

    /**
     * Every accessor goes through here with the same name and mode, so all of them read and write
     * one store.
     */
    private static SharedPreferences getPrefs(@NonNull Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // Clears all preferences but keeps the first-launch flag, username and language.
    public static void resetPreferences(@NonNull Context context) {
        // The three values must be read before clear(), which erases them. Unset values come back
        // as their defaults and are then written explicitly. With nothing stored, the file ends up
        // holding first_launch=true, username="" and language=0. Token, billing, code, map type
        // and keep-screen flags are not restored.
        boolean firstLaunch = getFirstLaunch(context);
        String username = getUsername(context);
        int language = getLanguage(context);
        getPrefs(context).edit().clear().apply();
        setFirstLaunch(context, firstLaunch);
        setUsername(context, username);
        setLanguage(context, language);
    }

    public static boolean hasAnyKeepScreen(@NonNull Context context) {
        // All four flags default to false, so a fresh or reset store gives false.
        return getKeepScreenList(context) || getKeepScreenNotifications(context) || getKeepScreenDetails(context) || getKeepScreenMap(context);
    }

    public static boolean getHasCode(@NonNull Context context) {
        return getPrefs(context).getBoolean(KEY_HAS_CODE, false);
    }

    public static boolean getFirstLaunch(@NonNull Context context) {
        // Defaults to true, so a launch counts as the first one until setFirstLaunch(context,
        // false) is called.
        return getPrefs(context).getBoolean(KEY_FIRST_LAUNCH, true);
    }

    public static boolean getKeepScreenDetails(@NonNull Context context) {
        return getPrefs(context).getBoolean(KEY_KEEP_SCREEN_DETAILS, false);
    }

    public static boolean getKeepScreenList(@NonNull Context context) {
        return getPrefs(context).getBoolean(KEY_KEEP_SCREEN_LIST, false);
    }

    public static boolean getKeepScreenMap(@NonNull Context context) {
        return getPrefs(context).getBoolean(KEY_KEEP_SCREEN_MAP, false);
    }

    public static boolean getKeepScreenNotifications(@NonNull Context context) {
        return getPrefs(context).getBoolean(KEY_KEEP_SCREEN_NOTIFICATIONS, false);
    }

    public static int getLanguage(@NonNull Context context) {
        // Unset or reset yields 0.
        return getPrefs(context).getInt(KEY_LANGUAGE, 0);
    }

    public static int getMapType(@NonNull Context context) {
        return getPrefs(context).getInt(KEY_MAP_TYPE, 0);
    }

    public static byte[] getTokenBytes(@NonNull Context context) {
        // The result is null when no token was ever set or after resetPreferences, which does not
        // restore it.
        String text = getPrefs(context).getString(KEY_TOKEN, null);
        if (text != null) {
            return Base64.decode(text, Base64.DEFAULT);
        }
        return null;
    }

    public static String getTokenText(@NonNull Context context) {
        String text = getPrefs(context).getString(KEY_TOKEN, null);
        if (text != null) {
            byte[] bytes = Base64.decode(text, Base64.DEFAULT);
            // The decoded bytes are passed with their full length, so all of them are converted.
            return ConnectUtils.bytesToString(bytes, bytes.length);
        }
        return null;
    }

    public static String getUsername(@NonNull Context context) {
        // Defaults to an empty string rather than null, so callers can use the result without a
        // null check.
        return getPrefs(context).getString(KEY_USERNAME, "");
    }


    public static boolean getHasBilling(@NonNull Context context) {
        return getPrefs(context).getBoolean(KEY_BILLING, false);
    }

    public static void setHasBilling(@NonNull Context context, boolean value) {
        getPrefs(context).edit().putBoolean(KEY_BILLING, value).apply();
    }

    public static void setHasCode(@NonNull Context context, boolean value) {
        getPrefs(context).edit().putBoolean(KEY_HAS_CODE, value).apply();
    }

    public static void setFirstLaunch(@NonNull Context context, boolean value) {
        getPrefs(context).edit().putBoolean(KEY_FIRST_LAUNCH, value).apply();
    }

    /**
     * Makes four separate edits, each applied on its own rather than as one batch.
     */
    public static void setKeepScreenAll(@NonNull Context context, boolean value) {
        setKeepScreenDetails(context, value);
        setKeepScreenList(context, value);
        setKeepScreenMap(context, value);
        setKeepScreenNotifications(context, value);
    }

    public static void setKeepScreenDetails(@NonNull Context context, boolean value) {
        getPrefs(context).edit().putBoolean(KEY_KEEP_SCREEN_DETAILS, value).apply();
    }

    public static void setKeepScreenList(@NonNull Context context, boolean value) {
        getPrefs(context).edit().putBoolean(KEY_KEEP_SCREEN_LIST, value).apply();
    }

    public static void setKeepScreenMap(@NonNull Context context, boolean value) {
        getPrefs(context).edit().putBoolean(KEY_KEEP_SCREEN_MAP, value).apply();
    }

    public static void setKeepScreenNotifications(@NonNull Context context, boolean value) {
        getPrefs(context).edit().putBoolean(KEY_KEEP_SCREEN_NOTIFICATIONS, value).apply();
    }

    public static void setLanguage(@NonNull Context context, int value) {
        getPrefs(context).edit().putInt(KEY_LANGUAGE, value).apply();
    }

    public static void setMapType(@NonNull Context context, int value) {
        getPrefs(context).edit().putInt(KEY_MAP_TYPE, value).apply();
    }

    public static boolean getShowObjects(@NonNull Context context) {
        // Defaults to true, unlike the keep-screen flags.
        return getPrefs(context).getBoolean(KEY_SHOW_OBJECTS, true);
    }

    public static void setShowObjects(@NonNull Context context, boolean value) {
        getPrefs(context).edit().putBoolean(KEY_SHOW_OBJECTS, value).apply();
    }

    public static void setToken(@NonNull Context context, byte[] token) {
        // Uses the same Base64.DEFAULT flag that getTokenBytes and getTokenText decode with, so a
        // stored token reads back as the same bytes.
        String text = Base64.encodeToString(token, Base64.DEFAULT);
        getPrefs(context).edit().putString(KEY_TOKEN, text).apply();
    }

    public static void setUsername(@NonNull Context context, String value) {
        getPrefs(context).edit().putString(KEY_USERNAME, value).apply();
    }
}
