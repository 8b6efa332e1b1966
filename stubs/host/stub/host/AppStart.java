// Starts the app under Robolectric against the tracking-server stand-in (not the app's code).
package stub.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stub.server.TrackingServer;

/**
 * Starts the app as Android would, under Robolectric: the tracking-server stand-in on the shipped
 * data file, then the launcher activity of the manifest (the Application and its bound
 * ConnectRegular service come up as HostApplication hands them over). It prints what the first
 * screen shows once the server's version reply has come, then the screen it opened, if any.
 * Run: mvn -B test -Dtest=AppStart. Tests use its helpers to drive the app the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static TrackingServer startServer() throws Exception {
        TrackingServer server = new TrackingServer(Paths.get("stubs/data/fleet.json"), 4478);
        server.start();
        return server;
    }

    /** The launcher activity of the manifest, created, started and resumed. */
    public static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /** Runs the main looper, as Android would, until the condition holds (at most 15 s). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Unlike on a device, the main looper runs only when idled here, so work posted to it
            // runs only on each poll, about every 50 ms.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for the app");
            Thread.sleep(50);
        }
    }

    /** The texts of the shown text views of a screen, one per line. */
    public static String screenText(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return "";
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                text.append(screenText(((ViewGroup) view).getChildAt(i)));
        return text.toString();
    }

    @Test
    public void start() throws Exception {
        TrackingServer server = startServer();
        try {
            Activity first = launch();
            waitFor(() -> first.findViewById(ge.casatrade.gpscontrol.R.id.login_progress).getVisibility() != View.VISIBLE);
            System.out.println("== " + first.getClass().getSimpleName() + " ==");
            System.out.println(screenText(first.getWindow().getDecorView()));
            Intent next = shadowOf(first).getNextStartedActivity();
            if (next != null) {
                // Robolectric only records an activity the app starts, so it is built and set up
                // here by hand, where Android would start it itself.
                Activity shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                System.out.println("== then " + shown.getClass().getSimpleName() + " ==");
                System.out.println(screenText(shown.getWindow().getDecorView()));
            }
        } finally {
            server.stop();
        }
    }
}
