/*
 * Shows two rows that open Account and About, each closing this screen after starting the next,
 * sets up the shared footer for the my-info item, and feeds touches to a MyGestureListener.
 */
package cn.hi.bar.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import cn.hi.bar.R;

public class MyInfo extends BaseActivity {

    private static final String LOG_TAG = "MyInfo";
    private GestureDetector gestureDetector;
    
    LinearLayout accountlayout;
    LinearLayout aboutlayout;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myinfo);
        
        accountlayout = (LinearLayout) findViewById(R.id.account_layout);
        accountlayout.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                Intent i = new Intent(MyInfo.this, Account.class);
                startActivity(i);
                MyInfo.this.finish();
            }
        });
        
        aboutlayout = (LinearLayout) findViewById(R.id.about_layout);
        aboutlayout.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                Intent i = new Intent(MyInfo.this, About.class);
                startActivity(i);
                MyInfo.this.finish();
            }
        });
        
        ViewOnEventListener.initFooterViewsLisenter(MyInfo.this, ViewOnEventListener.FOOTER_ITEM_MYINFO);
        // With a null list, a right fling opens Contacts and a left fling does nothing.
        gestureDetector = new GestureDetector(new MyGestureListener(MyInfo.this, null));
    }

    /**
     * Touches that no child view takes reach the activity here and are passed to the detector,
     * whose result is returned.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean f = false;
    	// Back opens the exit dialog instead of closing the screen.
    	if(keyCode == KeyEvent.KEYCODE_BACK){
    		  f = true;
    		  showDialog(MENU_EXIT);   		
    	 }else{
    	f = super.onKeyDown(keyCode, event);
    	  }  
    	 return f;
        }
}
