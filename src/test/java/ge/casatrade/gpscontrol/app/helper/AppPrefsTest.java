/*
 * Checks that AppPrefs returns a stored token unchanged as bytes and, through its text form, after
 * ConnectUtils.stringToBytes. It also checks that resetPreferences clears the session values but
 * keeps the first-launch flag, username and language.
 */
package ge.casatrade.gpscontrol.app.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPrefsTest {

    /**
     * The application context from Robolectric, whose preferences the AppPrefs calls read and
     * write.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void tokenRoundTrip() {
        // The bytes include 0xF0 (negative as a Java byte), zero and 127, covering the edges of
        // any byte-to-text conversion.
        byte[] token = {(byte) 0xF0, 0, 'x', 127};
        AppPrefs.setToken(context, token);
        assertArrayEquals(token, AppPrefs.getTokenBytes(context));
        // The text form, converted back by ConnectUtils.stringToBytes, must give the same bytes.
        assertArrayEquals(token, app.connection.ConnectUtils.stringToBytes(AppPrefs.getTokenText(context)));
    }

    @Test
    public void resetKeepsFirstLaunchUsernameAndLanguage() {
        AppPrefs.setFirstLaunch(context, false);
        AppPrefs.setUsername(context, "demo");
        AppPrefs.setLanguage(context, 1);
        AppPrefs.setToken(context, new byte[]{1});
        AppPrefs.setHasBilling(context, true);
        AppPrefs.setKeepScreenMap(context, true);

        AppPrefs.resetPreferences(context);

        assertFalse(AppPrefs.getFirstLaunch(context));
        assertEquals("demo", AppPrefs.getUsername(context));
        assertEquals(1, AppPrefs.getLanguage(context));
        // After a reset the token reads as null, not as an empty array.
        assertNull(AppPrefs.getTokenBytes(context));
        assertFalse(AppPrefs.getHasBilling(context));
        // hasAnyKeepScreen is false, so the keep-screen flag set above was cleared by the reset.
        assertFalse(AppPrefs.hasAnyKeepScreen(context));
    }
}
