/*
 * Checks the address the reports fragment loads in its WebView. The address carries the username,
 * the URL-encoded token and a language code taken from preferences. The tests also check the toast
 * shown when no token is stored and that a failed sub-resource does not reload the page. The first
 * test reaches the fragment through login and the bottom navigation. The second hosts the fragment
 * alone in a bare AppCompatActivity with only a username set.
 */
package ge.casatrade.gpscontrol.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import ge.casatrade.gpscontrol.R;
import ge.casatrade.gpscontrol.app.activities.MainPageTabbed;
import ge.casatrade.gpscontrol.app.activities.MainScreen;
import ge.casatrade.gpscontrol.app.helper.AppPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;

import stub.host.AppStart;
import stub.server.TrackingServer;

/** Reports: the reports tab shows the reports page for the logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    private TrackingServer server;

    @Before
    public void setUp() throws Exception {
        server = AppStart.startServer();
    }

    @After
    public void tearDown() {
        MainScreen.close();
        server.stop();
    }

    @Test
    public void reportsTabLoadsPageWithUserEncodedTokenAndLanguage() throws Exception {
        // Language index 2 shows up as lang=ru; the second test sets no language and gets lang=en.
        AppPrefs.setLanguage(RuntimeEnvironment.getApplication(), 2);
        MainPageTabbed main = MainScreen.loginAs("reports", "reports123");
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_reports);
        AppStart.waitFor(() -> true);

        ReportsFragment reports = null;
        for (androidx.fragment.app.Fragment fragment : main.getSupportFragmentManager().getFragments())
            if (fragment instanceof ReportsFragment)
                reports = (ReportsFragment) fragment;
        // Throws a NullPointerException if no ReportsFragment was attached by the tab switch.
        WebView web = reports.requireView().findViewById(R.id.webview);
        // The token is percent-encoded, for example '&' becomes %26 and '/' becomes %2F, so its
        // characters cannot split the query string.
        assertEquals("https://tracking-portal.example/mgps/index.php?menu=reports&username=reports"
                + "&token=TK%2BRPT%2F2%26x%3D9&lang=ru", shadowOf(web).getLastLoadedUrl());

        // On a report, a part that fails to load (an image, a script) does not load the reports
        // page again.
        String report = "https://tracking-portal.example/mgps/index.php?menu=reports&report=trips";
        web.loadUrl(report);
        // A proxy WebResourceRequest that returns false for isForMainFrame and null for every
        // other method, as a failed image or script request would look.
        WebResourceRequest part = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (request, method, args) -> method.getName().equals("isForMainFrame") ? false : null);
        // The error argument is null; only the request's frame matters to this check.
        shadowOf(web).getWebViewClient().onReceivedError(web, part, null);
        // The last loaded address is still the report, so the error caused no reload.
        assertEquals(report, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void withoutTokenSaysSoAndStillLoads() {
        // A username is stored but no token.
        AppPrefs.setUsername(RuntimeEnvironment.getApplication(), "demo");
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow attaches the fragment at once, so the toast and the page load happen before
        // the assertions.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, ReportsFragment.newInstance()).commitNow();

        assertEquals("You have no right to Reports", ShadowToast.getTextOfLatestToast());
        WebView web = host.findViewById(R.id.webview);
        // With no token stored, the query carries an empty token= value and the page still loads.
        assertEquals("https://tracking-portal.example/mgps/index.php?menu=reports&username=demo&token=&lang=en",
                shadowOf(web).getLastLoadedUrl());
    }
}
