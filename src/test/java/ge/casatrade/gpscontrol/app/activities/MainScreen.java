/*
 * Logs in through the real login screen and hands back the main screen it starts, keeping that
 * screen's controller in a static field so tests can pause, resume or end it. loginAs clears the
 * first-launch flag and launches the login screen through AppStart. It waits for the progress view
 * to leave the visible state, fills the form and calls startLogin, then polls for the started
 * intent and builds MainPageTabbed from it. close must run after each test so the next one starts
 * with a null controller.
 */
package ge.casatrade.gpscontrol.app.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.lifecycle.Lifecycle;
import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ge.casatrade.gpscontrol.R;
import ge.casatrade.gpscontrol.app.helper.AppPrefs;
import stub.host.AppStart;

/**
 * Shared by the main-screen tests: logs in as a user of the stub server the way a user does
 * (README start, login form) and returns the main screen it opens; the finished login screen is
 * paused, stopped and destroyed as Android does. The server must be running.
 */
public final class MainScreen {
    /** The controller of the main screen opened last (to pause or resume it). */
    public static ActivityController<MainPageTabbed> controller;

    private MainScreen() {
    }

    public static MainPageTabbed loginAsDemo() throws Exception {
        return loginAs("demo", "demo123");
    }

    public static MainPageTabbed loginAs(String user, String password) throws Exception {
        // Set before the launch, so the launch does not take the app's first-launch path.
        AppPrefs.setFirstLaunch(RuntimeEnvironment.getApplication(), false);
        Activity login = AppStart.launch();
        AppStart.waitFor(() -> login.findViewById(R.id.login_progress).getVisibility() != View.VISIBLE);
        ((EditText) login.findViewById(R.id.email_text)).setText(user);
        ((EditText) login.findViewById(R.id.password_text)).setText(password);
        ((LoginActivity) login).startLogin(null);
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it found; polling stops at the
        // first non-null started intent.
        AppStart.waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        // Pausing the login before the main screen is set up, and stopping and destroying it
        // afterwards, is the order Android uses when one activity starts another.
        host.callActivityOnPause(login);
        controller = Robolectric.buildActivity(MainPageTabbed.class, next[0]).setup();
        host.callActivityOnStop(login);
        host.callActivityOnDestroy(login);
        return controller.get();
    }

    /** Ends the main screen opened last, as leaving it does (call it in @After). */
    public static void close() {
        // Skipped when nothing was opened or a test already destroyed the screen, so close may run
        // twice or after a test ended the screen itself.
        if (controller != null && !controller.get().isDestroyed()) {
            // pause is only valid from RESUMED; a screen the test already paused goes straight to
            // stop and destroy.
            if (controller.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
                controller.pause();
            controller.stop().destroy();
        }
        controller = null;
    }
}
