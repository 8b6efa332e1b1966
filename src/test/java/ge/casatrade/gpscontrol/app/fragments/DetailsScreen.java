package ge.casatrade.gpscontrol.app.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ge.casatrade.gpscontrol.R;
import ge.casatrade.gpscontrol.app.activities.MainPageTabbed;
import ge.casatrade.gpscontrol.app.activities.MainScreen;
import ge.casatrade.gpscontrol.app.events.VehicleState;
import stub.host.AppStart;
import stub.server.TrackingServer;

/**
 * Shared by the car-details tests: logs in (MainScreen), taps a vehicle's row in the list and
 * finds the screens of its details. The stub server must be running.
 */
final class DetailsScreen {

    private DetailsScreen() {
    }

    /** Logs in and waits for the vehicle list. */
    static MainPageTabbed login(String user, String password) throws Exception {
        MainPageTabbed main = MainScreen.loginAs(user, password);
        ListView list = main.findViewById(R.id.listView);
        AppStart.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return main;
    }

    /** The list's vehicle of that name (while the list is shown). */
    static VehicleState vehicle(MainPageTabbed main, String name) {
        ListView list = main.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof VehicleState && name.equals(((VehicleState) list.getAdapter().getItem(i)).getDeviceName()))
                return (VehicleState) list.getAdapter().getItem(i);
        throw new AssertionError("no vehicle " + name);
    }

    /** Taps the row of the vehicle named, as the user chooses a vehicle. */
    static void choose(MainPageTabbed main, String name) {
        ListView list = main.findViewById(R.id.listView);
        int position = 0;
        while (list.getAdapter().getItem(position) != vehicle(main, name))
            position++;
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    /** Chooses the vehicle and waits until its info tab shows the details reply. */
    static void open(MainPageTabbed main, String name) throws Exception {
        choose(main, name);
        AppStart.waitFor(() -> info(main) != null && info(main).getView() != null
                && ((ViewGroup) info(main).getView().findViewById(R.id.quick_info_holder)).getChildCount() > 0);
    }

    static MainPageTabbed open(String user, String password, String name) throws Exception {
        MainPageTabbed main = login(user, password);
        open(main, name);
        return main;
    }

    static CarDetailsFragment details(MainPageTabbed main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof ListAndDetailsFragment)
                return ((ListAndDetailsFragment) f).getDetailsFragment();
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
        if (details == null || !details.isAdded())
            return null;
        for (Fragment f : details.getChildFragmentManager().getFragments())
            if (type.isInstance(f))
                return type.cast(f);
        return null;
    }

    /**
     * Ends a test: closes the main screen, stops the server, then waits until the EventBus's
     * main-thread queue has delivered all it holds (a marker posted from another thread comes
     * last). A reply left in that queue when Robolectric resets the looper would keep the bus
     * from delivering to the main thread in the tests that follow.
     */
    static void finish(TrackingServer server) throws Exception {
        MainScreen.close();
        server.stop();
        Drain drain = new Drain();
        EventBus.getDefault().register(drain);
        try {
            Thread poster = new Thread(() -> EventBus.getDefault().post(drain));
            poster.start();
            poster.join();
            AppStart.waitFor(() -> drain.done);
        } finally {
            EventBus.getDefault().unregister(drain);
        }
    }

    public static final class Drain {
        volatile boolean done;

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onDrain(Drain marker) {
            marker.done = true;
        }
    }

    /** The texts a section of a screen shows, one per line. */
    static String text(View screen, int id) {
        return AppStart.screenText(screen.findViewById(id));
    }
}
