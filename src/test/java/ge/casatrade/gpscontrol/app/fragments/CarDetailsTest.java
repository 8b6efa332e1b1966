/*
 * Opens a vehicle's details as the mechanic or trainee user. It checks the info tab's sections and
 * the toolbar; the map marker, track and camera; the repeated details requests; what survives
 * recreation; hidden empty rows; replies for another vehicle; and the error path when no reply
 * comes. The test registers itself on EventBus in start and records each DeviceStatus device id,
 * so count can tally the replies per vehicle. DetailsScreen does the login, selection and waiting.
 * stop unregisters before closing the screen and stopping the server.
 */
package ge.casatrade.gpscontrol.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.model.LatLng;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ge.casatrade.gpscontrol.R;
import ge.casatrade.gpscontrol.app.activities.MainPageTabbed;
import ge.casatrade.gpscontrol.app.activities.MainScreen;
import ge.casatrade.gpscontrol.app.events.DeviceStatus;
import ge.casatrade.gpscontrol.app.events.VehicleState;
import stub.host.AppStart;
import stub.maps.MapHost;
import stub.maps.StandInMap;
import stub.server.TrackingServer;

/** A vehicle's details (stub data: mechanic's vehicles 801, 802; trainee may not ask details). */
@RunWith(RobolectricTestRunner.class)
public class CarDetailsTest {
    private static final String TOW_TRUCK = "RUS-801 Tow Truck";
    private TrackingServer server;
    /**
     * A CopyOnWriteArrayList lets count stream the list while onDetails appends to it on the main
     * thread.
     */
    private final List<Long> replies = new CopyOnWriteArrayList<>();

    @Before
    public void start() throws Exception {
        server = AppStart.startServer();
        // The test subscribes so that each details reply the app receives is also recorded here.
        EventBus.getDefault().register(this);
    }

    @After
    public void stop() throws Exception {
        EventBus.getDefault().unregister(this);
        DetailsScreen.finish(server);
    }

    /** Each details reply, after the app's subscribers had it. */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = -1)
    public void onDetails(DeviceStatus status) {
        // Priority -1 places this after the app's subscribers of default priority, so a recorded
        // reply has already been handled. Only the device id is kept.
        replies.add(status.getDeviceId());
    }

    private long count(long id) {
        // Counts the recorded replies for one vehicle, for example 801 for the tow truck.
        return replies.stream().filter(r -> r == id).count();
    }

    @Test
    public void choosingAVehicleShowsItsDetailsAndFollowsItOnTheMap() throws Exception {
        MainPageTabbed main = DetailsScreen.open("mechanic", "mechanic123", TOW_TRUCK);
        View info = DetailsScreen.info(main).getView();

        String quick = DetailsScreen.text(info, R.id.quick_info_holder);
        // Only the lines before the date are compared, because the date depends on when the server
        // started.
        assertTrue(quick, quick.startsWith("Distance today: 73 km\nGroup: Workshop\nMain power: 27 V\nBattery power: 4 V\n"
                + "Satellites: 13\nMoving time: 1 hr 2 m\nDate: "));
        assertEquals("Car\nIsuzu NPR 2020\nRU-801-TT\n3\nOdometer: 61250\n", DetailsScreen.text(info, R.id.car_info_label) + DetailsScreen.text(info, R.id.car_info_holder));
        assertEquals("Humidity: 48.0 %\nTemperature: 21.5 °C\n", DetailsScreen.text(info, R.id.car_info_sensor_holder));
        assertEquals("Irakli Gelashvili\n+995 551 801 801\nTamar Kobakhidze\n", DetailsScreen.text(info, R.id.driver_info_holder));
        assertEquals("Oil level: 75 %\nSpeed: 33 km/h\nEngine speed: 2100 RPM\nEngine temperature: 91.5 °C\nOdometer: 61249.0 km\n"
                + "Total mileage: 61300.0 km\nTotal fuel used: 5120.5 L\nFuel level: 32.5 L\nFuel level: 40 %\nCoolant temperature: 120 °C\n"
                + "Oil temperature: 99 °C\nDistance since the codes were cleared: 950 km\nEngine load: 55 %\nEco score: 8.5\n",
                DetailsScreen.text(info, R.id.car_obd_holder));

        // The loading dialog has closed; the toolbar names the vehicle and shows its status item.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals(TOW_TRUCK + "\n", DetailsScreen.text(toolbar, R.id.toolbar_title));
        assertEquals("35 km/h\n", DetailsScreen.text(toolbar.getMenu().findItem(R.id.action_status).getActionView(), R.id.status_text));

        // The vehicle's marker and the start of its track on the map, the camera on it.
        StandInMap map = MapHost.lastMap();
        // The tow truck's first reported position. Marker, track start and camera target are all
        // compared with it through near.
        LatLng at = new LatLng(41.6512, 41.6405);
        assertTrue(map.markers().stream().anyMatch(m -> DetailsScreen.near(m.getPosition(), at)));
        assertTrue(map.polylines().stream().anyMatch(p -> DetailsScreen.near(p.getPoints().get(0), at)));
        AppStart.waitFor(() -> DetailsScreen.near(map.camera().target, at));

        // Asked at once, then every 5 s while the details are shown; no more once they are left.
        // The track gains each position the vehicle reports meanwhile.
        long asked = count(801);
        assertTrue(asked >= 1);
        LatLng moved = new LatLng(41.6530, 41.6420);
        // The server moves the vehicle, so the next reply carries the second position.
        server.moveVehicle(801, moved.latitude, moved.longitude);
        // Advancing the main looper clock by 5 s fires the repeat request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AppStart.waitFor(() -> count(801) > asked);
        // The track now holds two points: the start and the moved position.
        AppStart.waitFor(() -> map.polylines().stream().anyMatch(p -> p.getPoints().size() == 2
                && DetailsScreen.near(p.getPoints().get(0), at) && DetailsScreen.near(p.getPoints().get(1), moved)));
        main.onBackPressed();
        AppStart.waitFor(() -> DetailsScreen.details(main) == null || !DetailsScreen.details(main).isAdded());
        long left = count(801);
        // 11 s would cover two more 5 s periods; the sleep and idle let any late reply land before
        // the count is compared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(left, count(801));
    }

    @Test
    public void theDetailsComeBackWhenTheScreenIsRecreated() throws Exception {
        DetailsScreen.open("mechanic", "mechanic123", TOW_TRUCK);
        Thread.sleep(500); // the map's markers settle first
        AppStart.waitFor(() -> true);

        MainScreen.controller.recreate(); // as a rotation does
        MainPageTabbed main = MainScreen.controller.get();
        // After recreation the list fragment is restored together with the details.
        assertNotNull(DetailsScreen.holder(main).getCarListFragment());
        DetailsScreen.shown(main);
        // Index 0 is the info tab, which is shown again after recreation.
        assertEquals(0, DetailsScreen.details(main).getCurrentPageIndex());
        assertTrue(DetailsScreen.text(DetailsScreen.info(main).getView(), R.id.quick_info_holder).contains("Satellites: 13\n"));
    }

    @Test
    public void rowsWithoutAValueAreLeftOut() throws Exception {
        MainPageTabbed main = DetailsScreen.open("mechanic", "mechanic123", "RUS-802 Trailer");
        View info = DetailsScreen.info(main).getView();

        String quick = DetailsScreen.text(info, R.id.quick_info_holder);
        // The trailer reports no values, so only these lines appear and the rest is "No data".
        assertTrue(quick, quick.startsWith("Distance today: 0 km\nGroup: Workshop\nSatellites: 0\nNo data\nDate: "));
        // Every section that would be empty must be GONE. The resource entry name is the assertion
        // message, so a failure names the section.
        for (int id : new int[] {R.id.car_info_label, R.id.car_info_holder, R.id.car_info_sensor_txt, R.id.car_info_sensor_holder,
                R.id.driver_info_label, R.id.driver_info_holder, R.id.car_obd_txt, R.id.car_obd_holder, R.id.holder_action_btns})
            assertEquals(main.getResources().getResourceEntryName(id), View.GONE, info.findViewById(id).getVisibility());
    }

    @Test
    public void aReplyForAnotherVehicleIsIgnoredOnceOneIsShown() throws Exception {
        MainPageTabbed main = MainScreen.loginAs("mechanic", "mechanic123");
        // The trailer is looked up while the list is still shown, before the tow truck's details
        // cover it.
        VehicleState trailer = DetailsScreen.vehicle(main, "RUS-802 Trailer");
        DetailsScreen.open(main, TOW_TRUCK);
        View info = DetailsScreen.info(main).getView();

        // Another vehicle chosen while the details are shown (as a tap on its map marker does).
        main.onCarSelected(trailer);
        // A reply for 802 has arrived, yet the driver rows and satellites still show the tow
        // truck's values.
        AppStart.waitFor(() -> count(802) > 0);
        assertEquals("Irakli Gelashvili\n+995 551 801 801\nTamar Kobakhidze\n", DetailsScreen.text(info, R.id.driver_info_holder));
        assertTrue(DetailsScreen.text(info, R.id.quick_info_holder).contains("Satellites: 13\n"));
    }

    @Test
    public void withoutAReplyWithin3sTheErrorDialogClosesAndGoesBack() throws Exception {
        // The trainee may not ask for details, so no reply comes.
        MainPageTabbed main = MainScreen.loginAs("trainee", "trainee123");
        DetailsScreen.choose(main, TOW_TRUCK);
        // The progress dialog shows first; after 3 s without a reply an AlertDialog follows.
        AppStart.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());

        AppStart.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.error_sending) + "\n", DetailsScreen.text(error.getWindow().getDecorView(), android.R.id.message));
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        // The details fragment stays attached while the error dialog is open.
        assertTrue(DetailsScreen.details(main).isAdded());

        assertEquals("Close", error.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Close removes the details and returns to the vehicle list.
        AppStart.waitFor(() -> !DetailsScreen.details(main).isAdded() && main.findViewById(R.id.listView) != null);
        assertFalse(error.isShowing());
    }
}
