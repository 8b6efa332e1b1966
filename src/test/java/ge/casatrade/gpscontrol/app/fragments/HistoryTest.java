/*
 * Checks the History tab of vehicle 801's details for today: the trip count, the day's summary and
 * the trip cards. It also checks that a chosen trip is drawn on the last map created and that the
 * date picker switches days. Each test opens the details, selects tab 1 and waits on screen texts,
 * because the trips arrive asynchronously. The trip list is measured and laid out by hand so that
 * its view holders exist before cards are read. Titles are built with the default locale, the same
 * way the app formats them.
 */
package ge.casatrade.gpscontrol.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import ge.casatrade.gpscontrol.R;
import ge.casatrade.gpscontrol.app.activities.MainPageTabbed;
import ge.casatrade.gpscontrol.app.helper.GpsFormatHelper;
import stub.host.AppStart;
import stub.maps.MapHost;
import stub.maps.StandInMap;
import stub.server.TrackingServer;

/** The trips of vehicle 801 (stub data: two today, one two days ago, none yesterday). */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Created in start for each test and passed to DetailsScreen.finish in stop.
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
    public void theHistoryTabListsTodaysTripsAndAChosenTripIsDrawnOnTheMap() throws Exception {
        MainPageTabbed main = DetailsScreen.open("mechanic", "mechanic123", "RUS-801 Tow Truck");
        View history = historyTab(main);
        Calendar today = Calendar.getInstance();
        assertEquals("History - " + day("dd/MM/yy", today), title(main));
        // Expected texts end in a newline, as DetailsScreen.text returns them.
        AppStart.waitFor(() -> trips(history).equals("Trips: 2\n"));
        assertEquals(GpsFormatHelper.formatShortDate(today.getTime(), main) + "\n", DetailsScreen.text(history, R.id.history_date_txt));
        // The day's summary: total distance, total time, and the maximum and average speeds over
        // all of today's trips.
        assertEquals("19 km\n1 hr 15 m\nMaximum speed\n74 km/h\nAverage speed\n28 km/h\n", DetailsScreen.text(history, R.id.top_info));
        // The empty-day view stays GONE while there are trips.
        assertEquals(View.GONE, history.findViewById(R.id.historyItem).getVisibility());

        // Cards only exist as view holders after layOut has measured and laid out the list.
        RecyclerView trips = layOut(history);
        String date = day("dd/MM/yyyy", today);
        // A card reads start place and time, then stop place and time, then distance, duration,
        // maximum and average speed, for example 18.50 km and 60 min for the first trip.
        assertEquals("Start: 06:00\nWorkshop, 12 Gorgasali St\n" + date + " - 06:00\nStop: 07:00\nPort of Batumi, Gate 3\n" + date + " - 07:00\n"
                + "18.50 km\n60 min\n74 km/h\n38 km/h\n", AppStart.screenText(card(trips, 0)));
        // Only the tail of card 1 is checked. Its distance of 850.0 m shows that a distance under
        // a kilometre is given in metres.
        assertTrue(AppStart.screenText(card(trips, 1)).endsWith(" - 12:45\n850.0 m\n15 min\n31 km/h\n19 km/h\n"));

        // Choosing a trip highlights it and draws its route, start to finish, in view.
        card(trips, 1).performClick();
        StandInMap map = MapHost.lastMap();
        // The chosen trip's points, in order from start to finish.
        List<LatLng> route = Arrays.asList(new LatLng(41.6440, 41.6100), new LatLng(41.6470, 41.6250), new LatLng(41.6512, 41.6405));
        // The route is the polyline with exactly three points, which sets it apart from any other
        // lines on the map.
        AppStart.waitFor(() -> map.polylines().stream().anyMatch(line -> line.getPoints().size() == 3));
        Polyline line = map.polylines().stream().filter(l -> l.getPoints().size() == 3).findFirst().get();
        for (int i = 0; i < 3; i++)
            assertTrue(DetailsScreen.near(route.get(i), line.getPoints().get(i)));
        // The start marker sits on the first point with the start icon; the next line checks the
        // finish marker on the last point.
        assertTrue(map.markers().stream().anyMatch(m -> DetailsScreen.near(route.get(0), m.getPosition()) && Integer.valueOf(R.drawable.ic_history_start).equals(map.icon(m))));
        assertTrue(map.markers().stream().anyMatch(m -> DetailsScreen.near(route.get(2), m.getPosition()) && Integer.valueOf(R.drawable.ic_history_finish).equals(map.icon(m))));
        AppStart.waitFor(() -> {
            LatLngBounds shown = map.googleMap().getProjection().getVisibleRegion().latLngBounds;
            // The visible bounds must hold every route point at a zoom above 12, so the camera is
            // fitted to this trip and not to a wide area.
            return route.stream().allMatch(shown::contains) && map.camera().zoom > 12;
        });
        // Laid out again so the cards are rebound with the selection before their colours are
        // read.
        layOut(history);
        int selected = ContextCompat.getColor(main, R.color.selected_item_color);
        // Only the chosen card takes selected_item_color; the next line checks that card 0 does
        // not.
        assertEquals(selected, ((CardView) card(trips, 1)).getCardBackgroundColor().getDefaultColor());
        assertTrue(selected != ((CardView) card(trips, 0)).getCardBackgroundColor().getDefaultColor());
    }

    @Test
    public void theDatePickerAsksAnotherDay() throws Exception {
        MainPageTabbed main = DetailsScreen.open("mechanic", "mechanic123", "RUS-801 Tow Truck");
        View history = historyTab(main);
        AppStart.waitFor(() -> trips(history).equals("Trips: 2\n"));

        // From the menu, two days back: one trip.
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The menu item is only there once the toolbar menu has been inflated, so the test waits
        // for it.
        AppStart.waitFor(() -> toolbar.getMenu().findItem(R.id.action_choose_date) != null);
        toolbar.getMenu().performIdentifierAction(R.id.action_choose_date, 0);
        Calendar day = Calendar.getInstance();
        // Two days back from today; pick moves the Calendar in place, so day then holds the chosen
        // date.
        pick(day, -2);
        assertEquals("History - " + day("dd/MM/yy", day), title(main));
        AppStart.waitFor(() -> trips(history).equals("Trips: 1\n"));
        assertEquals(GpsFormatHelper.formatShortDate(day.getTime(), main) + "\n", DetailsScreen.text(history, R.id.history_date_txt));
        View kobuleti = card(layOut(history), 0);
        assertTrue(AppStart.screenText(kobuleti).contains("Kobuleti, 5 Agmashenebeli St\n"));

        // From the date button, the day between: no trips.
        history.findViewById(R.id.img_date_picker).performClick();
        // One day on from two days back gives yesterday. pick first asserts that the picker opened
        // on the day chosen before.
        pick(day, 1);
        assertEquals("History - " + day("dd/MM/yy", day), title(main));
        AppStart.waitFor(() -> trips(history).equals(main.getString(R.string.no_history) + "\n"));
        assertEquals(View.VISIBLE, history.findViewById(R.id.historyItem).getVisibility());
        assertEquals(View.INVISIBLE, history.findViewById(R.id.top_info).getVisibility());
        // On a day without trips, the empty-day view shows, the summary is INVISIBLE and the
        // adapter holds no items.
        assertEquals(0, ((RecyclerView) history.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        // A tap on a card of the list just replaced selects nothing.
        kobuleti.performClick();
        // An always-true wait that only lets pending work run, so any effect of the tap happens
        // before the test ends.
        AppStart.waitFor(() -> true);
    }

    /** Selects the history tab; returns its screen. */
    private static View historyTab(MainPageTabbed main) throws Exception {
        // Tab 1 is the history tab, and getCurrentPageIndex confirms the pager has moved to it.
        TabLayout tabs = DetailsScreen.details(main).getView().findViewById(R.id.tabanim_tabs);
        tabs.getTabAt(1).select();
        AppStart.waitFor(() -> DetailsScreen.details(main).getCurrentPageIndex() == 1);
        return DetailsScreen.history(main).getView();
    }

    /** In the date picker (open on the day chosen before) sets the day so many days on. */
    private static void pick(Calendar day, int days) throws Exception {
        // Waits for the date picker dialog to show before reading it.
        AppStart.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing());
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DatePicker picker = dialog.getDatePicker();
        // Only the day of the month is compared with the day chosen before.
        assertEquals(day.get(Calendar.DAY_OF_MONTH), picker.getDayOfMonth());
        day.add(Calendar.DAY_OF_MONTH, days);
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // The positive button applies the date, and the idle lets the resulting reload start
        // before the caller checks the title.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String trips(View history) {
        return DetailsScreen.text(history, R.id.amount_history_txt);
    }

    private static RecyclerView layOut(View history) {
        RecyclerView trips = history.findViewById(R.id.recyclerView);
        // Exact specs of 1080 by 4000 pixels give the list room to bind every card of a day before
        // cards are looked up by position.
        trips.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        trips.layout(0, 0, 1080, 4000);
        return trips;
    }

    private static View card(RecyclerView trips, int position) {
        // Fails with a NullPointerException if the position has no laid-out view holder.
        return trips.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(MainPageTabbed main) {
        // The details header text, for example "History - " followed by the date in dd/MM/yy form.
        return DetailsScreen.text(DetailsScreen.details(main).getView(), R.id.deviceName).trim();
    }

    private static String day(String pattern, Calendar day) {
        // Formats with the default locale.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(day.getTime());
    }
}
