/*
 * Test helpers that choose a vehicle in MainPageTabbed's ListView and find the fragments that show
 * its details. choose and vehicle find a row by vehicle name through row, which builds each row
 * view and compares the VehicleState tagged on it. open chooses a vehicle, then waits in shown
 * until the info tab's quick info is filled. details, info and history walk from
 * ListAndDetailsFragment to CarDetailsFragment and then to its child fragments, giving null at any
 * missing level.
 */
package ge.casatrade.gpscontrol.app.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;

import ge.casatrade.gpscontrol.R;
import ge.casatrade.gpscontrol.app.activities.MainPageTabbed;
import ge.casatrade.gpscontrol.app.activities.MainScreen;
import ge.casatrade.gpscontrol.app.events.VehicleState;
import stub.host.AppStart;
import stub.server.TrackingServer;

/** Shared by the car-details tests: chooses a vehicle in the list and finds its details' screens. */
final class DetailsScreen {

    /**
     * Only static helpers; no instances.
     */
    private DetailsScreen() {
    }

    /** Taps the row of the vehicle named, as the user chooses a vehicle. */
    static void choose(MainPageTabbed main, String name) throws Exception {
        ListView list = main.findViewById(R.id.listView);
        int position = row(list, name);
        // The click uses a freshly built row view and passes the position as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The vehicle named, as the list holds it. */
    static VehicleState vehicle(MainPageTabbed main, String name) throws Exception {
        ListView list = main.findViewById(R.id.listView);
        // getItemAtPosition returns the adapter's item, the VehicleState shown in that row.
        return (VehicleState) list.getItemAtPosition(row(list, name));
    }

    /** The row of the vehicle, once the list shows it (the app refills the list from another thread). */
    private static int row(ListView list, String name) throws Exception {
        // A one-element array lets the lambda hand the found index back out.
        int[] row = {-1};
        AppStart.waitFor(() -> {
            try {
                for (int i = 0; i < list.getCount(); i++) {
                    // getView builds a new view for every position, so rows off screen are found
                    // too. The tag under key_selected_car carries the row's VehicleState.
                    Object car = list.getAdapter().getView(i, null, list).getTag(R.string.key_selected_car);
                    if (car instanceof VehicleState && name.equals(((VehicleState) car).getDeviceName()))
                        return (row[0] = i) >= 0;
                }
            } catch (RuntimeException refilling) {
            }
            return false;
        });
        return row[0];
    }

    /** Chooses the vehicle and waits until its info tab shows the details reply. */
    static void open(MainPageTabbed main, String name) throws Exception {
        choose(main, name);
        shown(main);
    }

    /** Waits until the info tab shows a details reply. */
    static void shown(MainPageTabbed main) throws Exception {
        // The quick info holder has no children before a reply is shown, so a positive child count
        // marks that the details have arrived.
        AppStart.waitFor(() -> info(main) != null && info(main).getView() != null
                && ((ViewGroup) info(main).getView().findViewById(R.id.quick_info_holder)).getChildCount() > 0);
    }

    static MainPageTabbed open(String user, String password, String name) throws Exception {
        // This overload logs in first and returns the main screen for further checks.
        MainPageTabbed main = MainScreen.loginAs(user, password);
        open(main, name);
        return main;
    }

    static CarDetailsFragment details(MainPageTabbed main) {
        ListAndDetailsFragment holder = holder(main);
        // Null when the main screen shows no list-and-details page.
        return holder == null ? null : holder.getDetailsFragment();
    }

    /** The list and details page the main screen shows. */
    static ListAndDetailsFragment holder(MainPageTabbed main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof ListAndDetailsFragment)
                return (ListAndDetailsFragment) f;
        return null;
    }

    static CarInfoFragment info(MainPageTabbed main) {
        return child(main, CarInfoFragment.class);
    }

    static DeviceHistoryFragment history(MainPageTabbed main) {
        return child(main, DeviceHistoryFragment.class);
    }

    private static <T extends Fragment> T child(MainPageTabbed main, Class<T> type) {
        CarDetailsFragment details = details(main);
        // getChildFragmentManager throws on a fragment that is not attached, so a detached details
        // fragment gives null instead.
        if (details == null || !details.isAdded())
            return null;
        for (Fragment f : details.getChildFragmentManager().getFragments())
            if (type.isInstance(f))
                return type.cast(f);
        return null;
    }

    /** Ends a test: closes the main screen and stops the server (HostApplication gives the next
     * test a fresh event bus). */
    static void finish(TrackingServer server) {
        MainScreen.close();
        server.stop();
    }

    static boolean near(LatLng a, LatLng b) {
        // Coordinates count as the same within 1e-4 degrees on each axis, about 11 m of latitude.
        // For example, 41.6512 and 41.65125 match.
        return Math.abs(a.latitude - b.latitude) < 1e-4 && Math.abs(a.longitude - b.longitude) < 1e-4;
    }

    /** The texts a section of a screen shows, one per line. */
    static String text(View screen, int id) {
        return AppStart.screenText(screen.findViewById(id));
    }
}
