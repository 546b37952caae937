/*
 * Shows a screen of three buttons. One opens the MyInfo screen and closes this one. The other two
 * open the feedback and help addresses, taken from string resources, in whatever app handles
 * ACTION_VIEW. Back opens the exit confirmation dialog inherited from BaseActivity.
 */
package cn.hi.bar.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import cn.hi.bar.R;

public class About extends BaseActivity {
	
	private static final String LOG_TAG = "About";
	
	Button myinfo ;
	Button feedback ;
	Button help;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		myinfo = (Button)findViewById(R.id.about_myinfo_btn);
		myinfo.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Intent i = new Intent(About.this,MyInfo.class);				
				About.this.startActivity(i);
				// Finishing here keeps this screen off the back stack, so Back from MyInfo does
				// not return to it.
				About.this.finish();
			}
		});
		feedback = (Button)findViewById(R.id.feedback_btn);
		feedback.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_feedback)));
				About.this.startActivity(myIntent);
			}
		});
		help = (Button)findViewById(R.id.help_btn);
		help.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_help)));
				About.this.startActivity(myIntent);
			}
		});
	    //初始化Footer事件
	    ViewOnEventListener.initFooterViewsLisenter(this,ViewOnEventListener.FOOTER_ITEM_MYINFO);
	}
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
	    // Returning true consumes Back, so the screen does not close by default and the exit
	    // dialog appears instead. Other keys fall through to BaseActivity, which also catches the
	    // call and end-call keys.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	 showDialog(MENU_EXIT);
	    	 result = true;
	    } else {
	    	result  = super.onKeyDown(keyCode, event);
	    }
	    
	    return result;
	}
}
