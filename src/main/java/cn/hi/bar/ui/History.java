/*
 * Shows the user's history page in a WebView by posting the stored user id and URL-encoded
 * password as a form body to the url_history address. The body is built once in onCreate, and the
 * refresh button posts the same bytes again. Links open inside the WebView, and Back opens the
 * MENU_EXIT dialog instead of closing the screen.
 */
package cn.hi.bar.ui;

import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import cn.hi.bar.R;
import cn.hi.bar.model.User;

public class History extends BaseActivity {
	private static final String LOG_TAG = "History";
	private Button refreshBtn;
	WebView webView;
	String params;
	private GestureDetector gestureDetector;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history);

		webView = (WebView) findViewById(R.id.webview);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			// Loading the URL here and returning true keeps every followed link inside this
			// WebView rather than handing it to another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.getSettings().setJavaScriptEnabled(true);
				view.loadUrl(url);
				return true;
			}
		});

		String userid = String.valueOf(User.usersid);
		// Posted as a form, so the password stays out of the page's address
		params = "hi8id=" + userid + "&password=" + Uri.encode(User.password);
		webView.postUrl(getString(R.string.url_history), params.getBytes());
		refreshBtn = (Button) findViewById(R.id.history_refresh_btn);
		refreshBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				webView.postUrl(getString(R.string.url_history), params.getBytes());
			}
		});

		ViewOnEventListener.initFooterViewsLisenter(this, ViewOnEventListener.FOOTER_ITEM_HISTORY);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showDialog(MENU_EXIT);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
