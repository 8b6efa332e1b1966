/*
 * Opens the page named by the "url" extra in a JavaScript-enabled WebView, titled from the "title"
 * string-resource extra. It closes at once when AppPrefs holds no token bytes. A progress bar
 * shows while a page loads. Back, and the toolbar's up button, step back through web history
 * before leaving the activity.
 */
package ge.casatrade.gpscontrol.app.activities;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.connection.ConnectUtils;
import ge.casatrade.gpscontrol.R;
import ge.casatrade.gpscontrol.app.helper.AppPrefs;

public class WebViewActivity extends AppCompatActivity {
    WebView webView;
    /**
     * This guards the single retry in onReceivedError: once set, it stays true for the life of
     * this activity instance.
     */
    boolean reloaded;

    @Override
    public void onBackPressed() {
        if(webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    ProgressBar progressBar;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // When no "title" extra is given, the toolbar falls back to R.string.empty.
        final int title = getIntent().getIntExtra("title", R.string.empty);
        final String url = getIntent().getStringExtra("url");
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(title);
        }

        //check if user logged on
        if(AppPrefs.getTokenBytes(this) == null){
            Toast.makeText(this, "You have no right to billing", Toast.LENGTH_SHORT).show();
            finish();
            // finish() does not end onCreate, so the return is needed to skip the WebView setup
            // and the page load.
            return;
        }

        progressBar = findViewById(R.id.webProgress);
        webView = findViewById(R.id.webview);
        webView.setClickable(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // A failed page is loaded once more with the same url while the network is up; a
                // failed part of the page, or a page that fails again, is left as it is. Without
                // network the activity closes.
                if(ConnectUtils.isNetworkAvailable(WebViewActivity.this) && url != null){
                    if(request.isForMainFrame() && !reloaded) {
                        reloaded = true;
                        view.loadUrl(url);
                    }
                } else {
                    // This branch also runs when url is null, even if the network is up.
                    finish();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The bar is hidden once a load finishes, a failed load included, and shown again
                // at the next page start.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        // A missing url loads nothing, and the progress bar keeps its state from the layout.
        if(url != null)
            webView.loadUrl(url);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            // The up button goes through onBackPressed, so it steps back in web history first. The
            // item is still passed on to super afterwards.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
