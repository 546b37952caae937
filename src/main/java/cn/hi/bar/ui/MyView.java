/*
 * A draggable contact tile placed in a Room at absolute coordinates: it shows the contact's icon
 * when connected and a progress spinner otherwise. It follows the finger while dragged and asks
 * the room to kick the contact out when dropped near either horizontal edge. As a status listener
 * it switches to the icon on connection, and on any other status it hides and disables itself.
 */
package cn.hi.bar.ui;

import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.hi.bar.R;
import cn.hi.bar.api.StatusListener;
import cn.hi.bar.model.ContactStatus;

public class MyView extends LinearLayout implements StatusListener.StatusChangedListener {
    private static final String LOG_TAG = "MyTextView";
    
    /**
     * Starts as connecting whatever status the constructor receives; only statusChanged moves it,
     * to connected or unconnected.
     */
    private int status = ContactStatus.CONNECTING_STATUS;
    private ImageView icon;
    private Room room;

    private TextView text; 
    
    private AbsoluteLayout.LayoutParams layoutParams;
    
    private LayoutInflater inflater;
    
    /**
     * Distance from the view's top-left corner to the touch point, set on ACTION_DOWN and used on
     * every ACTION_MOVE.
     */
    int[] grabOffset = new int[2];
    private View base;
    private int meetingWidth;
    private ProgressBar progress;
    
    private Long id;
    
    public MyView(Room context, ContactStatus contactStatus, int width) {
        super(context);
        this.room = context;
        this.meetingWidth = width;
        
        inflater = LayoutInflater.from(context);
        
        // Inflated without a parent and then added as this layout's only child.
        base = inflater.inflate(R.layout.myview, null);
       
        icon = (ImageView)base.findViewById(R.id.my_icon);
        icon.setBackgroundResource(contactStatus.icon);
        
        progress = (ProgressBar)base.findViewById(R.id.my_progress);
        progress.setBackgroundResource(contactStatus.icon);
        
        text = (TextView)base.findViewById(R.id.my_text);
        text.setText(contactStatus.diplayname);
        text.setGravity(Gravity.CENTER);
        
        if (contactStatus.status == ContactStatus.CONNECTED_STATUS) {
            icon.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
        }  else {
            icon.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
        }
        
        this.addView(base);
        this.id = contactStatus.id;
        this.setGravity(Gravity.CENTER);
        this.setPadding(0, 2, 0, 0);
    }

    /**
     * The x and y only take effect when the parent is an AbsoluteLayout.
     */
    public void setLocation(int x, int y) {
        layoutParams = new AbsoluteLayout.LayoutParams(
                AbsoluteLayout.LayoutParams.WRAP_CONTENT,
                AbsoluteLayout.LayoutParams.WRAP_CONTENT, 
                x, y);
        this.setLayoutParams(layoutParams);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // Example: with left at 100, a touch down at raw x 130 gives an offset of 30; a
                // move to raw x 200 places left at 170 and right at 170 plus the width.
                this.layout(x - grabOffset[0], y - grabOffset[1], x - grabOffset[0] + getWidth(),
                        y - grabOffset[1] + getHeight());
                this.postInvalidate();
                break;
            case MotionEvent.ACTION_DOWN:
                // Raw screen position less the view's place in its parent, so a move keeps the
                // grab point under the finger.
                grabOffset[0] = x - getLeft();
                grabOffset[1] = y - getTop();
                break;
            case MotionEvent.ACTION_UP:
                // Dropped outside the meeting area
                if(x < 23 || x > meetingWidth - 16){
                    room.kickoutContact(this);
                }
                break;
        }
        // Consuming every event keeps the moves and the final up coming to this view.
        return true;
    }
    
    public Long getSid() {
        return id;
    }
    
    public int getStatus() {
        return status;
    }

	@Override
	public void statusChanged(ContactStatus contactStatus) {
		if (contactStatus.status == ContactStatus.CONNECTED_STATUS) {
            icon.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
            status = ContactStatus.CONNECTED_STATUS;
        } else {
            icon.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
            text.setVisibility(View.GONE);
            // INVISIBLE hides the tile but keeps its space in the layout; every status other than
            // connected is recorded as unconnected.
            this.setVisibility(View.INVISIBLE);
            this.setEnabled(false);
            status = ContactStatus.UNCONNECT_STATUS;
            if (ContactStatus.debuging) {
                Log.d(LOG_TAG, "Contact " + contactStatus.diplayname + " phone " + contactStatus.phone
                          + "go away the room");
            }
        }
	}

}
