package fr.aldalio.app.view;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import fr.aldalio.app.R;
import fr.aldalio.app.helper.BasicAppCompatActivityNotOnTopHierarchyActivity;

/**
 * In-app page for the URL passed in "site_url" (the guarantee "en savoir plus" link of the
 * basket). The title becomes the page's own title once it has loaded.
 */
public class WebViewActivity extends BasicAppCompatActivityNotOnTopHierarchyActivity {

    private ProgressBar pb;

    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        setTitle("");
        onCreateBackButton();

        pb = (ProgressBar) findViewById(R.id.pb_web_view);
        WebView wv = (WebView) findViewById(R.id.wv_web_view);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pb.setVisibility(View.GONE);
                if (view.getTitle() != null) {
                    setTitle(view.getTitle());
                }
            }
        });

        wv.loadUrl(getIntent().getStringExtra("site_url"));
    }
}
