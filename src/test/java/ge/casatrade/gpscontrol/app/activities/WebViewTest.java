/*
 * Opens the billing entry from the profile tab's drawer after a demo login, then checks
 * WebViewActivity's title, the URL it loads with the stored token, how its WebViewClient handles
 * load errors, and how it handles back. A second test clears the preferences first and expects a
 * refusal toast and no page. Each test starts the server; tearDown closes MainScreen before
 * stopping it. openBilling takes the intent MainPageTabbed started and builds the activity from
 * it. request makes a WebResourceRequest whose methods all answer one boolean.
 */
package ge.casatrade.gpscontrol.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import ge.casatrade.gpscontrol.R;
import ge.casatrade.gpscontrol.app.helper.AppPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;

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
        MainScreen.close();
        server.stop();
    }

    /** The drawer (profile tab) entry "billing", as a user taps it. */
    private static WebViewActivity openBilling(MainPageTabbed main) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_profile);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_billing, 0);
        // The drawer entry starts an activity. Its intent is captured so the test builds
        // WebViewActivity itself.
        Intent billing = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), billing.getComponent().getClassName());
        return Robolectric.buildActivity(WebViewActivity.class, billing).setup().get();
    }

    /** A request for the page itself or for a part of it (all the app reads of it). */
    private static WebResourceRequest request(boolean page) {
        // Every call on the proxy returns page, so isForMainFrame() reports whether the failed
        // request was the page itself. Only methods returning boolean may be called on it.
        return (WebResourceRequest) Proxy.newProxyInstance(WebViewTest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> page);
    }

    @Test
    public void drawerOpensBillingPageWithTokenAndBackStepsThroughHistory() throws Exception {
        WebViewActivity billing = openBilling(MainScreen.loginAsDemo());

        assertEquals(billing.getString(R.string.billing), billing.getSupportActionBar().getTitle());
        ShadowWebView web = shadowOf((WebView) billing.findViewById(R.id.webview));
        // The expected URL is the billing page with the demo login's stored token as its query
        // parameter.
        String page = "https://tracker.example/gps/billing/?token=TK-DEMO-5f2a9c81e4b7";
        assertEquals(page, web.getLastLoadedUrl());

        // A failed part of the page leaves it as it is; the failed page is loaded once more, and
        // when it fails again it is left as it is too.
        WebView view = billing.findViewById(R.id.webview);
        // Each pair is {main frame, reload expected}. A failed part gives no reload. The first
        // page failure reloads the page. A second page failure straight after it is left as it is.
        for (boolean[] error : new boolean[][] {{false, false}, {true, true}, {true, false}}) {
            // Loading about:blank before each error makes a reload show as the last URL turning
            // back into the page.
            view.loadUrl("about:blank");
            // The error argument is null because the client is expected to read only the request.
            web.getWebViewClient().onReceivedError(view, request(error[0]), null);
            assertEquals(error[1] ? page : "about:blank", web.getLastLoadedUrl());
        }
        assertFalse(billing.isFinishing());

        // With history, back calls goBack and the activity stays open. Without history, back
        // finishes it and goBack is not called again, so the count stays at 1.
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
        // Clearing the preferences after login removes the stored token before the billing entry
        // is tapped.
        AppPrefs.resetPreferences(main);
        WebViewActivity billing = openBilling(main);

        assertEquals("You have no right to billing", ShadowToast.getTextOfLatestToast());
        assertTrue(billing.isFinishing());
        // No URL was ever loaded into the WebView, so the shadow reports null.
        assertNull(shadowOf((WebView) billing.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
