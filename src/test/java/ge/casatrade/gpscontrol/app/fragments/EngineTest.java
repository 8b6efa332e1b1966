/*
 * Drives the engine switch on the tow truck's details screen, with a tracking server started
 * before each test and shut down, along with the details, after it. A test opens the details as a
 * user and clicks the switch, then follows what appears. A user without a code gets a progress
 * dialog and then a notification alert. A user with a code gets a code dialog fragment, found
 * under the tag "dialog" in the details fragment's child fragment manager. engineReply feeds reply
 * codes straight into the app's service, and the server's own reply to the click still arrives
 * after each one.
 */
package ge.casatrade.gpscontrol.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import ge.casatrade.gpscontrol.R;
import ge.casatrade.gpscontrol.app.Application;
import ge.casatrade.gpscontrol.app.activities.MainPageTabbed;
import stub.host.AppStart;
import stub.server.TrackingServer;

/**
 * The engine switch of vehicle 801 (ENGINE_ONOFF, code 8080 in the stub data);
 * user mechanic logs in without an engine code, foreman with one.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    /**
     * Vehicle title that every test passes to DetailsScreen.open to reach the same details screen.
     */
    private static final String TOW_TRUCK = "RUS-801 Tow Truck";
    /**
     * A new server for each test: start creates it and stop hands it to DetailsScreen.finish.
     */
    private TrackingServer server;

    @Before
    public void start() throws Exception {
        server = AppStart.startServer();
    }

    @After
    public void stop() throws Exception {
        DetailsScreen.finish(server);
    }

    @Test
    public void withoutACodeTheSwitchSendsThePowerPacketAndWaitsForTheReply() throws Exception {
        MainPageTabbed main = DetailsScreen.open("mechanic", "mechanic123", TOW_TRUCK);
        View info = DetailsScreen.info(main).getView();
        assertEquals(View.VISIBLE, info.findViewById(R.id.label_action_btns).getVisibility());
        SwitchCompat engine = info.findViewById(R.id.switch1);
        assertEquals(main.getString(R.string.engine_on_off), engine.getText().toString());
        // The switch starts checked because the vehicle's current details report the engine on.
        assertTrue(engine.isChecked());

        engine.performClick();
        // A click does not toggle the switch. It keeps its old state until newly received details
        // say otherwise.
        assertTrue(engine.isChecked());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Polls until the latest dialog is no longer the progress dialog but the alert; message
        // then asserts that the alert shows and has the notification title.
        AppStart.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(main.getString(R.string.action_sent), message(main));
        // The reply dismisses the progress dialog that the click opened.
        assertFalse(progress.isShowing());
        assertTrue(engine.isChecked());

        // The next details carry the engine off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AppStart.waitFor(() -> !engine.isChecked());

        // Leaving the details before the reply comes (it no longer reaches them) ends the wait.
        engine.performClick();
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting instanceof ProgressDialog && waiting.isShowing());
        main.onBackPressed();
        // Runs the pending pop at once, so the details fragment is removed without waiting for the
        // looper.
        DetailsScreen.details(main).getParentFragmentManager().executePendingTransactions();
        AppStart.waitFor(() -> !DetailsScreen.details(main).isAdded());
        // The progress dialog must close along with the details even though no reply reached them.
        assertFalse(waiting.isShowing());
    }

    @Test
    public void repliesOtherThanSentShowTheirTexts() throws Exception {
        MainPageTabbed main = DetailsScreen.open("mechanic", "mechanic123", TOW_TRUCK);
        SwitchCompat engine = DetailsScreen.info(main).getView().findViewById(R.id.switch1);
        // Each row pairs a reply code with the text it must show. For example, {2, wrong_code}
        // puts 2 into the message and expects the wrong_code text. Codes 4 and 0 both give
        // could_not_send, and 9 gives error_sending.
        int[][] replies = {{2, R.string.wrong_code}, {4, R.string.could_not_send}, {0, R.string.could_not_send}, {9, R.string.error_sending}};
        for (int[] reply : replies) {
            engine.performClick();
            Dialog progress = ShadowDialog.getLatestDialog();
            // Injected before the server's own reply arrives, so this alert is the first one shown
            // for the click.
            engineReply(main, reply[0]);
            assertFalse(progress.isShowing());
            assertEquals(main.getString(reply[1]), message(main));
            // The injected alert is closed first; since close leaves it not showing, the next wait
            // can only match the server's later alert.
            close(main);
            // the stand-in's own reply to the click comes after
            AppStart.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
            assertEquals(main.getString(R.string.action_sent), message(main));
            close(main);
        }
    }

    @Test
    public void withACodeTheDialogSendsTheTypedCode() throws Exception {
        // The foreman has an engine code, so the click opens the code dialog instead of a progress
        // dialog.
        MainPageTabbed main = DetailsScreen.open("foreman", "foreman123", TOW_TRUCK);
        SwitchCompat engine = DetailsScreen.info(main).getView().findViewById(R.id.switch1);
        engine.performClick();
        assertTrue(engine.isChecked());
        View code = codeDialog(main);

        // Send with no code typed: nothing is sent, the inputs stay.
        send(code, "");
        // An empty code never swaps the inputs for the progress bar.
        assertEquals(View.VISIBLE, code.findViewById(R.id.inputs_holder).getVisibility());

        // A wrong code: the inputs stay for another try.
        send(code, "1111");
        assertEquals(View.VISIBLE, code.findViewById(R.id.progressBar).getVisibility());
        // While a typed code is pending, the inputs are INVISIBLE (keeping their space) and the
        // progress bar is visible.
        assertEquals(View.INVISIBLE, code.findViewById(R.id.inputs_holder).getVisibility());
        // The progress bar going GONE marks that the reply has been handled.
        AppStart.waitFor(() -> code.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(main.getString(R.string.wrong_code), shown(code, R.id.error_message));
        assertEquals(View.VISIBLE, code.findViewById(R.id.inputs_holder).getVisibility());
        assertEquals("", shown(code, R.id.success_message));

        // The right code: sent, then only the close button; the next details carry the engine off.
        send(code, "8080");
        AppStart.waitFor(() -> code.findViewById(R.id.success_message).getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.action_sent), shown(code, R.id.success_message));
        assertEquals("", shown(code, R.id.error_message));
        // After a successful send, the inputs are GONE, so nothing more can be typed and only the
        // close button is left.
        assertEquals(View.GONE, code.findViewById(R.id.inputs_holder).getVisibility());
        code.findViewById(R.id.close).performClick();
        // Closing removes the fragment from the child manager, so codeFragment returns null.
        AppStart.waitFor(() -> codeFragment(main) == null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AppStart.waitFor(() -> !engine.isChecked());

        // A reply that the command could not be sent (the stand-in does not give it for 801).
        engine.performClick();
        View again = codeDialog(main);
        send(again, "8080");
        // Injected after the send while the dialog is still open. Reply 4 appears in
        // success_message, not error_message, and the inputs disappear just as they do on success.
        engineReply(main, 4);
        assertEquals(main.getString(R.string.could_not_send), shown(again, R.id.success_message));
        assertEquals(View.GONE, again.findViewById(R.id.inputs_holder).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.close).getVisibility());
    }

    /** Hands the app an engine reply (command 14) as its connection reads it. */
    private static void engineReply(MainPageTabbed main, int code) throws Exception {
        ((Application) main.getApplication()).getService().parseMessage(new byte[] {0x24, 14, 0, 1, (byte) code, 0, 0});
    }

    /**
     * Casts the latest dialog to AlertDialog, so it fails if a progress dialog is still the
     * latest. It asserts that the alert shows with the notification title and returns its trimmed
     * message.
     */
    private static String message(MainPageTabbed main) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.notification), DetailsScreen.text(dialog.getWindow().getDecorView(), R.id.alertTitle).trim());
        return DetailsScreen.text(dialog.getWindow().getDecorView(), android.R.id.message).trim();
    }

    /**
     * Clicks the negative button, which must be labelled close, then idles the main looper so the
     * dismissal runs before the check that the alert is gone.
     */
    private static void close(MainPageTabbed main) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.close), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    /**
     * Returns null while no code dialog is attached under the tag "dialog".
     */
    private static CodeDialogFragment codeFragment(MainPageTabbed main) {
        return (CodeDialogFragment) DetailsScreen.details(main).getChildFragmentManager().findFragmentByTag("dialog");
    }

    /**
     * Waits until the fragment exists and its dialog is showing, then returns the fragment's
     * content view that send and shown query.
     */
    private static View codeDialog(MainPageTabbed main) throws Exception {
        AppStart.waitFor(() -> codeFragment(main) != null && codeFragment(main).getDialog() != null && codeFragment(main).getDialog().isShowing());
        return codeFragment(main).getView();
    }

    /**
     * Sets the code field to the given text, which may be empty, and clicks send.
     */
    private static void send(View code, String typed) {
        ((EditText) code.findViewById(R.id.txt_code)).setText(typed);
        code.findViewById(R.id.action_send).performClick();
    }

    /** The text of a view of the code dialog, empty while it is hidden. */
    private static String shown(View code, int id) {
        // Trims whitespace around the text that DetailsScreen.text reads, so an empty result means
        // nothing is shown.
        return DetailsScreen.text(code, id).trim();
    }
}
