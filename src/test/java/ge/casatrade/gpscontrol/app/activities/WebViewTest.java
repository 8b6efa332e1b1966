package ge.casatrade.gpscontrol.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import ge.casatrade.gpscontrol.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stub.host.AppStart;
import stub.server.TrackingServer;

/** Billing: the drawer's entry opens WebViewActivity on the billing page with the stored token. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

    private TrackingServer server;

    @Before
    public void setUp() throws Exception {
        server = AppStart.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static WebViewActivity openBilling(MainPageTabbed main) {
        main.onMenuItemSelected(R.id.nav_billing);
        Intent billing = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), billing.getComponent().getClassName());
        return Robolectric.buildActivity(WebViewActivity.class, billing).setup().get();
    }

    @Test
    public void drawerOpensBillingPageWithTokenAndBackStepsThroughHistory() throws Exception {
        WebViewActivity billing = openBilling(MainScreen.loginAsDemo());

        assertEquals(billing.getString(R.string.billing), billing.getSupportActionBar().getTitle());
        ShadowWebView web = shadowOf((WebView) billing.findViewById(R.id.webview));
        assertEquals("https://tracker.example/gps/billing/?token=TK-DEMO-5f2a9c81e4b7", web.getLastLoadedUrl());

        web.setCanGoBack(true);
        billing.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(billing.isFinishing());
        web.setCanGoBack(false);
        billing.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(billing.isFinishing());
    }

    @Test
    public void withoutStoredTokenSaysNoRightAndCloses() throws Exception {
        MainPageTabbed main = MainScreen.loginAsDemo();
        ge.casatrade.gpscontrol.app.helper.AppPrefs.resetPreferences(main);
        WebViewActivity billing = openBilling(main);

        assertEquals("You have no right to billing", ShadowToast.getTextOfLatestToast());
        assertTrue(billing.isFinishing());
        assertNull(shadowOf((WebView) billing.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
