/*
 * Checks the demo user's alerts tab. It covers the first page of the RecyclerView, the read and
 * unread icons, the unread badge on the bottom navigation, opening an alert on the map, pull to
 * refresh, paging while scrolling, rebuilding the list, and read-all. openAlertsTab logs in,
 * selects the tab, finds AlertsFragment and its list, and waits for the first page; it then keeps
 * the tab's badge for the tests. row, text and readIcon read rows back through their view holders.
 * markerAt finds a map marker by exact position. Replies arrive asynchronously, so each check
 * waits through AppStart.waitFor.
 */
package ge.casatrade.gpscontrol.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import ge.casatrade.gpscontrol.R;
import ge.casatrade.gpscontrol.app.activities.MainPageTabbed;
import ge.casatrade.gpscontrol.app.activities.MainScreen;
import ge.casatrade.gpscontrol.app.helper.GpsFormatHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormat;

import stub.host.AppStart;
import stub.maps.MapHost;
import stub.maps.StandInMap;
import stub.server.TrackingServer;

/**
 * Alerts tab of the demo user: 62 alerts in the last two months (pages of 50), 37 of them unread;
 * the newest is alert 5001 (unread, TBS-101 Van, 453 minutes before the server started), the next
 * 5002 (read).
 */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    /**
     * The coordinates are narrowed to float and widened back. markerAt compares with equals, so
     * this value must match the marker's position at that precision.
     */
    private static final LatLng ALERT_5001 = new LatLng((float) 41.70613, (float) 44.8352);

    private TrackingServer server;
    private MainPageTabbed main;
    private AlertsFragment alerts;
    private RecyclerView list;
    private BadgeDrawable badge;

    @Before
    public void setUp() throws Exception {
        server = AppStart.startServer();
    }

    @After
    public void tearDown() {
        MainScreen.close();
        server.stop();
    }

    /**
     * Returns the first top-level fragment of the given type, such as AlertsFragment. It throws an
     * AssertionError when none is attached, so a missing tab fails loudly. It is package-visible
     * for the other tests in this package.
     */
    static <T extends Fragment> T fragment(MainPageTabbed main, Class<T> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment))
                return type.cast(fragment);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Logs in as demo and taps the alerts tab; returns once the first page is listed. */
    private void openAlertsTab() throws Exception {
        main = MainScreen.loginAsDemo();
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        nav.setSelectedItemId(R.id.action_alerts);
        alerts = fragment(main, AlertsFragment.class);
        list = alerts.requireView().findViewById(R.id.recyclerAlerts);
        // 51 items are the 50 alerts of the first page plus the loading row. A non-null row(0)
        // means the list has been laid out.
        AppStart.waitFor(() -> list.getAdapter().getItemCount() == 51 && row(0) != null);
        badge = nav.getBadge(R.id.action_alerts);
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition gives null for rows not laid out, so row returns null
        // until the position is on screen.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int readIcon(View row) {
        // The shadow records which drawable resource built the background, which tells ic_read
        // from ic_unread.
        return shadowOf(((ImageView) row.findViewById(R.id.alert_icon)).getBackground()).getCreatedFromResId();
    }

    private static Marker markerAt(StandInMap map, LatLng place) {
        for (Marker marker : map.markers())
            if (marker.getPosition().equals(place))
                return marker;
        // Returns null when no marker sits at the place, which lets the tests wait both for a
        // marker to appear and for it to go.
        return null;
    }

    @Test
    public void alertsTabListsFirstPageAndOpensAnAlertOnTheMap() throws Exception {
        openAlertsTab();

        View first = row(0);
        assertEquals("TBS-101 Van", text(first, R.id.alert_name));
        assertTrue(text(first, R.id.alert_description).startsWith("Speeding in zone - "));
        assertTrue(text(first, R.id.alert_description).contains("Airport road"));
        assertEquals("Station Square 2, Tbilisi", text(first, R.id.alert_address));
        long shown = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).parse(text(first, R.id.alert_time)).getTime();
        // The shown time must be within two minutes of now minus 453 minutes (27,180,000 ms),
        // allowing for the time since the server started.
        assertTrue(Math.abs(System.currentTimeMillis() - 453 * 60000L - shown) < 120000);
        assertEquals(R.drawable.ic_unread, readIcon(first));
        assertEquals(R.drawable.ic_read, readIcon(row(1)));
        // View type 1 is the loading row. It sits at position 50, after the 50 alerts.
        assertEquals("loading row last while more are coming", 1, list.getAdapter().getItemViewType(50));
        assertTrue(badge.isVisible());
        assertEquals(37, badge.getNumber());

        // Opening it: read on the server and in the list, badge one lower, its place on the map.
        first.performClick();
        StandInMap map = MapHost.lastMap();
        AppStart.waitFor(() -> markerAt(map, ALERT_5001) != null);
        Marker marker = markerAt(map, ALERT_5001);
        assertEquals("TBS-101 Van", marker.getTitle());
        // Builds the alert marker bitmap through GpsFormatHelper with ic_alert_location at 45.
        // sameAs then compares the marker's icon with it pixel by pixel.
        Bitmap alertIcon = (Bitmap) ObjectWrapper.unwrap(GpsFormatHelper.createMarkerIcon(main, R.drawable.ic_alert_location, 45).zzb());
        assertTrue(((Bitmap) map.icon(marker)).sameAs(alertIcon));
        // The badge drops from 37 to 36 once the opened alert counts as read.
        assertEquals(36, badge.getNumber());
        AppStart.waitFor(() -> readIcon(row(0)) == R.drawable.ic_read);

        // Back returns to the list and takes the alert off the map.
        main.onBackPressed();
        AppStart.waitFor(() -> markerAt(map, ALERT_5001) == null);
        // Page 4 of fragment_holder is the alerts tab the back press returns to.
        assertEquals(4, ((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.fragment_holder)).getCurrentItem());

        // Pull-to-refresh starts again at the first page, as the server now has it.
        alerts.onRefresh();
        AppStart.waitFor(() -> list.getAdapter().getItemCount() == 51 && row(0) != null && badge.isVisible());
        // The first row now comes back read from the server, not just from the list's local state.
        assertEquals(R.drawable.ic_read, readIcon(row(0)));
        assertEquals(36, badge.getNumber());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageWhileMoreRemain() throws Exception {
        openAlertsTab();
        // told follows the count only through adapter notifications. If items change without a
        // notification, told falls behind and the later assertion catches it.
        int[] told = {list.getAdapter().getItemCount()}; // the rows the list was told of
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                told[0] = list.getAdapter().getItemCount();
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                told[0] += count;
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                told[0] -= count;
            }
        });

        // Scrolling to the loading row at 50 asks for the next page. The remaining 12 alerts bring
        // the count to 62, with no loading row.
        list.scrollToPosition(50);
        AppStart.waitFor(() -> list.getAdapter().getItemCount() == 62);
        assertEquals("no loading row once all are loaded", 0, list.getAdapter().getItemViewType(61));
        // 51 told at the start, minus the removed loading row, plus 12 inserted alerts, gives 62.
        assertEquals("each row added or taken out is told", 62, told[0]);
        list.scrollToPosition(61);
        AppStart.waitFor(() -> row(61) != null);
        assertEquals("the oldest in the period", "Airport road km 3", text(row(61), R.id.alert_address));
        assertTrue(text(row(61), R.id.alert_description).contains("Depot zone"));

        // At the end with all loaded, nothing more is asked.
        list.scrollToPosition(0);
        AppStart.waitFor(() -> row(0) != null);
        list.scrollToPosition(61);
        AppStart.waitFor(() -> row(61) != null);
        // Gives any extra page request time to arrive and be handled before the count is checked.
        Thread.sleep(500);
        AppStart.waitFor(() -> true);
        assertEquals(62, list.getAdapter().getItemCount());

        // The list made anew (as a fragment manager does for a page it leaves and shows again)
        // starts again at the first page.
        main.getSupportFragmentManager().beginTransaction().detach(alerts).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(alerts).commitNow();
        list = alerts.requireView().findViewById(R.id.recyclerAlerts);
        AppStart.waitFor(() -> list.getAdapter().getItemCount() == 51 && row(0) != null);
        assertEquals("TBS-101 Van", text(row(0), R.id.alert_name));
    }

    @Test
    public void readAllMarksEveryAlertReadReloadsAndHidesTheBadge() throws Exception {
        openAlertsTab();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The read-all item exists only after the fragment's options menu has been added to the
        // toolbar.
        AppStart.waitFor(() -> toolbar.getMenu().findItem(R.id.action_read_all) != null);

        toolbar.getMenu().performIdentifierAction(R.id.action_read_all, 0);
        AppStart.waitFor(() -> list.getAdapter().getItemCount() == 51 && row(0) != null && readIcon(row(0)) == R.drawable.ic_read);
        // Only type-0 rows are alerts; the loading row has no read icon, so it is skipped.
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildViewHolder(list.getChildAt(i)).getItemViewType() == 0)
                assertEquals(R.drawable.ic_read, readIcon(list.getChildAt(i)));
        assertFalse(badge.isVisible());

        // Above 100 unread the badge shows 99.
        main.setAlertBadge(150);
        assertTrue(badge.isVisible());
        assertEquals(99, badge.getNumber());
    }
}
