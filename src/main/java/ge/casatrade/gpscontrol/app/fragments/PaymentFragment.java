/*
 * Shows a billing web page in a WebView, with the token from newInstance appended as a query
 * parameter. A progress bar is shown while each page loads and hidden when it finishes. When a
 * load error arrives and the device is online, the same address is loaded again. Each view
 * creation logs a payment_viewed analytics event.
 */
package ge.casatrade.gpscontrol.app.fragments;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Objects;

import app.connection.ConnectUtils;
import ge.casatrade.gpscontrol.R;

public class PaymentFragment extends Fragment {

    /**
     * Static, so every instance reads the token from the latest newInstance call. It is not in the
     * arguments bundle, so it is held only while the process lives.
     */
    private static String token;

    private ProgressBar progressBar;

    public static PaymentFragment newInstance(String token) {
        PaymentFragment.token = token;
        Bundle args = new Bundle();

        PaymentFragment fragment = new PaymentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_webview, container, false);
        progressBar = view.findViewById(R.id.payment_progress_bar);
        WebView webView = view.findViewById(R.id.payment_view);

        webView.setClickable(true);

        if (getActivity() == null) {
            Log.e("BILLING", "ACTIVITY IS NULL");
        } else {
            // Logs only whether a token is present, not its value.
            Log.e("TOKEN", "TOKEN " + (PaymentFragment.token != null ? "received" : "missing"));
        }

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
                // This overload fires for subresource errors as well as the main page, and each
                // call made while online reloads the whole page. requireNonNull throws if the
                // fragment has no activity when the error arrives.
                if (ConnectUtils.isOnline(Objects.requireNonNull(getActivity()))) {
                    // run again
                    view.loadUrl("https://tracking-portal.example/gps/billing/?token=" + PaymentFragment.token);
                }
            }
        });

        FirebaseAnalytics.getInstance(Objects.requireNonNull(getActivity()))
                .logEvent("payment_viewed", new Bundle());
        // String concatenation turns a null token into the text "null" in the query.
        webView.loadUrl("https://tracking-portal.example/gps/billing/?token=" + PaymentFragment.token);
        return view;
    }

}
