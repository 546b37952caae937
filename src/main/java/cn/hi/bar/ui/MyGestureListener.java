/*
 * Turns horizontal flings into navigation for the activity it was built with; of the gesture
 * callbacks only onFling acts, and the rest return false or do nothing. A left fling opens Room
 * and finishes the activity when a list was given. A right fling either clicks the call action of
 * the row under the gesture or, with no list, opens Contacts and finishes.
 */
package cn.hi.bar.ui;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import cn.hi.bar.model.ContactStatus;
import cn.hi.bar.model.RowItem;

public class MyGestureListener implements GestureDetector.OnGestureListener {

    private static final String LOG_TAG = "MyGestureListener";

    private Activity activity = null;
    private ListView listView = null;
    /**
     * A fling counts only when it covers more than 80 pixels horizontally and its horizontal speed
     * is above 150 pixels per second; vertical movement is not checked.
     */
    private static final int SWIPE_MIN_DISTANCE = 80;
    private static final int SWIPE_THRESHOLD_VELOCITY = 150;

    public MyGestureListener(Activity activity, ListView listView) {
        this.activity = activity;
        this.listView = listView;
    }

    public boolean onDown(MotionEvent e) {
        return false;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (ContactStatus.debuging) {
            Log.d(LOG_TAG, "enter onFling()");
        }
        boolean isScrolled = false;
        // Example: start x 300 and end x 200 give 100, which is over 80, and a velocityX of -500
        // has magnitude 500, which is over 150, so this is a left fling.
        if ((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
            if (ContactStatus.debuging) {
                Log.d(LOG_TAG, "Fling to left");
            }
            if (listView != null) {
                Intent i = new Intent(activity, Room.class);
                activity.startActivity(i);
                if (ContactStatus.debuging) {
                    Log.i(LOG_TAG, "Go to Room");
                }
                activity.finish();
            }
            // Reported as handled even when no list was given and nothing happened.
            isScrolled = true;
        } else if ((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE
                && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
            if (ContactStatus.debuging) {
                Log.d(LOG_TAG, "Fling to right");
            }
            if (listView != null) {
                int position = listView.pointToPosition((int) e1.getX(), (int) e2.getY());
                if (position != -1) {
                    // getChildAt counts only visible children, so the adapter position is shifted
                    // by the first visible one: position 12 with 10 first visible is child 2.
                    View view = listView.getChildAt(position - listView.getFirstVisiblePosition());
                    if (view != null) {
                        RowItem rowitem = (RowItem) view.getTag();
                        if (rowitem != null) {
                            rowitem.getActionCall().performClick();
                        }
                    }
                }
            } else {
                Intent i = new Intent(activity, Contacts.class);
                activity.startActivity(i);
                if (ContactStatus.debuging) {
                    Log.i(LOG_TAG, "Go to Contacts");
                }
                activity.finish();
            }
            isScrolled = true;
        }
        return isScrolled;
    }

    public void onLongPress(MotionEvent e) {

    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    public void onShowPress(MotionEvent e) {

    }

    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

}
