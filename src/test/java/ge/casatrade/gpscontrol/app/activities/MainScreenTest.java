/*
 * Robolectric tests of MainPageTabbed. Each test starts the tracking server, logs in through
 * MainScreen, and drives the list, pickers, dialogs, drawer, tabs and the StandInMap from MapHost,
 * checking what the screen shows and stores in AppPrefs. Replies counts each VehicleStateList and
 * keeps the last BytePair error posted on the default EventBus, so a test can wait until status
 * replies stop before acting on a list a late reply would redraw. Polling goes through
 * AppStart.waitFor, and settle also advances the main looper and draws frames so animations run.
 * stop ends any open settings screen and the main screen, then unregisters Replies and stops the
 * server.
 */
package ge.casatrade.gpscontrol.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import ge.casatrade.gpscontrol.R;
import ge.casatrade.gpscontrol.app.Application;
import ge.casatrade.gpscontrol.app.events.BytePair;
import ge.casatrade.gpscontrol.app.events.CodedText;
import ge.casatrade.gpscontrol.app.events.MapMarker;
import ge.casatrade.gpscontrol.app.events.VehicleState;
import ge.casatrade.gpscontrol.app.events.VehicleStateList;
import ge.casatrade.gpscontrol.app.fragments.ListAndDetailsFragment;
import ge.casatrade.gpscontrol.app.helper.AppPrefs;
import ge.casatrade.gpscontrol.app.helper.GpsFormatHelper;
import ge.casatrade.gpscontrol.app.packet.PacketFactory;
import stub.host.AppStart;
import stub.maps.MapHost;
import stub.maps.StandInMap;
import stub.server.TrackingServer;

/** The main screen and its settings after a login to the tracking-server stand-in, on the map host stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * One server per test, started in start and stopped last in stop.
     */
    private TrackingServer server;
    /**
     * Registered on the default EventBus for the whole test; tests read its fields inside waitFor
     * polls.
     */
    private final Replies replies = new Replies();
    /**
     * Kept so stop can end a settings screen the test left open.
     */
    private ActivityController<SettingsActivity> settings;

    /** The replies the app posts, as the screens get them. */
    public static class Replies {
        /**
         * Tests compare this count before and after an action; steadyStatusLists reads it until it
         * stops changing.
         */
        volatile int statusLists;
        /**
         * Only the latest error is kept; an earlier one is overwritten.
         */
        volatile BytePair error;

        @Subscribe
        public void on(VehicleStateList list) {
            statusLists++;
        }

        @Subscribe
        public void on(BytePair error) {
            this.error = error;
        }
    }

    @Before
    public void start() throws Exception {
        server = AppStart.startServer();
        // Registered after the server starts and before any login, so no reply of the test is
        // missed.
        EventBus.getDefault().register(replies);
    }

    @After
    public void stop() {
        // Only a settings screen that is still alive is ended; some tests destroy it themselves.
        if (settings != null && !settings.get().isDestroyed())
            settings.pause().stop().destroy();
        // The screens are ended before Replies is unregistered and the server stops.
        MainScreen.close();
        EventBus.getDefault().unregister(replies);
        server.stop();
    }

    @Test
    public void groupsFillPickersListAndMap() throws Exception {
        MainPageTabbed main = MainScreen.loginAsDemo();
        StandInMap map = MapHost.lastMap();
        ListView list = main.findViewById(R.id.listView);
        // The toolbar picker, the four rows and the four vehicle markers all appear only after the
        // server's group and status replies.
        AppStart.waitFor(() -> main.findViewById(R.id.spinner_nav) != null && list.getCount() == 4 && vehicleMarkers(map).size() == 4);
        steadyStatusLists(); // a later reply for the first group would undo the switch below
        List<String> groups = Arrays.asList("All", "Delivery", "Service");
        // Both pickers must list the same groups in the same order, so a position means the same
        // group in each.
        assertEquals(groups, texts(main.findViewById(R.id.spinner_nav)));
        assertEquals(groups, texts(main.findViewById(R.id.group_picker)));

        // A 35×35 bitmap put into the icon cache under the icon's file name; assertSame below
        // proves the row took this exact bitmap from the cache rather than loading its own.
        Bitmap cached = Bitmap.createBitmap(35, 35, Bitmap.Config.ARGB_8888);
        main.getIconCache().put("van_blue.png", cached);
        View moving = row(list, "TBS-101 Van");
        assertEquals("42 km/h", text(moving, R.id.speed));
        assertTrue(text(moving, R.id.txt_start).startsWith("Moving: "));
        assertEquals(R.drawable.ic_status_moving, resourceOf(moving, R.id.engineStatus));
        assertSame(cached, ((BitmapDrawable) ((ImageView) moving.findViewById(R.id.icon)).getDrawable()).getBitmap());
        View parked = row(list, "TBS-102 Reefer");
        // 5400 seconds is 1 h 30 min; since(5400) builds the matching start time.
        assertEquals("1 hr 30 m", text(parked, R.id.speed));
        assertTrue(text(parked, R.id.txt_start).matches("Parking: .*" + since(5400)));
        // Under 48 hours ago but before yesterday (the day before's 23:59), the date is shown.
        Calendar event = Calendar.getInstance();
        // Today at 00:00:00 minus 1441 minutes is 23:59 on the day before yesterday. At 10:00 this
        // gives 36000 + 86400 + 60 = 122460 seconds ago, under 48 hours yet before yesterday.
        event.set(event.get(Calendar.YEAR), event.get(Calendar.MONTH), event.get(Calendar.DATE), 0, 0, 0);
        event.add(Calendar.MINUTE, -24 * 60 - 1);
        int ago = (int) ((System.currentTimeMillis() - event.getTimeInMillis()) / 1000);
        // The same formatter the rows use, given that age, must include the date as dd/MM HH:mm.
        String dated = GpsFormatHelper.formatActivityTime(main, ago, (short) 0, 0);
        assertTrue(dated, dated.contains(new SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()).format(event.getTime())));
        assertEquals(R.drawable.ic_local_parking_2x, resourceOf(parked, R.id.engineStatus));
        assertEquals(R.drawable.car_default_icon, resourceOf(parked, R.id.icon));
        // A row reused for another car while icon loads wait (held, as on a slow network) shows
        // that car's icon, also once the loads go on.
        RequestManager icons = Glide.with(main);
        // Pausing Glide holds the icon loads, so the row view `moving` is reused for the Reefer
        // and then for the Van while a load is still pending.
        icons.pauseRequests();
        // Passing `moving` as the convertView reuses the Van's row for the Reefer, which must show
        // the default icon at once.
        list.getAdapter().getView(names(list).indexOf("TBS-102 Reefer"), moving, list);
        assertEquals(R.drawable.car_default_icon, resourceOf(moving, R.id.icon));
        list.getAdapter().getView(names(list).indexOf("TBS-101 Van"), moving, list);
        // Once loads resume, a pending load for an earlier binding must not replace the icon; the
        // row still holds the cached bitmap.
        icons.resumeRequests();
        assertSame(cached, ((BitmapDrawable) ((ImageView) moving.findViewById(R.id.icon)).getDrawable()).getBitmap());

        // The camera was fitted to the cars, so every vehicle marker has an icon and lies in the
        // visible region.
        LatLngBounds shown = map.googleMap().getProjection().getVisibleRegion().latLngBounds;
        for (Marker marker : vehicleMarkers(map)) {
            assertNotNull(map.icon(marker));
            assertTrue(shown.contains(marker.getPosition()));
        }
        // The rotation must match exactly, so the delta is 0.
        assertEquals(90f, vehicleMarker(map, "TBS-101 Van").getRotation(), 0f);

        Spinner toolbarPicker = main.findViewById(R.id.spinner_nav);
        Spinner listPicker = main.findViewById(R.id.group_picker);
        // Position 2 is "Service" in the group list above; the list and map then show its two cars
        // and the list's picker follows to 2.
        toolbarPicker.setSelection(2);
        AppStart.waitFor(() -> list.getCount() == 2 && vehicleMarkers(map).size() == 2 && listPicker.getSelectedItemPosition() == 2);
        assertEquals(Arrays.asList("KUT-203 Service", "BAT-304 Car"), names(list));

        // The list's picker switches the group as the toolbar's does, and both then show it.
        steadyStatusLists(); // the map drops a list that comes while it builds the one before (a late reply for the last group)
        // Position 1 is "Delivery"; this time the toolbar picker must follow the list's picker.
        listPicker.setSelection(1);
        List<String> delivery = Arrays.asList("TBS-101 Van", "TBS-102 Reefer");
        AppStart.waitFor(() -> names(list).equals(delivery) && vehicleMarker(map, "TBS-101 Van") != null && toolbarPicker.getSelectedItemPosition() == 1);
        // Waiting again ensures no late reply changes the list before the final checks.
        steadyStatusLists();
        assertEquals(delivery, names(list));
        assertEquals(1, listPicker.getSelectedItemPosition());
    }

    @Test
    public void statusEvery15sWhileResumedAndOnPull() throws Exception {
        MainPageTabbed main = MainScreen.loginAsDemo();
        listed(main);
        // The count once replies have stopped, taken as the baseline for the timer checks.
        int before = steadyStatusLists();
        // Advancing the main looper by 15 s must trigger exactly one periodic status request while
        // the screen is resumed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        AppStart.waitFor(() -> replies.statusLists == before + 1);

        SwipeRefreshLayout pull = main.findViewById(R.id.swipe_container);
        // The refreshing state is set as a pull would set it; onRefresh requests status, and
        // handling the reply must clear the spinner.
        pull.setRefreshing(true);
        main.onRefresh();
        AppStart.waitFor(() -> replies.statusLists == before + 2);
        assertFalse(pull.isRefreshing());

        // Once paused, 45 s (three periods) must bring no further status list.
        MainScreen.controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        assertEquals(before + 2, steadyStatusLists());
    }

    /** The status lists received once none has come for a second. */
    private int steadyStatusLists() throws InterruptedException {
        // seen[0] is the last count observed, starting at -1 so the first poll records it; seen[1]
        // is when it last changed. With counts 3 at 0 ms and 4 at 400 ms, the wait ends after 1400
        // ms and returns 4.
        long[] seen = {-1, 0};
        AppStart.waitFor(() -> {
            if (replies.statusLists != seen[0]) {
                seen[0] = replies.statusLists;
                seen[1] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - seen[1] > 1000;
        });
        // The count comes back from the long cell; it was copied from an int, so nothing is lost.
        return (int) seen[0];
    }

    @Test
    public void clusterTapZoomsAndCarTapsOpenDetails() throws Exception {
        MainPageTabbed main = MainScreen.loginAsDemo();
        StandInMap map = MapHost.lastMap();
        ListView list = main.findViewById(R.id.listView);
        AppStart.waitFor(() -> list.getCount() == 4 && vehicleMarkers(map).size() == 4);
        steadyStatusLists(); // a later reply would fit the camera to the cars again after the zoom below
        BottomNavigationView tabs = main.findViewById(R.id.bottom_navigation);
        // Tags of the current vehicle markers, used to prove that the objects button below redraws
        // them with new markers.
        List<Object> before = vehicleMarkers(map).stream().map(Marker::getTag).collect(Collectors.toList());
        tabs.setSelectedItemId(R.id.action_map);
        main.findViewById(R.id.objects_btn).performClick();
        settle(main, () -> vehicleMarkers(map).size() == 4 && vehicleMarkers(map).stream().noneMatch(m -> before.contains(m.getTag())));
        // At zoom 2 the four cars merge into one cluster, the only marker left on the map.
        map.googleMap().moveCamera(CameraUpdateFactory.zoomTo(2));
        settle(main, () -> vehicleMarkers(map).isEmpty() && map.markers().size() == 1);
        // Tapping the cluster must zoom in until all four vehicle markers show again, all within
        // the visible region.
        map.clickMarker(map.markers().get(0));
        settle(main, () -> vehicleMarkers(map).size() == 4);
        LatLngBounds shown = map.googleMap().getProjection().getVisibleRegion().latLngBounds;
        for (Marker marker : vehicleMarkers(map))
            assertTrue(shown.contains(marker.getPosition()));

        Marker parked = vehicleMarker(map, "TBS-102 Reefer");
        map.clickMarker(parked);
        // infoWindow returns the window view the map would show for that marker.
        View window = map.infoWindow(parked);
        assertEquals("TBS-102 Reefer", text(window, R.id.txt_car_name));
        assertTrue(text(window, R.id.txt_status).matches("Parking: .*" + since(5400)));
        Marker moving = vehicleMarker(map, "TBS-101 Van");
        map.clickMarker(moving);
        VehicleState van = cars(list).get(names(list).indexOf("TBS-101 Van"));
        // The moving car's window shows its speed, then a line break, then its clock formatted as
        // a date and time.
        assertEquals("42 km/h\n" + GpsFormatHelper.formatDateTime(new Date(van.getClock()), main),
                text(map.infoWindow(moving), R.id.txt_adit_info));
        // A marker without a vehicle gets the map's own window, not the last vehicle's.
        Object tag = moving.getTag();
        // Without a MapMarker tag the map must fall back to its own window, so infoWindow returns
        // null; the tag is put back for the tap below.
        moving.setTag(null);
        map.clickMarker(moving);
        assertNull(map.infoWindow(moving));
        moving.setTag(tag);
        // Tapping the parked car's window opens its details (id 102) and switches to the main tab.
        map.clickInfoWindow(parked);
        AppStart.waitFor(() -> shownCar(main) == 102);
        assertEquals(R.id.action_main, tabs.getSelectedItemId());

        // Back first closes the details; tapping a row then opens the Van's details (id 101).
        main.onBackPressed();
        AppStart.waitFor(() -> !details(main).isDetailsShowing());
        int position = names(list).indexOf("TBS-101 Van");
        // The row view is built by the adapter, and its position is passed as both position and
        // id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppStart.waitFor(() -> shownCar(main) == 101);
    }

    @Test
    public void searchAndSortHoldForNewStatus() throws Exception {
        MainPageTabbed main = MainScreen.loginAs("fleet", "fleet123");
        ListView list = main.findViewById(R.id.listView);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        AppStart.waitFor(() -> list.getCount() == 4 && toolbar.getMenu().findItem(R.id.search) != null);
        steadyStatusLists(); // a reply forwarded after a sort would lay the list out unsorted
        // One entry per sort option of the dialog, by index. Options 4 and 5 are checked by
        // ignition instead (null rows). Options 6 and 7 add the temperature to the name, 7.25 /
        // 3.5 / -12.0 falling for 6 and rising for 7, with "AB-12 Truck" (no reading) last in
        // both.
        String[][] orders = {
                {"Ab12 Bus", "ab 34 Van", "CD-56", "AB-12 Truck"},
                {"AB-12 Truck", "CD-56", "Ab12 Bus", "ab 34 Van"},
                {"AB-12 Truck", "Ab12 Bus", "CD-56", "ab 34 Van"},
                {"ab 34 Van", "CD-56", "Ab12 Bus", "AB-12 Truck"},
                null, null,
                {"Ab12 Bus - 7.25°C", "ab 34 Van - 3.5°C", "CD-56 - -12.0°C", "AB-12 Truck"},
                {"CD-56 - -12.0°C", "ab 34 Van - 3.5°C", "Ab12 Bus - 7.25°C", "AB-12 Truck"}};
        // Options are applied one after another, each starting from the order the previous one
        // left.
        for (int option = 0; option < 8; option++) {
            sortBy(main, option);
            if (orders[option] != null)
                assertEquals("option " + option, Arrays.asList(orders[option]), names(list));
            else
                assertEquals("option " + option, option == 4 ? Arrays.asList(1, 1, 1, 0) : Arrays.asList(0, 1, 1, 1),
                        cars(list).stream().map(car -> (int) car.getIgnition()).collect(Collectors.toList()));
        }

        ((SearchView) toolbar.getMenu().findItem(R.id.search).getActionView()).setQuery("- U", false);
        // Sorting again while the query is set must sort only the found cars.
        sortBy(main, 0);
        List<String> found = Arrays.asList("Ab12 Bus", "AB-12 Truck");
        assertEquals(found, names(list));
        // After a refresh, a new VehicleState object at position 0 proves a new reply arrived, yet
        // the filter and the order must hold.
        VehicleState shown = cars(list).get(0);
        main.onRefresh();
        AppStart.waitFor(() -> cars(list).get(0) != shown && names(list).equals(found));

        // Widening the search brings back all cars, still in the chosen order.
        ((SearchView) toolbar.getMenu().findItem(R.id.search).getActionView()).setQuery("", false);
        // No sortBy call is made here; clearing the query must restore all four cars in option 0's
        // order.
        assertEquals(Arrays.asList(orders[0]), names(list));
    }

    @Test
    public void sortingWhileTheListLoads() throws Exception {
        // The stand-in refuses this user's status requests, so the list stays loading.
        MainPageTabbed main = MainScreen.loginAs("waiting", "waiting123");
        // The wait ends on the error for the refused status request; the list then has no data.
        AppStart.waitFor(() -> replies.error != null && replies.error.getSecond() == 5);
        // Sorting with no data must leave the list empty rather than fail.
        sortBy(main, 2);
        assertEquals(0, ((ListView) main.findViewById(R.id.listView)).getCount());
    }

    @Test
    public void mapButtonsPanelTabsAndBack() throws Exception {
        MainPageTabbed main = MainScreen.loginAsDemo();
        StandInMap map = MapHost.lastMap();
        // More than four markers means object markers are drawn beside the four vehicle markers.
        settle(main, () -> vehicleMarkers(map).size() == 4 && map.markers().size() > 4);
        steadyStatusLists();
        ImageView layers = main.findViewById(R.id.layers_btn);
        // Each click moves to the next map type and changes the button's icon: hybrid, terrain,
        // then normal.
        int[][] cycle = {{GoogleMap.MAP_TYPE_HYBRID, R.drawable.ic_map_satellite}, {GoogleMap.MAP_TYPE_TERRAIN, R.drawable.ic_map_terrain},
                {GoogleMap.MAP_TYPE_NORMAL, R.drawable.ic_map_black}};
        for (int[] step : cycle) {
            layers.performClick();
            assertEquals(step[0], map.mapType());
            assertEquals(step[1], resourceOf(layers, R.id.layers_btn));
        }

        View objects = main.findViewById(R.id.objects_btn);
        // Turning objects off leaves only the four vehicle markers and stores false; turning them
        // on restores them and stores true.
        objects.performClick();
        AppStart.waitFor(() -> map.markers().size() == 4);
        assertFalse(AppPrefs.getShowObjects(main));
        objects.performClick();
        AppStart.waitFor(() -> map.markers().size() > 4);
        assertTrue(AppPrefs.getShowObjects(main));

        SlidingUpPanelLayout panel = main.findViewById(R.id.sliding_panel);
        // The panel's second child holds the toggle button as its first child.
        View panelButton = ((ViewGroup) panel.getChildAt(1)).getChildAt(0);
        // Starting from COLLAPSED, three clicks step through anchored, expanded and collapsed.
        panel.setPanelState(PanelState.COLLAPSED);
        settle(main, () -> panel.getPanelState() == PanelState.COLLAPSED);
        for (PanelState state : new PanelState[] {PanelState.ANCHORED, PanelState.EXPANDED, PanelState.COLLAPSED}) {
            panelButton.performClick();
            settle(main, () -> panel.getPanelState() == state);
        }

        BottomNavigationView tabs = main.findViewById(R.id.bottom_navigation);
        ViewPager pages = main.findViewById(R.id.fragment_holder);
        // Each row gives a tab, its page in the ViewPager and its toolbar title; on the profile
        // tab the title is the user name.
        Object[][] expected = {{R.id.action_reports, 1, "Reports"}, {R.id.action_profile, 2, "demo"}, {R.id.action_alerts, 4, "Alerts"}};
        for (Object[] tab : expected) {
            tabs.setSelectedItemId((int) tab[0]);
            AppStart.waitFor(() -> tab[2].equals(String.valueOf(main.getSupportActionBar().getTitle())));
            assertEquals(tab[1], pages.getCurrentItem());
            assertNull(main.findViewById(R.id.spinner_nav));
        }
        tabs.setSelectedItemId(R.id.action_map);
        // The map tab hides the panel and brings back the toolbar picker.
        settle(main, () -> panel.getPanelState() == PanelState.HIDDEN && main.findViewById(R.id.spinner_nav) != null);
        tabs.setSelectedItemId(R.id.action_main);
        // The main tab returns to page 0 with the panel expanded.
        settle(main, () -> pages.getCurrentItem() == 0 && panel.getPanelState() == PanelState.EXPANDED && main.findViewById(R.id.spinner_nav) != null);

        // Back on the main screen asks for confirmation in a dialog instead of finishing.
        main.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing() && !main.isFinishing());
        // Drained so the next started activity checked at the end is the one the exit starts.
        drain(main);
        // Saved so the finally block can put it back for later tests.
        SecurityManager system = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() { // System.exit throws instead of ending the test run
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The back key on the dialog leads to the exit; the catch checks that System.exit was
            // called with 0.
            exit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        } catch (SecurityException exited) {
            assertEquals("exit 0", exited.getMessage());
        } finally {
            System.setSecurityManager(system);
        }
        assertTrue(main.isFinishing());
        // Along with finishing, the screen starts the home screen.
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void drawerOpensItsPagesAndLogsOut() throws Exception {
        MainPageTabbed main = MainScreen.loginAsDemo();
        listed(main);
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_profile);
        NavigationView drawer = main.findViewById(R.id.nav_view);
        assertEquals("demo", text(drawer.getHeaderView(0), R.id.user_name));
        // tap only peeks, so the settings intent is still queued; the next tap drains it first.
        assertEquals(SettingsActivity.class.getName(), tap(main, drawer, R.id.nav_settings).getClassName());
        assertEquals(AboutActivity.class.getName(), tap(main, drawer, R.id.nav_about).getClassName());
        // This takes the About intent, queued by the tap just before.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("GPS Control 1.0", text(about.getWindow().getDecorView(), R.id.about_text));
        assertEquals(PrivacyActivity.class.getName(), tap(main, drawer, R.id.nav_privacy).getClassName());
        // Billing is offered for this user; the fleet user in noRightsHideObjectsAndAlerts does
        // not get it.
        assertTrue(drawer.getMenu().findItem(R.id.nav_billing).isVisible());
        assertEquals(WebViewActivity.class.getName(), tap(main, drawer, R.id.nav_billing).getClassName());
        Intent billing = shadowOf(main).getNextStartedActivity();
        // The web screen gets a url extra that carries the user's token.
        assertEquals("https://tracker.example/gps/billing/?token=TK-DEMO-5f2a9c81e4b7", billing.getStringExtra("url"));

        // Unlike the other entries, Objects only switches the page (to 3) and starts no activity.
        drawer.getMenu().performIdentifierAction(R.id.nav_objects, 0);
        AppStart.waitFor(() -> "Objects".equals(String.valueOf(main.getSupportActionBar().getTitle())));
        assertEquals(3, ((ViewPager) main.findViewById(R.id.fragment_holder)).getCurrentItem());

        // Logout opens the login screen and drops the stored token.
        assertEquals(LoginActivity.class.getName(), tap(main, drawer, R.id.nav_logout).getClassName());
        assertNull(AppPrefs.getTokenBytes(main));
        ((Application) main.getApplication()).getService().sendPacketWithListen(PacketFactory.createStatusPacket((short) 0), Boolean.TRUE);
        AppStart.waitFor(() -> replies.error != null && replies.error.getSecond() == 5);
        assertEquals(1, replies.error.getFirst());
    }

    @Test
    public void noRightsHideObjectsAndAlerts() throws Exception {
        MainPageTabbed main = MainScreen.loginAs("fleet", "fleet123");
        NavigationView drawer = main.findViewById(R.id.nav_view);
        BottomNavigationView tabs = main.findViewById(R.id.bottom_navigation);
        // The fleet user lacks these rights: the objects entry and the alerts tab are hidden, as
        // are the objects button and billing.
        AppStart.waitFor(() -> !drawer.getMenu().findItem(R.id.nav_objects).isVisible() && !tabs.getMenu().findItem(R.id.action_alerts).isVisible());
        assertEquals(View.GONE, main.findViewById(R.id.objects_btn).getVisibility());
        assertFalse(drawer.getMenu().findItem(R.id.nav_billing).isVisible());
        listed(main); // the map tab hides the panel only once the vehicles are in
        tabs.setSelectedItemId(R.id.action_map);
        settle(main, () -> ((SlidingUpPanelLayout) main.findViewById(R.id.sliding_panel)).getPanelState() == PanelState.HIDDEN);
        // The objects button stays gone on the map tab as well.
        assertEquals(View.GONE, main.findViewById(R.id.objects_btn).getVisibility());
    }

    @Test
    public void keepScreenOnIsStoredAndUsedPerTab() throws Exception {
        MainPageTabbed main = MainScreen.loginAsDemo();
        SettingsActivity screen = openSettings(main);
        // The master toggle turns on all four keep-screen settings.
        click(screen, R.id.keep_screen_toggle);
        assertTrue(AppPrefs.getKeepScreenMap(main) && AppPrefs.getKeepScreenList(main) && AppPrefs.getKeepScreenDetails(main)
                && AppPrefs.getKeepScreenNotifications(main));
        // Turning off map and notifications leaves list and details on.
        click(screen, R.id.keepScreenMap);
        click(screen, R.id.keepScreenNotifications);
        assertFalse(AppPrefs.getKeepScreenMap(main) || AppPrefs.getKeepScreenNotifications(main));
        settings.pause().stop().destroy();

        // A fresh settings screen must read the stored values back into its switches.
        screen = openSettings(main);
        assertTrue(checked(screen, R.id.keep_screen_toggle) && checked(screen, R.id.keepScreenList) && checked(screen, R.id.keepScreenDetails));
        assertFalse(checked(screen, R.id.keepScreenMap) || checked(screen, R.id.keepScreenNotifications));
        settings.pause().stop().destroy();

        BottomNavigationView tabs = main.findViewById(R.id.bottom_navigation);
        // Each pair is a tab and whether the window must keep the screen on after switching to it:
        // on for the main tab (list kept on), off for the map and profile tabs.
        int[][] tabAndOn = {{R.id.action_map, 0}, {R.id.action_main, 1}, {R.id.action_profile, 0}, {R.id.action_main, 1}};
        for (int[] step : tabAndOn) {
            tabs.setSelectedItemId(step[0]);
            AppStart.waitFor(() -> true);
            assertEquals(step[1] == 1, (main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        }

        screen = openSettings(main);
        // Toggling the master again turns all keep-screen settings off.
        click(screen, R.id.keep_screen_toggle);
        assertFalse(AppPrefs.hasAnyKeepScreen(main));
    }

    @Test
    public void languageRestartsInItsLocaleAndMapTypeIsUsed() throws Exception {
        MainPageTabbed main = MainScreen.loginAsDemo();
        SettingsActivity screen = openSettings(main);
        ((Spinner) screen.findViewById(R.id.maps_spinner)).setSelection(1);
        AppStart.waitFor(() -> AppPrefs.getMapType(main) == 1);
        ((Spinner) screen.findViewById(R.id.languages_spinner)).setSelection(2);
        AppStart.waitFor(() -> AppPrefs.getLanguage(main) == 2);
        Intent restart = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        settings.pause().stop().destroy();
        // The main screen is ended before the restarted login, as the restart leaves it.
        MainScreen.close();

        ActivityController<LoginActivity> restarted = Robolectric.buildActivity(LoginActivity.class, restart).setup();
        LoginActivity login = restarted.get();
        // The restarted login runs in the chosen language's locale.
        assertEquals("ru", login.getResources().getConfiguration().getLocales().get(0).getLanguage());
        Intent[] next = new Intent[1];
        // With no form input, the restarted login starts the main screen by itself.
        AppStart.waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        // Stored so stop's MainScreen.close ends this main screen.
        MainScreen.controller = Robolectric.buildActivity(MainPageTabbed.class, next[0]).setup();
        restarted.pause().stop().destroy();
        AppStart.waitFor(() -> MapHost.lastMap().mapType() == GoogleMap.MAP_TYPE_SATELLITE
                && ((ListView) MainScreen.controller.get().findViewById(R.id.listView)).getCount() == 4);
    }

    private SettingsActivity openSettings(MainPageTabbed main) throws Exception {
        // Waits for the list so that settings opens on a screen that has loaded its vehicles.
        listed(main);
        tap(main, main.findViewById(R.id.nav_view), R.id.nav_settings);
        // Kept in the field so stop ends it if the test does not.
        settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        return settings.get();
    }

    private static void click(SettingsActivity screen, int id) {
        screen.findViewById(id).performClick();
    }

    private static boolean checked(SettingsActivity screen, int id) {
        return ((CompoundButton) screen.findViewById(id)).isChecked();
    }

    @Test
    public void aFailedReLoginReturnsToLogin() throws Exception {
        MainPageTabbed main = MainScreen.loginAsDemo();
        listed(main);
        // A token is stored after login; the rejected re-login below must clear it.
        assertNotNull(AppPrefs.getTokenBytes(main));
        // Drained so the wait below sees only an activity started because of the rejected login.
        drain(main);
        ((Application) main.getApplication()).getService().sendPacketWithListen(
                PacketFactory.createLoginPacket("TK-GONE".getBytes(), "id", "product", "fcm"), Boolean.TRUE);
        // peek leaves the intent in place so the next line can read it.
        AppStart.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(AppPrefs.getTokenBytes(main));
        assertTrue(main.isFinishing());
    }

    private static void listed(MainPageTabbed main) throws InterruptedException {
        AppStart.waitFor(() -> ((ListView) main.findViewById(R.id.listView)).getCount() == 4);
    }

    /** The screen a drawer entry opens (its intent stays next for a closer look). */
    private static ComponentName tap(MainPageTabbed main, NavigationView drawer, int item) {
        // Drained first, so the peeked intent is the one this entry starts.
        drain(main);
        drawer.getMenu().performIdentifierAction(item, 0);
        // Peeked, not taken, so a test can still build the started screen from it.
        return shadowOf(main).peekNextStartedActivity().getComponent();
    }

    /** As AppStart.waitFor, with the clock running and frames drawn, so that animations (panel, markers) play. */
    private static void settle(MainPageTabbed main, BooleanSupplier condition) throws InterruptedException {
        View screen = main.getWindow().getDecorView();
        // The canvas has the size of the window's decor view; every poll advances the main looper
        // by 50 ms and draws one frame.
        Canvas frame = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        AppStart.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            screen.draw(frame);
            return condition.getAsBoolean();
        });
    }

    /** Drops the activities started so far (e.g. the location permission request). */
    private static void drain(MainPageTabbed main) {
        // The loop body is empty; each call removes one started intent until none is left.
        while (shadowOf(main).getNextStartedActivity() != null)
            ;
    }

    private static void sortBy(MainPageTabbed main, int option) throws Exception {
        main.findViewById(R.id.sort_btn).performClick();
        // Waits until the sort dialog is open and showing.
        AppStart.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The dialog always offers eight sort options.
        assertEquals(8, options.getAdapter().getCount());
        // Clicking the item by index chooses the option and closes the dialog.
        options.performItemClick(null, option, option);
        AppStart.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Returns the first ListAndDetailsFragment held by the activity, or null if none is attached.
     */
    private static ListAndDetailsFragment details(MainPageTabbed main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments())
            if (fragment instanceof ListAndDetailsFragment)
                return (ListAndDetailsFragment) fragment;
        return null;
    }

    private static long shownCar(MainPageTabbed main) {
        ListAndDetailsFragment holder = details(main);
        // -1 when no details are showing; otherwise the carImei argument, for example 102 for the
        // parked car.
        return holder.isDetailsShowing() ? holder.getDetailsFragment().getArguments().getLong("carImei") : -1;
    }

    private static List<VehicleState> cars(ListView list) {
        List<VehicleState> cars = new ArrayList<>();
        // Items are read in adapter order, so the list reflects the current sort and filter.
        for (int i = 0; i < list.getCount(); i++)
            cars.add((VehicleState) list.getItemAtPosition(i));
        return cars;
    }

    private static List<String> names(ListView list) {
        return cars(list).stream().map(VehicleState::getDeviceName).collect(Collectors.toList());
    }

    private static View row(ListView list, String name) {
        return list.getAdapter().getView(names(list).indexOf(name), null, list);
    }

    private static List<String> texts(Spinner spinner) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            Object item = spinner.getAdapter().getItem(i);
            // CodedText items show their text; any other item falls back to String.valueOf.
            texts.add(item instanceof CodedText ? ((CodedText) item).getText() : String.valueOf(item));
        }
        return texts;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int resourceOf(View view, int image) {
        // Reads the resource id the image's drawable was created from, through its Robolectric
        // shadow.
        return shadowOf(((ImageView) view.findViewById(image)).getDrawable()).getCreatedFromResId();
    }

    /** "since HH:mm" of the given seconds ago, allowing the minute to turn meanwhile. */
    private static String since(int secondsAgo) {
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // With 5400 s at 12:00:30, at is 10:30:30, and the pattern becomes "since (10:30|10:29)";
        // the second choice covers the minute turning between the screen's formatting and this
        // call.
        long at = System.currentTimeMillis() - secondsAgo * 1000L;
        return "since (" + time.format(new Date(at)) + "|" + time.format(new Date(at - 60000)) + ")";
    }

    private static List<Marker> vehicleMarkers(StandInMap map) {
        // Vehicle markers are those tagged with a MapMarker; the cluster marker and object markers
        // are left out.
        return map.markers().stream().filter(m -> m.getTag() instanceof MapMarker).collect(Collectors.toList());
    }

    private static Marker vehicleMarker(StandInMap map, String name) {
        // Returns the first marker whose label matches, or null if none does.
        for (Marker marker : vehicleMarkers(map))
            if (name.equals(((MapMarker) marker.getTag()).getLabel()))
                return marker;
        return null;
    }
}
