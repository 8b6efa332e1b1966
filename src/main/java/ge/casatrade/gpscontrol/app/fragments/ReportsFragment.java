/*
 * Loads a reports page into a WebView. The page address is built from the stored username, the
 * stored token bytes encoded with ConnectUtils.encode, and a language code. The fragment also
 * serves as a navigation-drawer listener, passing selected item ids to the host through
 * ItemSelectedListener. That listener is captured in onAttach and cleared in onDetach. A progress
 * bar tracks page loads, main-frame errors while online trigger a reload, and each view creation
 * logs a report_viewed event.
 */
package ge.casatrade.gpscontrol.app.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Objects;

import app.connection.ConnectUtils;
import ge.casatrade.gpscontrol.R;
import ge.casatrade.gpscontrol.app.helper.AppPrefs;
import ge.casatrade.gpscontrol.app.helper.GpsFormatHelper;

public class ReportsFragment extends Fragment implements NavigationView.OnNavigationItemSelectedListener {

    private ProgressBar progressBar;

    /**
     * The host activity when it implements ItemSelectedListener, otherwise null.
     */
    private ReportsFragment.ItemSelectedListener listener;

    /**
     * Implemented by the host to receive the menu item id picked in the navigation drawer.
     */
    public interface ItemSelectedListener {
        void onItemSelected(int id);
    }

    public static ReportsFragment newInstance() {
        Bundle args = new Bundle();

        ReportsFragment fragment = new ReportsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        // listener is set only when the host implements ItemSelectedListener, and is null after
        // onDetach; this call needs it set. Returning false leaves the item unselected.
        listener.onItemSelected(id);
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof ItemSelectedListener) {
            listener = (ItemSelectedListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.web_view, container, false);
        // requireNonNull throws if the fragment is not attached when the view is created.
        byte[] tokenBytes = AppPrefs.getTokenBytes(Objects.requireNonNull(getActivity()));
        // A missing token only shows a toast. The page still loads below with an empty token
        // parameter.
        if (tokenBytes == null)
            Toast.makeText(getActivity(), "You have no right to Reports", Toast.LENGTH_SHORT).show();
        String token = tokenBytes != null ? ConnectUtils.encode(tokenBytes, tokenBytes.length) : "";

        // The anonymous WebViewClient below captures reportsUrl, so it must stay effectively final.
        String reportsUrl = String.format(
                "https://tracking-portal.example/mgps/index.php?menu=reports&username=%s&token=%s&lang=%s",
                AppPrefs.getUsername(getActivity()), token, GpsFormatHelper.getLanguageCode(AppPrefs.getLanguage(getActivity())));

        // Kept in a field because the client callbacks below toggle it on every page start and
        // finish.
        progressBar = view.findViewById(R.id.webProgress);
        WebView webView = view.findViewById(R.id.webview);

        webView.setClickable(true);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(ProgressBar.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(ProgressBar.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only the page itself is loaded again; errors of its parts (images, scripts) are
                // left to the page. Checks for a detached fragment before testing connectivity, so
                // a late error is ignored rather than throwing.
                if (request.isForMainFrame() && ReportsFragment.this.getActivity() != null && ConnectUtils.isOnline(ReportsFragment.this.getActivity())) {
                    // run again
                    view.loadUrl(reportsUrl);
                }
            }
        });

        // Logged on every view creation, including when no token was found.
        FirebaseAnalytics.getInstance(Objects.requireNonNull(getActivity()))
                .logEvent("report_viewed", new Bundle());
        webView.loadUrl(reportsUrl);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference stops the fragment from holding the activity after detach.
        listener = null;
    }

}
