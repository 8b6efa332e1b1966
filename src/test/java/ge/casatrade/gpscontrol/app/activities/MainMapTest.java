/*
 * Each test starts a TrackingServer, logs in as the demo user through MainScreen, and polls
 * MapHost.lastMap until the expected markers appear. vehicles() and untagged() split the map's
 * markers into vehicle markers keyed by device id and markers without a tag. The first test checks
 * positions, icons, camera bounds and a cluster tap. The second withholds the map and expects
 * StartActivity instead.
 */
package ge.casatrade.gpscontrol.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ge.casatrade.gpscontrol.app.events.MapMarker;
import stub.host.AppStart;
import stub.maps.MapHost;
import stub.maps.StandInMap;
import stub.server.TrackingServer;

/**
 * The main screen's map, hosted by the map host stand-in (stub.maps): after login the map reaches
 * onMapReady through the SupportMapFragment, the vehicles are clustered and drawn by
 * android-maps-utils, and the camera is fitted to them.
 */
@RunWith(RobolectricTestRunner.class)
public class MainMapTest {
    private TrackingServer server;

    @Before
    public void start() throws Exception {
        server = AppStart.startServer();
    }

    @After
    public void stop() {
        // Runs after every test, including the one whose main screen finished early.
        server.stop();
    }

    /** Vehicle markers (tagged with their MapMarker, at its position) by vehicle id. */
    private static Map<Integer, Marker> vehicles(StandInMap map) {
        // A TreeMap keeps the ids sorted, which the keySet string comparison relies on.
        Map<Integer, Marker> vehicles = new TreeMap<>();
        for (Marker marker : map.markers())
            if (marker.getTag() instanceof MapMarker && marker.getPosition().equals(((MapMarker) marker.getTag()).getPosition()))
                vehicles.put(((MapMarker) marker.getTag()).getDeviceId(), marker);
        return vehicles;
    }

    private static List<Marker> untagged(StandInMap map) {
        List<Marker> markers = new ArrayList<>();
        for (Marker marker : map.markers())
            if (marker.getTag() == null)
                markers.add(marker);
        return markers;
    }

    @Test
    public void loginShowsTheVehiclesOnTheMapAndClustersTheObjects() throws Exception {
        MainPageTabbed main = MainScreen.loginAsDemo();
        // Four vehicles and exactly one untagged marker must be drawn at once.
        AppStart.waitFor(() -> MapHost.lastMap() != null && vehicles(MapHost.lastMap()).size() == 4
                && untagged(MapHost.lastMap()).size() == 1);
        StandInMap map = MapHost.lastMap();
        assertFalse("without a map the screen gives way to StartActivity", main.isFinishing());

        Map<Integer, Marker> vehicles = vehicles(map);
        assertEquals("[101, 102, 103, 104]", vehicles.keySet().toString());
        // Coordinates are compared to four decimal places.
        assertEquals(41.7151, vehicles.get(101).getPosition().latitude, 1e-4);
        assertEquals(44.8271, vehicles.get(101).getPosition().longitude, 1e-4);
        assertTrue(map.icon(vehicles.get(101)) instanceof android.graphics.Bitmap);
        LatLngBounds shown = map.googleMap().getProjection().getVisibleRegion().latLngBounds;
        // Every vehicle must lie inside the visible bounds, showing the camera was fitted to all
        // four.
        for (Marker vehicle : vehicles.values())
            assertTrue("camera fitted to " + vehicle.getSnippet(), shown.contains(vehicle.getPosition()));

        // The objects of Tbilisi are one cluster at this zoom; a tap on it zooms in and splits it.
        float zoom = map.camera().zoom;
        // clickMarker returns whether the tap was consumed.
        assertTrue("the cluster tap is handled", map.clickMarker(untagged(map).get(0)));
        AppStart.waitFor(() -> untagged(map).size() > 1);
        // The zoom must grow by more than two levels, and the zoomed view must still contain that
        // point.
        assertTrue(map.camera().zoom > zoom + 2);
        assertTrue(map.googleMap().getProjection().getVisibleRegion().latLngBounds.contains(new LatLng(41.69232, 44.8386)));
    }

    @Test
    public void withoutAMapTheVehiclesGiveWayToStartActivity() throws Exception {
        MapHost.withholdMaps();
        MainPageTabbed main = MainScreen.loginAsDemo();
        // Without a map, the main screen finishes itself.
        AppStart.waitFor(main::isFinishing);
        Thread.sleep(300); // the vehicles are not drawn on the missing map
        AppStart.waitFor(() -> true);
        Intent next = shadowOf(main).getNextStartedActivity();
        // The screen it gives way to is StartActivity.
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("huawei", false));
        MainScreen.close();
    }
}
