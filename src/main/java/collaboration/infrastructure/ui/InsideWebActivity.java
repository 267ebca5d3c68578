/*
 * Shows a web page in a WebView under the app's title bar, configured from intent extras. The
 * title bar logo closes the activity, and the optional bottom bar steps back and forward through
 * the page history. The system back key walks that history before leaving.
 */
package collaboration.infrastructure.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import collaboration.infrastructure.ui.andbase.AbTitleBar;

/**
 * An in-app web page: "Url", with "Title" in the title bar (else the page's own title). Optional:
 * "IconRes" (back button), "BackgroundRes" (title bar), "MainColorResId" (bottom bar) and
 * "WithNavigationBottomBar" (back and forward buttons).
 */
public class InsideWebActivity extends BaseActivity {
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.activity_inside_web);
		Intent intent = getIntent();
		// Kept final so the page-finished callback can check it: when it is null or empty, the
		// page's own title replaces the blank bar text after a load.
		final String title = intent.getStringExtra("Title");
		final AbTitleBar titleBar = getTitleBar();
		titleBar.setTitleText(title == null ? "" : title);
		// Missing IconRes or BackgroundRes extras fall back to the default back arrow and title
		// bar drawables.
		titleBar.setLogo(intent.getIntExtra("IconRes", R.drawable.btn_talk_back_arrow_nomal));
		titleBar.setLogoLine(R.drawable.actionbar_line);
		titleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(intent.getIntExtra("BackgroundRes", R.drawable.actionbar_iface_bg)));
		titleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		webView = (WebView) findViewById(R.id.web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(view.getTitle()))
					titleBar.setTitleText(view.getTitle());
			}
		});

		View bottomBar = findViewById(R.id.web_navigation_bar);
		bottomBar.setVisibility(intent.getBooleanExtra("WithNavigationBottomBar", false) ? View.VISIBLE : View.GONE);
		// The color is applied only when the extra is present, because the default of 0 is not a
		// color resource and getColor would throw.
		if (intent.hasExtra("MainColorResId"))
			bottomBar.setBackgroundColor(getResources().getColor(intent.getIntExtra("MainColorResId", 0)));
		findViewById(R.id.web_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (webView.canGoBack())
					webView.goBack();
			}
		});
		findViewById(R.id.web_forward).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (webView.canGoForward())
					webView.goForward();
			}
		});

		// A missing or empty Url loads nothing and leaves the page blank.
		String url = intent.getStringExtra("Url");
		if (!TextUtils.isEmpty(url))
			webView.loadUrl(url);
	}

	@Override
	public void onBackPressed() {
		// Back steps through the page history first and only closes the activity once there is
		// nothing to go back to.
		if (webView.canGoBack())
			webView.goBack();
		else
			super.onBackPressed();
	}
}
