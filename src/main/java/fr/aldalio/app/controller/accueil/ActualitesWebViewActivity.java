/*
 * Shows a news page full screen. The title and URL come from the intent extras "ActusTitreKey" and
 * "ActusUrlKey". The WebView stays hidden while the page loads, and the page-finished callback
 * swaps it in for the progress bar.
 */
package fr.aldalio.app.controller.accueil;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import fr.aldalio.app.R;
import fr.aldalio.app.helper.BasicAppCompatActivityNotOnTopHierarchyActivity;

public class ActualitesWebViewActivity extends BasicAppCompatActivityNotOnTopHierarchyActivity {

    private ProgressBar pb;

    /**
     * Reads the activity's pb field, which onCreate assigns before loadUrl, so it is set by the
     * time any page finishes.
     */
    private class ActusWebClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view,url);
            view.setVisibility(View.VISIBLE);
            pb.setVisibility(View.GONE);
        }

    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_actualites_web_view);
        String title = getIntent().getExtras().getString("ActusTitreKey");
        String url = getIntent().getExtras().getString("ActusUrlKey");
        setTitle(title);
        onCreateBackButton();
        WebView wv = (WebView) findViewById(R.id.wv_actus_webview);
        pb = (ProgressBar) findViewById(R.id.pb_actus_webview);

        // Kept hidden so a half-drawn page never shows; ActusWebClient makes it visible once
        // loading ends.
        wv.setVisibility(View.GONE);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setWebViewClient(new ActusWebClient());

        wv.loadUrl(url);

    }

}
