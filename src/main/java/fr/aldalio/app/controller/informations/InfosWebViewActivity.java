/*
 * Shows one web page inside the app, taking its address and screen title from the launch extras
 * that InformationsActivity.showWebView sets. The web view stays hidden behind a progress bar
 * until InfosWebClient reports that the page has finished loading.
 */
package fr.aldalio.app.controller.informations;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import fr.aldalio.app.R;
import fr.aldalio.app.helper.BasicAppCompatActivityNotOnTopHierarchyActivity;

public class InfosWebViewActivity extends BasicAppCompatActivityNotOnTopHierarchyActivity {

	private ProgressBar pb;

    @SuppressLint("NewApi")
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_infos_web_view);

        InfosWebViewActivity.this.onCreateBackButton();

		WebView wv = findViewById(R.id.infos_web_view);
        pb = findViewById(R.id.pb_infos_webview);
		wv.setVisibility(View.GONE);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebViewClient(new InfosWebClient());
		// getExtras() assumes the activity was started with extras, and both keys must match the
		// ones showWebView writes.
		setTitle(getIntent().getExtras().getString("urlWebViewKeyTitle"));
		wv.loadUrl(getIntent().getExtras().getString("urlWebViewKeyURL"));
	}

	private class InfosWebClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// onPageFinished can fire more than once; repeating these visibility changes has no
			// further effect.
			view.setVisibility(View.VISIBLE);
			pb.setVisibility(View.GONE);
		}
	}
}
