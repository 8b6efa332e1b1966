package ge.casatrade.gpscontrol.app.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ge.casatrade.gpscontrol.R;
import ge.casatrade.gpscontrol.app.helper.AppPrefs;
import stub.host.AppStart;

/**
 * Shared by the main-screen tests: logs in as a user of the stub server the way a user does
 * (README start, login form) and returns the main screen it opens. The server must be running.
 */
public final class MainScreen {

    private MainScreen() {
    }

    public static MainPageTabbed loginAsDemo() throws Exception {
        return loginAs("demo", "demo123");
    }

    public static MainPageTabbed loginAs(String user, String password) throws Exception {
        AppPrefs.setFirstLaunch(RuntimeEnvironment.getApplication(), false);
        Activity login = AppStart.launch();
        AppStart.waitFor(() -> login.findViewById(R.id.login_progress).getVisibility() != View.VISIBLE);
        ((EditText) login.findViewById(R.id.email_text)).setText(user);
        ((EditText) login.findViewById(R.id.password_text)).setText(password);
        ((LoginActivity) login).startLogin(null);
        Intent[] next = new Intent[1];
        AppStart.waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(MainPageTabbed.class, next[0]).setup().get();
    }
}
