/*
 * Checks the objects page reached from the profile drawer: the list filled from two server pages,
 * clustered markers on the map, and the map's button that hides and shows objects. It also checks
 * each object's icon close up, search, focusing a tapped object, and clearing that focus with
 * back. setUp reads the same fleet.json the server serves. It keys each object by a LatLng built
 * from float-rounded coordinates, so a marker's position can be looked up exactly. objectMarkers
 * keeps only the markers that sit on an object's place, which includes clusters placed at one of
 * their objects.
 */
package ge.casatrade.gpscontrol.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import ge.casatrade.gpscontrol.R;
import ge.casatrade.gpscontrol.app.activities.MainPageTabbed;
import ge.casatrade.gpscontrol.app.activities.MainScreen;
import ge.casatrade.gpscontrol.app.events.MarkerList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import stub.host.AppStart;
import stub.maps.MapHost;
import stub.maps.StandInMap;
import stub.server.TrackingServer;

/** Objects of the stub server's data file (55, so two pages of 50) in the list and on the map. */
@RunWith(RobolectricTestRunner.class)
public class ObjectsTest {

    /**
     * These fields are set by openObjects and shared by the helpers and tests.
     */
    private TrackingServer server;
    private MainPageTabbed main;
    private RecyclerView list;
    private StandInMap map;
    /** Each object's place, as the app's floats give it. */
    private final Map<LatLng, JSONObject> objects = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        server = AppStart.startServer();
        JSONArray all = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/fleet.json")), StandardCharsets.UTF_8)).getJSONArray("objects");
        for (int i = 0; i < all.length(); i++) {
            JSONObject object = all.getJSONObject(i);
            // Coordinates are cast to float and widened back, so a key equals a marker position
            // carrying the app's float precision. Without the cast, a lookup would miss.
            objects.put(new LatLng((float) object.getDouble("lat"), (float) object.getDouble("lng")), object);
        }
    }

    @After
    public void tearDown() {
        MainScreen.close();
        server.stop();
    }

    /** Logs in as demo and opens the objects page from the drawer (profile tab). */
    private void openObjects() throws Exception {
        main = MainScreen.loginAsDemo();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_profile);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_objects, 0);
        // Finds the ObjectListFragment hosted in main through AlertsTest.fragment.
        list = AlertsTest.fragment(main, ObjectListFragment.class).requireView().findViewById(R.id.recyclerObjects);
        map = MapHost.lastMap();
        // Waits for both pages (at least 55 rows) and for at least one marker on an object's
        // place.
        AppStart.waitFor(() -> list.getAdapter().getItemCount() >= 55 && !objectMarkers().isEmpty());
        // A real-time sleep followed by an always-true wait gives work still under way time to
        // settle before the assertions.
        Thread.sleep(300);
        AppStart.waitFor(() -> true);
    }

    /** The markers standing on an object's place: an object's own or a cluster's (at one of its objects). */
    private List<Marker> objectMarkers() {
        // Markers whose position matches no object key, such as clusters off an object's place,
        // are left out.
        List<Marker> found = new ArrayList<>();
        for (Marker marker : map.markers())
            if (objects.containsKey(marker.getPosition()))
                found.add(marker);
        return found;
    }

    private String rowName(int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Null when the position has no laid-out row.
        return holder == null ? null : ((TextView) holder.itemView.findViewById(R.id.object_name)).getText().toString();
    }

    /** Counts the pages of objects the app receives. */
    public static class Pages {
        /**
         * An AtomicInteger, so increments made on the event's posting thread are seen by the test
         * thread waiting on the count.
         */
        final AtomicInteger count = new AtomicInteger();

        @Subscribe
        public void on(MarkerList page) {
            // Each MarkerList event counts as one page received.
            count.incrementAndGet();
        }
    }

    @Test
    public void objectsFillTheListAndTheMapAsClustersWithTheirIcons() throws Exception {
        openObjects();

        // Exactly 55 rows means the two pages were joined without duplicates.
        assertEquals(55, list.getAdapter().getItemCount());
        assertEquals("Warehouse 1", rowName(0));
        int clustered = objectMarkers().size();
        // At the starting zoom, clustering gives fewer markers on object places than objects, but
        // at least one.
        assertTrue("clustered: " + clustered, clustered > 0 && clustered < 55);

        // Two resumes before the replies come (as a dialog that comes and goes) ask for page 0
        // twice; after the three replies each object is still listed once.
        Pages replies = new Pages();
        EventBus.getDefault().register(replies);
        MainScreen.controller.pause().resume().pause().resume();
        AppStart.waitFor(() -> replies.count.get() == 3);
        AppStart.waitFor(() -> true);
        EventBus.getDefault().unregister(replies);
        // Still 55 after a repeated page 0, so the repeat replaced the earlier rows instead of
        // being appended.
        assertEquals(55, list.getAdapter().getItemCount());

        // Objects hidden and shown again with the map's objects button.
        View button = main.findViewById(R.id.objects_btn);
        button.performClick();
        // The first click removes every object marker and the second brings them back.
        AppStart.waitFor(() -> objectMarkers().isEmpty());
        button.performClick();
        AppStart.waitFor(() -> !objectMarkers().isEmpty());

        // Close up each object has its own marker with its icon (the icons as the app caches them
        // once downloaded; this machine has no icon host).
        Map<String, Bitmap> icons = new HashMap<>();
        for (String name : new String[] {"warehouse.png", "shop.png", "fuel.png", "office.png"})
            icons.put(name, Bitmap.createBitmap(10 + icons.size(), 10, Bitmap.Config.ARGB_8888));
        // Filling the app's cache before zooming in lets the markers take these bitmaps instead of
        // downloading them.
        main.getObjectIconCache().putAll(icons);
        // At zoom 21 every object is expected to get its own marker, as the wait for 55 requires.
        map.googleMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(41.7158, 44.8431), 21));
        AppStart.waitFor(() -> objectMarkers().size() == 55);
        for (Marker marker : objectMarkers()) {
            JSONObject object = objects.get(marker.getPosition());
            assertEquals(object.getString("name"), marker.getTitle());
            // The object's name is the assertion message, so a failure names the object.
            assertEquals(object.getString("name"), icons.get(object.getString("icon")), map.icon(marker));
        }

        // Leaving the screen while objects are drawn whose icons are still to be fetched.
        main.getObjectIconCache().clear();
        map.googleMap().moveCamera(CameraUpdateFactory.zoomTo(10));
        AppStart.waitFor(() -> objectMarkers().size() < 55);
        map.googleMap().moveCamera(CameraUpdateFactory.zoomTo(21));
        MainScreen.close();
        // Gives the pending icon work time to run against the closed screen before the test ends.
        Thread.sleep(300);
        AppStart.waitFor(() -> true);
    }

    @Test
    public void searchFiltersTheListTapFocusesOneObjectAndBackClearsTheFocus() throws Exception {
        openObjects();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        AppStart.waitFor(() -> toolbar.getMenu().findItem(R.id.search) != null);

        ((SearchView) toolbar.getMenu().findItem(R.id.search).getActionView()).setQuery("client", false);
        // The lowercase query "client" must match capitalised names, leaving 14 rows that start
        // with Client 1.
        AppStart.waitFor(() -> list.getAdapter().getItemCount() == 14 && "Client 1".equals(rowName(0)));
        // Checks only the rows currently attached, not all 14.
        for (int i = 0; i < list.getChildCount(); i++)
            assertTrue(((TextView) list.getChildAt(i).findViewById(R.id.object_name)).getText().toString().startsWith("Client "));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Built with float casts to match marker positions, as the object keys are.
        LatLng client1 = new LatLng((float) 41.71583, (float) 44.84317);
        // Focusing leaves a single object marker, on Client 1.
        AppStart.waitFor(() -> objectMarkers().size() == 1 && objectMarkers().get(0).getPosition().equals(client1));
        assertEquals("Client 1", objectMarkers().get(0).getTitle());

        main.onBackPressed();
        // The focus is gone when the map shows more than that one object (alone or in clusters).
        AppStart.waitFor(() -> !objectMarkers().isEmpty()
                && !(objectMarkers().size() == 1 && objectMarkers().get(0).getPosition().equals(client1)));
        // Back only cleared the focus; the pager is still on item 3.
        assertEquals(3, ((ViewPager) main.findViewById(R.id.fragment_holder)).getCurrentItem());
    }
}
