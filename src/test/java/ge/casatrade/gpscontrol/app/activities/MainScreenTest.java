package ge.casatrade.gpscontrol.app.activities;

import static org.junit.Assert.*;

import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ge.casatrade.gpscontrol.R;
import stub.host.AppStart;
import stub.server.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private TrackingServer server;

    @Before
    public void start() throws Exception {
        server = AppStart.startServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void explore() throws Exception {
        MainPageTabbed main = MainScreen.loginAsDemo();
        ListView list = main.findViewById(R.id.listView);
        AppStart.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        System.out.println("=== " + AppStart.screenText(main.getWindow().getDecorView()));
    }
}
