/*
 * Drives a first launch from the login screen into StartActivity's onboarding pager, then checks
 * the language stored in AppPrefs, the texts each page shows, back navigation and the blended
 * background colour. Each test starts the server in setUp. startOnboarding launches the app, waits
 * for the login screen to finish its server exchange, and builds StartActivity from the intent the
 * login screen started. tearDown drains the main looper first, then unregisters the login screen
 * from EventBus and stops the server. The click and shown helpers reach straight into the pager
 * adapter's page views.
 */
package ge.casatrade.gpscontrol.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ArgbEvaluator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ge.casatrade.gpscontrol.R;
import ge.casatrade.gpscontrol.app.helper.AppPrefs;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.host.AppStart;
import stub.server.TrackingServer;

/** The first launch goes through the onboarding pages to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    /**
     * The application context Robolectric provides; AppPrefs values and colour resources are read
     * and written through it.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private TrackingServer server;
    /**
     * Set by startOnboarding so tearDown can take it off the EventBus; it stays null if the launch
     * throws.
     */
    private Activity login;

    @Before
    public void setUp() throws Exception {
        server = AppStart.startServer();
    }

    @After
    public void tearDown() {
        // EventBus's main-thread poster stalls for good if a delivery is left in the looper
        shadowOf(Looper.getMainLooper()).idle();
        // the finished login screen would have left the EventBus in onStop
        if (login != null && EventBus.getDefault().isRegistered(login))
            EventBus.getDefault().unregister(login);
        // server is null when AppStart.startServer threw in setUp, so stopping it is skipped.
        if (server != null)
            server.stop();
    }

    /** Launches the app on a first launch and opens the onboarding screen it starts. */
    private StartActivity startOnboarding() throws Exception {
        // AppStart.launch returns the login activity, which a first launch forwards to the
        // onboarding.
        login = AppStart.launch();
        // the finishing login screen still asks the server version; its reply ends the exchange
        AppStart.waitFor(() -> login.findViewById(R.id.login_progress).getVisibility() != View.VISIBLE);
        // The intent is captured rather than run, so StartActivity is built from exactly what the
        // login screen asked for.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        // setup() takes the activity through create, start and resume, so the pager and its first
        // pages have views.
        return Robolectric.buildActivity(StartActivity.class, next).setup().get();
    }

    private static void click(StartActivity start, int page, int button) {
        // Works only for pages the pager has already built; getView() is null for others, so a
        // test moves next to a page before clicking on it.
        start.adapter.getItem(page).getView().findViewById(button).performClick();
    }

    private static String shown(StartActivity start, int page, int text) {
        return ((TextView) start.adapter.getItem(page).getView().findViewById(text)).getText().toString();
    }

    @Test
    public void firstLaunchGoesThroughTheOnboardingToLogin() throws Exception {
        // The language is set to 1 first, so that storing 0 shows the English button had an
        // effect.
        AppPrefs.setLanguage(context, 1);
        StartActivity start = startOnboarding();
        click(start, 0, R.id.btn_english);
        assertEquals(0, AppPrefs.getLanguage(context));
        // Choosing a language on page 0 both stores it and moves the pager on to page 1.
        assertEquals(1, start.pager.getCurrentItem());
        assertEquals("Live Map", shown(start, 1, R.id.explanation_title));
        assertEquals("With the help of live map monitoring all of your devices is a breeze.", shown(start, 1, R.id.explanation_body));
        click(start, 1, R.id.btn_start);
        assertEquals(2, start.pager.getCurrentItem());
        assertEquals("History", shown(start, 2, R.id.explanation_title));
        click(start, 2, R.id.btn_skip);
        // Skip on page 2 jumps straight to page 4 and passes over page 3.
        assertEquals(4, start.pager.getCurrentItem());
        click(start, 4, R.id.btn_start);
        // The start button on the last page clears the first-launch flag before LoginActivity is
        // started.
        assertFalse(AppPrefs.getFirstLaunch(context));
        assertEquals(LoginActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void georgianIsStoredAndShownOnTheExplanationPages() throws Exception {
        StartActivity start = startOnboarding();
        click(start, 0, R.id.btn_georgian);
        // The Georgian button stores language 1, and the explanation pages show their texts in
        // that language.
        assertEquals(1, AppPrefs.getLanguage(context));
        assertEquals(1, start.pager.getCurrentItem());
        assertEquals("მონიტორინგი", shown(start, 1, R.id.explanation_title));
        // the last explanation page is built only when reached, and still gets the language
        click(start, 1, R.id.btn_start);
        click(start, 2, R.id.btn_start);
        // The start button on page 2 moves on to page 3, which is the page built only now.
        assertEquals(3, start.pager.getCurrentItem());
        assertEquals("შეტყობინებები", shown(start, 3, R.id.explanation_title));
        assertEquals("ნებისმიერ დროს და ადგილას მიიღეთ საჭირო შეტყობინებები თქვენი ავტომობილების შესახებ", shown(start, 3, R.id.explanation_body));
    }

    @Test
    public void backStepsToThePreviousPageAndClosesOnTheFirst() throws Exception {
        StartActivity start = startOnboarding();
        click(start, 0, R.id.btn_english);
        click(start, 1, R.id.btn_start);
        // Each back press steps one page back. On page 0, the next press closes the activity.
        start.onBackPressed();
        assertEquals(1, start.pager.getCurrentItem());
        start.onBackPressed();
        assertEquals(0, start.pager.getCurrentItem());
        assertFalse(start.isFinishing());
        start.onBackPressed();
        assertTrue(start.isFinishing());
    }

    @Test
    public void backgroundBlendsThePageColoursWhileScrolling() throws Exception {
        StartActivity start = startOnboarding();
        int width = start.pager.getWidth();
        // The width must be positive because the offset below is divided by it; setup() has
        // already laid out the pager.
        assertTrue(width > 0);
        start.pager.beginFakeDrag();
        // Dragging left by half a page moves scrollX to about width/2, so the offset is about 0.5.
        start.pager.fakeDragBy(-width / 2f);
        float offset = start.pager.getScrollX() / (float) width;
        assertEquals(0.5f, offset, 0.01f);
        // ArgbEvaluator gives background_color at fraction 0 and colorAccentDark at 1. At 0.5 each
        // channel is half way between the two.
        int expected = (Integer) new ArgbEvaluator().evaluate(offset,
                ContextCompat.getColor(context, R.color.background_color), ContextCompat.getColor(context, R.color.colorAccentDark));
        assertEquals(expected, ((ColorDrawable) start.pager.getBackground()).getColor());
        // Ends the drag so the pager can settle before the activity is torn down.
        start.pager.endFakeDrag();
    }
}
