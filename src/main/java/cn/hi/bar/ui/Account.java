/*
 * Shows the account page in an embedded WebView, which the screen loads by posting the current
 * user's id and password to the account address. Both values are read from the static fields on
 * User. Links clicked in the page open in the same WebView. The button switches to MyInfo and
 * closes this screen, and Back opens the inherited exit dialog.
 */
package cn.hi.bar.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import cn.hi.bar.R;
import cn.hi.bar.model.User;

public class Account extends BaseActivity {
	
	private static final String LOG_TAG = "Account";
	
	Button myinfo ;
	WebView webView;

	String params;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account);
		myinfo = (Button)findViewById(R.id.account_myinfo_btn);
		myinfo.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Intent i = new Intent(Account.this,MyInfo.class);				
				Account.this.startActivity(i);
				Account.this.finish();
			}
		});
		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true); // 设置支持javascript脚本
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL in this same view and returning true keeps navigation inside the
				// WebView instead of passing it to another app.
				view.getSettings().setJavaScriptEnabled(true);
				view.loadUrl(url);
				return true;
			}
		});
	    //传递参数
	    String username = String.valueOf(User.usersid);
	    String usermm = User.password;
	    // Posted as a form, so the password stays out of the page's address
	    params = "hi8id=" + username + "&password=" + Uri.encode(usermm);
	    webView.postUrl(getString(R.string.url_account), params.getBytes());
	    
	    //初始化Footer事件
	    ViewOnEventListener.initFooterViewsLisenter(this,ViewOnEventListener.FOOTER_ITEM_MYINFO);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	 showDialog(MENU_EXIT);
	    	 result = true;
	    } else {
	    	result  = super.onKeyDown(keyCode, event);
	    }
	    
	    return result;
	}
}
