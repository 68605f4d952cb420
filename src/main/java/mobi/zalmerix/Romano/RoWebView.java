/*
 * Shows the page named by the url intent extra in a JavaScript-enabled WebView, with a progress
 * bar visible until the page finishes loading. Links the user follows are handed to another app
 * instead of loading here. The left header button closes the screen.
 */
package mobi.zalmerix.Romano;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class RoWebView extends RoActivity implements View.OnClickListener {
	private static final String ESTAT_PAGE = "Plus";
	public static final String ESTAT_GROUP = "Page \"Plus\"";
	protected WebView mWebView;
	private skWebViewClient mWebViewClient;
	protected ProgressBar mLoading;
	
	public RoWebView() {
		super(true, ESTAT_GROUP, ESTAT_PAGE);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        mLoading = (ProgressBar)findViewById(R.id.prgWebview);
        mWebView = (WebView)findViewById(R.id.webview);
        
        mWebViewClient = new skWebViewClient();
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.requestFocusFromTouch();
        findViewById(R.id.btnHeaderLeft).setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Loading happens on every resume, not only on create, so returning from the external
		// viewer loads the page again.
		if (getIntent().hasExtra("url")) {
			setWebView(getIntent().getStringExtra("url"));
		}
	}
	
	protected void setWebView(final String url) {
		mLoading.setVisibility(View.VISIBLE);
		mWebView.loadUrl(url);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnHeaderLeft:
			finish();
			break;
		}
	}
	
	private class skWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // open every followed link in an external viewer
        	startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
            // Returning true stops the WebView from loading the link itself, so the current page
            // stays shown.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
        	if (mLoading == null) return;
        	// Shown again by setWebView before each load, hidden here when any page finishes.
        	mLoading.setVisibility(View.INVISIBLE);
        }
    }
}
