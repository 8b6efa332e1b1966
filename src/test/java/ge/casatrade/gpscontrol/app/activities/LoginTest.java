/*
 * Drives LoginActivity through AppStart against a TrackingServer that setUp starts fresh for each
 * test. Tests fill the two fields, click the button found by its label, and poll with
 * AppStart.waitFor until a dialog, toast, view state or started intent shows the outcome. They
 * then read AppPrefs for what was stored or cleared. Every launched screen is recorded so tearDown
 * can unregister it from EventBus after idling the main looper. The server field always names the
 * running server, since some tests replace it.
 */
package ge.casatrade.gpscontrol.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ge.casatrade.gpscontrol.R;
import ge.casatrade.gpscontrol.app.Application;
import ge.casatrade.gpscontrol.app.ConnectRegular;
import ge.casatrade.gpscontrol.app.events.BytePair;
import ge.casatrade.gpscontrol.app.events.StatusReport;
import ge.casatrade.gpscontrol.app.events.VehicleId;
import ge.casatrade.gpscontrol.app.fragments.PaymentFragment;
import ge.casatrade.gpscontrol.app.helper.AppPrefs;
import ge.casatrade.gpscontrol.app.packet.PacketFactory;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import stub.host.AppStart;
import stub.server.TrackingServer;

/**
 * Login with user name and password, login with the stored token (also on reconnect), and the
 * links of the login screen, against the stub server's users.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Screens started through start(), unregistered from EventBus in tearDown.
     */
    private final List<Activity> launched = new ArrayList<>();
    /**
     * Replaced by tests that restart the server, so tearDown stops whichever one is current.
     */
    private TrackingServer server;

    @Before
    public void setUp() throws Exception {
        // Set before each launch; start() casts whatever AppStart.launch opens to LoginActivity.
        AppPrefs.setFirstLaunch(context, false);
        server = AppStart.startServer();
    }

    @After
    public void tearDown() {
        // EventBus's main-thread poster stalls for good if a delivery is left in the looper
        shadowOf(Looper.getMainLooper()).idle();
        launched.forEach(LoginTest::leave);
        // Null if startServer threw in setUp.
        if (server != null)
            server.stop();
    }

    /** What onStop does for a screen that is left (Robolectric does not stop it here). */
    private static void leave(Activity activity) {
        // A screen may already have unregistered itself, so registration is checked first.
        if (EventBus.getDefault().isRegistered(activity))
            EventBus.getDefault().unregister(activity);
    }

    private LoginActivity start() throws Exception {
        LoginActivity login = (LoginActivity) AppStart.launch();
        launched.add(login);
        return login;
    }

    private LoginActivity startToForm() throws Exception {
        LoginActivity login = start();
        // Waits until the form is up and the progress view is hidden, so a click reaches a ready
        // form.
        AppStart.waitFor(() -> formShown(login));
        return login;
    }

    private static boolean formShown(Activity login) {
        // All three must hold: both form parts visible and the progress view not visible.
        return login.findViewById(R.id.login_holder).getVisibility() == View.VISIBLE
                && login.findViewById(R.id.login_content_bottom).getVisibility() == View.VISIBLE
                && login.findViewById(R.id.login_progress).getVisibility() != View.VISIBLE;
    }

    /** The shown view with this text, searched from root. */
    private static View withText(View root, String text) {
        // Buttons are TextViews, so this also finds a button by its label; isShown requires the
        // view and all its ancestors to be visible.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text) && root.isShown())
            return root;
        // Depth-first in child order, returning the first match. It returns null when nothing
        // matches, which makes a later performClick throw NullPointerException.
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static void logIn(Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.email_text)).setText(user);
        ((EditText) login.findViewById(R.id.password_text)).setText(password);
        withText(login.getWindow().getDecorView(), login.getString(R.string.login)).performClick();
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An empty string when no dialog exists or the latest was dismissed, so contains checks
        // stay false until one is showing.
        return dialog != null && dialog.isShowing() ? AppStart.screenText(dialog.getWindow().getDecorView()) : "";
    }

    private static Intent nextStarted(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        // The one-element array carries the intent out of the lambda. getNextStartedActivity
        // removes the intent it returns, so each call sees the next one.
        AppStart.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private static byte[] bytes(String token) {
        // ISO-8859-1 matches ConnectUtils.stringToBytes, one byte per char, so these bytes read
        // back as the same token text.
        return token.getBytes(StandardCharsets.ISO_8859_1);
    }

    private ConnectRegular service() {
        return ((Application) context).getService();
    }

    // login with user name and password

    @Test
    public void passwordLoginSavesTheReplyAndOpensTheMainScreen() throws Exception {
        LoginActivity login = startToForm();
        logIn(login, "demo", "demo123");
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog must already be showing right after the click, before any reply.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertEquals(MainPageTabbed.class.getName(), nextStarted(login).getComponent().getClassName());
        // By the time the main screen is started, the progress dialog has been dismissed.
        assertFalse(progress.isShowing());
        assertEquals("demo", AppPrefs.getUsername(context));
        assertEquals("TK-DEMO-5f2a9c81e4b7", AppPrefs.getTokenText(context));
        assertTrue(AppPrefs.getHasBilling(context));
        assertTrue(AppPrefs.getHasCode(context));
    }

    @Test
    public void refusedLoginShowsItsDialogResetsAndBringsTheFormBack() throws Exception {
        LoginActivity login = startToForm();
        String[][] cases = {
                {"demo", "wrong", login.getString(R.string.login_failed), login.getString(R.string.email_or_password_incorrect)},
                {"state3", "state3123", login.getString(R.string.permission_denied), login.getString(R.string.no_right_error_app)},
                {"state4", "state4123", login.getString(R.string.permission_denied), login.getString(R.string.acc_canceled)},
                {"state5", "state5123", login.getString(R.string.permission_denied), login.getString(R.string.acc_paused)},
                {"state6", "state6123", login.getString(R.string.permission_denied), login.getString(R.string.acc_not_active)},
        };
        for (String[] c : cases) {
            // Seeded again every round, so each refusal is shown to clear the token and the code
            // flag on its own.
            AppPrefs.setToken(context, bytes("TK-OLD"));
            AppPrefs.setHasCode(context, true);
            logIn(login, c[0], c[1]);
            // Waits for the message, then checks the title separately; both are in the same dialog
            // text.
            AppStart.waitFor(() -> dialogText().contains(c[3]));
            assertTrue(c[0], dialogText().contains(c[2]));
            assertTrue(c[0], formShown(login));
            assertNull(c[0], AppPrefs.getTokenBytes(context));
            assertFalse(c[0], AppPrefs.getHasCode(context));
        }
        // None of the five refusals may have started another screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void blockedLoginOffersPaymentOnlyWithBilling() throws Exception {
        LoginActivity login = startToForm();
        String blocked = login.getString(R.string.acc_blocked), pay = login.getString(R.string.start_payment);
        logIn(login, "lapsed", "lapsed123");
        AppStart.waitFor(() -> dialogText().contains(blocked));
        // The lapsed account gets the blocked message without the payment button.
        assertFalse(dialogText().contains(pay));
        assertTrue(formShown(login));
        // Closed so the next blocked dialog is the only one open.
        ShadowDialog.getLatestDialog().dismiss();

        logIn(login, "blocked", "blocked123");
        AppStart.waitFor(() -> dialogText().contains(blocked) && dialogText().contains(pay));
        assertTrue(formShown(login));
        assertNull(AppPrefs.getTokenBytes(context));
        assertFalse(AppPrefs.getHasBilling(context));
        // Clicking the payment button replaces the login layout with a PaymentFragment, whose
        // WebView loads the billing page with the blocked user's token in the query.
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), pay).performClick();
        Fragment[] shown = new Fragment[1];
        AppStart.waitFor(() -> (shown[0] = login.getSupportFragmentManager().findFragmentById(R.id.login_layout)) instanceof PaymentFragment);
        WebView page = shown[0].getView().findViewById(R.id.payment_view);
        assertEquals("https://tracking-portal.example/gps/billing/?token=TK-BLCK-0c9e33b1f7d2", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void emptyFieldSendsNothing() throws Exception {
        LoginActivity login = startToForm();
        for (String[] c : new String[][] {{"demo", ""}, {"", "demo123"}}) {
            // Cleared each round so dialogText reads this round's dialog, not the last one.
            ShadowDialog.reset();
            logIn(login, c[0], c[1]);
            assertTrue(dialogText().contains("Username or password empty"));
            // The current packet is still the command-12 one, so neither empty field let a login
            // request replace it.
            assertEquals(12, (int) service().getCurrentPacket().getCommand());
        }
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void errorReplyToTheLoginsShowsServerErrorAndDropsTheConnection() throws Exception {
        LoginActivity login = startToForm();
        logIn(login, "faulty", "faulty123");
        // Both the Server Error dialog and a connection count of zero must appear, since the error
        // reply both reports and closes the link.
        AppStart.waitFor(() -> dialogText().contains("Server Error") && server.getConnectionCount() == 0);
        assertTrue(formShown(login));
        // No progress dialog may be left showing once the error is reported.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        // Unregisters the first screen so it cannot also react to the events of the token login
        // that follows.
        leave(login);

        ShadowDialog.reset();
        // The faulty account's token, so the second launch takes the token path to the same error.
        AppPrefs.setToken(context, bytes("TK-FLTY-6a0c2e94"));
        LoginActivity tokenLogin = start();
        AppStart.waitFor(() -> dialogText().contains("Server Error") && server.getConnectionCount() == 0);
        assertTrue(formShown(tokenLogin));
        assertNull(shadowOf(tokenLogin).getNextStartedActivity());
    }

    @Test
    public void unreachableServerIsReported() throws Exception {
        // Stopped before launch so the first connect fails.
        server.stop();
        LoginActivity login = start();
        AppStart.waitFor(() -> "Could not connect to server, try again later".equals(ShadowToast.getTextOfLatestToast()));
        // The form stays hidden when the server cannot be reached.
        assertEquals(View.GONE, login.findViewById(R.id.login_holder).getVisibility());
    }

    // login with the stored token

    @Test
    public void storedTokenLogsInWithoutTheForm() throws Exception {
        AppPrefs.setToken(context, bytes("TK-DEMO-5f2a9c81e4b7"));
        LoginActivity login = start();
        assertEquals(MainPageTabbed.class.getName(), nextStarted(login).getComponent().getClassName());
        // On the token path the form never became visible.
        assertTrue(login.findViewById(R.id.login_holder).getVisibility() != View.VISIBLE);
        // A successful token login sets the code flag as well.
        assertTrue(AppPrefs.getHasCode(context));
    }

    @Test
    public void failedTokenLoginBringsTheFormBack() throws Exception {
        AppPrefs.setToken(context, bytes("TK-GONE-00000000"));
        LoginActivity login = start();
        AppStart.waitFor(() -> formShown(login));
        assertTrue(dialogText().contains(login.getString(R.string.email_or_password_incorrect)));
        // A refused token is removed from the preferences.
        assertNull(AppPrefs.getTokenBytes(context));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** The connection states and the replies to the login and to other requests, as posted. */
    public static class Events {
        /**
         * Written from the posting threads while the test thread streams it, hence a copy-on-write
         * list.
         */
        final List<Object> received = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(Object event) {
            // Keeps only connection states, status replies, error pairs and list replies;
            // ArrayList catches the groups reply.
            if (event instanceof VehicleId || event instanceof StatusReport || event instanceof BytePair || event instanceof ArrayList)
                received.add(event);
        }

        List<Object> replies() {
            // The replies in arrival order, without the connection states.
            return received.stream().filter(e -> !(e instanceof VehicleId)).collect(Collectors.toList());
        }
    }

    @Test
    public void reconnectLogsInAgainWithTheLastTokenFirst() throws Exception {
        LoginActivity login = startToForm();
        logIn(login, "demo", "demo123");
        nextStarted(login);
        // The main-path login screen is unregistered so it no longer receives the reconnect's
        // events.
        leave(login);
        // the connection drops; the new server knows no login
        server.stop();
        // The new server holds no session, so the groups request can only succeed after a fresh
        // login.
        server = AppStart.startServer();
        Events events = new Events();
        EventBus.getDefault().register(events);
        try {
            service().reconnect();
            // Waits for the VehicleId value 1478 that follows connecting, as in
            // ConnectRegularTest, before sending.
            AppStart.waitFor(() -> events.received.stream().anyMatch(e -> e instanceof VehicleId && ((VehicleId) e).getValue() == 1478));
            // a request that needs the login (the groups), sent once connected again
            service().sendPacketWithListen(PacketFactory.createGroupsPacket(), true);
            // Two replies are needed: the re-login's StatusReport and the groups list.
            AppStart.waitFor(() -> events.replies().size() >= 2);
            List<Object> replies = events.replies();
            StatusReport relogin = (StatusReport) replies.get(0);
            // The first reply is the token login with the last saved token, so it went out ahead
            // of the groups request. The groups list then has two entries.
            assertEquals(1, relogin.getStatus());
            assertEquals("TK-DEMO-5f2a9c81e4b7", relogin.getToken());
            assertEquals(2, ((ArrayList<?>) replies.get(1)).size());
        } finally {
            EventBus.getDefault().unregister(events);
        }
    }

    // the links of the login screen

    @Test
    public void linksOpenPasswordRecoveryAndThePrivacyPage() throws Exception {
        LoginActivity login = startToForm();
        login.findViewById(R.id.btn_forgot_pass).performClick();
        // The recovery link starts a view intent rather than an activity of the app.
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.tracker.example/gps/account/recover", browser.getDataString());

        login.findViewById(R.id.btn_privacy).performClick();
        Intent privacy = shadowOf(login).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), privacy.getComponent().getClassName());
        // The privacy screen is built from the intent the button started, and its WebView must
        // have loaded the privacy page.
        Activity page = Robolectric.buildActivity(PrivacyActivity.class, privacy).setup().get();
        assertEquals("http://company.example/privacy_gps.html", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void oldServerShowsTheUpdateViewWhoseButtonOpensTheStore() throws Exception {
        server.stop();
        // A copy of the server data with serverVersion lowered from 3 to 2. replace needs that
        // exact text, comma and space included, or the copy is unchanged.
        Path data = Files.createTempFile("fleet-v2", ".json");
        Files.write(data, new String(Files.readAllBytes(Paths.get("stubs/data/fleet.json")), StandardCharsets.UTF_8)
                .replace("\"serverVersion\": 3,", "\"serverVersion\": 2,").getBytes(StandardCharsets.UTF_8));
        // Started on port 4478 with the copied data instead of the default server.
        server = new TrackingServer(data, 4478);
        server.start();
        LoginActivity login = start();
        AppStart.waitFor(() -> login.findViewById(R.id.incompatability_holder).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, login.findViewById(R.id.login_holder).getVisibility());
        // The Update button, found by its label on the incompatibility view.
        View update = withText(login.getWindow().getDecorView(), login.getString(R.string.update));

        update.performClick();
        // The first click starts the store-app address.
        assertEquals("market://details?id=ge.casatrade.gpscontrol", shadowOf(login).getNextStartedActivity().getDataString());

        // no store app, only a browser
        String web = "https://play.google.com/store/apps/details?id=ge.casatrade.gpscontrol";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // Only the web address resolves to an activity. checkActivities(true) makes Robolectric
        // throw ActivityNotFoundException for intents nothing resolves, so the store intent fails
        // and the button falls back to the web address.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf((android.app.Application) context).checkActivities(true);
        update.performClick();
        assertEquals(web, shadowOf(login).getNextStartedActivity().getDataString());
        Files.delete(data);
    }
}
