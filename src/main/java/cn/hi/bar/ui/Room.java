/*
 * Shows the contacts in a meeting as views placed in a grid on an absolute layout.
 * getContactsInMeeting fetches statuses from statusListener on a worker thread. initMeetingView
 * then builds one MyView per status through handler, positions it with a fresh CalculateLocation
 * and records it in listeners. Later status callbacks are routed to those views, and each rebuild
 * from a button or a call result clears the layout first.
 */
package cn.hi.bar.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;

import cn.hi.bar.R;
import cn.hi.bar.api.StatusListener;
import cn.hi.bar.model.ContactStatus;

import java.util.ArrayList;
import java.util.HashMap;

public class Room extends BaseActivity implements StatusListener.StatusChangedListener {
	private static final String LOG_TAG = "Room";

	private GestureDetector gestureDetector;

	private ProgressDialog progressDialog = null;
	private Button arrangeBtn;
	private Button quickcallBtn;
	private ArrayList<ContactStatus> status;
	private ContactStatus cs;
	private AbsoluteLayout meetinglayout;
	/**
	 * Contact views currently shown, keyed by each view's getSid(); kickoutContact removes
	 * entries, and statusChanged looks views up here by the incoming status id.
	 */
	private HashMap<Long, MyView> listeners = new HashMap<Long, MyView>();

	private CalculateLocation calculateLocation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.room);
		statusListener.setStatusChangedListener(this);

		meetinglayout = (AbsoluteLayout) findViewById(R.id.room_meeting);
		getContactsInMeeting();

		arrangeBtn = (Button) findViewById(R.id.room_arrange_btn);
		arrangeBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Clearing first is needed because getContactsInMeeting only adds views; its new
				// CalculateLocation restarts placement at the top-left.
				meetinglayout.removeAllViews();
				getContactsInMeeting();
			}
		});

		quickcallBtn = (Button) findViewById(R.id.room_quickcall_btn);
		quickcallBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent i = new Intent(Room.this, QuickCall.class);
				if (ContactStatus.debuging) {
					Log.i(LOG_TAG, "Room activity go to QuickCall");
				}
				startActivityForResult(i, 1);
			}
		});

		ViewOnEventListener.initFooterViewsLisenter(this, ViewOnEventListener.FOOTER_ITEM_ROOM);

		gestureDetector = new GestureDetector(new MyGestureListener());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (ContactStatus.debuging) {
			Log.d(LOG_TAG, "resultCode = " + 0);
		}
		// A non-zero result means QuickCall returned a number in the phoneNum extra; it is wrapped
		// in a ContactStatus with fixed ids and the first header icon, called, and the grid is
		// rebuilt so the new participant appears.
		if (resultCode != 0) {
			String number = data.getExtras().getString("phoneNum");
			cs = new ContactStatus();
			cs.id = 99999L;
			cs.groupId = 9999L;
			cs.phone = number;
			cs.diplayname = number;
			cs.icon = R.drawable.header_01;
			StatusListener.getInstance().call(cs);
			meetinglayout.removeAllViews();
			getContactsInMeeting();
		}

	}

	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return false;
		}
	}

	/**
	 * Back is consumed and opens the exit dialog instead of leaving the activity; other keys fall through
	 * to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			showDialog(MENU_EXIT);
			res = true;
			break;
		default:
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}

	private void getContactsInMeeting() {

		// The indeterminate dialog stays up while the worker fetches; it is dismissed after the
		// try block, so it closes on success, on an empty or null list (which adds no views) and
		// on an exception alike.
		progressDialog = ProgressDialog.show(this, getString(R.string.wait),
				getString(R.string.contact_progress_message), true);

		new Thread() {

			public void run() {
				try {
					status = statusListener.getAllContactStatus();
					if (status != null && status.size() > 0) {
						initMeetingView();
					}
				} catch (Exception e) {
					if (ContactStatus.debuging) {
						Log.e(LOG_TAG, "init Meeting Error", e);
					}
				}
				progressDialog.dismiss();
			}
		}.start();
	}

	private void initMeetingView() {
		// View creation is posted through handler instead of running on the fetching thread; it
		// reads status, which the worker assigned before posting.
		handler.post(new Runnable() {
			public void run() {
				try {
					DisplayMetrics dm = new DisplayMetrics();getWindowManager().getDefaultDisplay().getMetrics(dm);
					int width = dm.widthPixels;
					int height = dm.heightPixels - 80 - 60;// 内容区域的范围去除header=80和footer=60
					if (ContactStatus.debuging) {
						Log.d(LOG_TAG, "DisplayMetrics.width = " + width
								+ ", DisplayMetrics.height = " + height);
					}
					// Each cell is a quarter of the width and a sixth of the content height, e.g.
					// width 480 gives 120-pixel cells and four columns.
					calculateLocation = new CalculateLocation(width,
							height,
							status.size(), width / 4, height / 6);
					int[] xy;
					for (int i = 0; i < status.size(); i++) {
						MyView textView = new MyView(Room.this, status.get(i),width);
						xy = calculateLocation.nextXYPosition();
						textView.setLocation(xy[0], xy[1]);
						registerListener(textView);
						meetinglayout.addView(textView);
					}
				} catch (Exception e) {
					if (ContactStatus.debuging) {
						Log.e(LOG_TAG, "init Meeting Error", e);
					}
				}
			}
		});
	}

	/**
	 * Hands out top-left positions row by row; cur_index counts from 1, so the n-th call returns
	 * the n-th item's position and a new layout pass needs a new instance.
	 */
	class CalculateLocation {

		int itemCount;
		int totalWidth;
		int totalHeight;
		int itemWidth;
		int itemHeight;

		int columnCount;
		int rowCount;

		int cur_x = 10;
		int cur_y = 2;
		int cur_index = 1;

		CalculateLocation(int totalWidth, int totalHeight, int itemCount,
				int itemWidth, int itemHeight) {
			this.totalWidth = totalWidth;
			this.totalHeight = totalHeight;
			this.itemWidth = itemWidth;
			this.itemHeight = itemHeight;
			this.itemCount = itemCount;

			if (ContactStatus.debuging) {
				Log.d(LOG_TAG, "totalWidth = " + totalWidth + ", itemWidth = "
						+ itemWidth + ", itemHeight = " + itemHeight
						+ ", itemCount = " + itemCount);
			}
			calculateRowAndColumn();

		}

		void calculateRowAndColumn() {
			columnCount = totalWidth / itemWidth;
			// Ceiling division: 6 items in 4 columns give 6/4+1 = 2 rows.
			rowCount = itemCount % columnCount == 0 ? itemCount / columnCount
					: itemCount / columnCount + 1;
			if (ContactStatus.debuging) {
				Log.d(LOG_TAG, "columnCount = " + columnCount + ", rowCount = "
						+ rowCount);
			}
		}

		int[] nextXYPosition() {
			int[] location = new int[2];
			// Index 1 and each index one past a multiple of columnCount start a row at x = 10,
			// moving y down by itemHeight plus 10 except on the first row. With 4 columns of 120
			// and itemHeight 110, indices 1-4 get x 10, 130, 250, 370 at y 2, and index 5 gets x
			// 10, y 122.
			if (cur_index == 1 || cur_index % columnCount == 1) {
				cur_x = 10;
				if (cur_index != 1) {
					cur_y += (itemHeight + 10);
				}
			} else {
				cur_x += itemWidth ;
			}
			location[0] = cur_x;
			location[1] = cur_y;
			if (ContactStatus.debuging) {
				Log.d(LOG_TAG, "cur_index = " + cur_index + ", cur_x = "
						+ cur_x + ", cur_y = " + cur_y);
			}
			cur_index++;
			return location;
		}
	}

	void kickoutContact(View view) {
		MyView myView = (MyView)view;
		myView.setVisibility(View.INVISIBLE);  
		myView.setEnabled(false);
		// The view is hidden and disabled before the kick-out request, then dropped from listeners
		// so later status updates no longer reach it.
		statusListener.kickout(myView.getSid());
		unregisterListener(myView);
	}

	public void registerListener(MyView item) {
		listeners.put(item.getSid(), item);
	}

	public void unregisterListener(MyView item) {
		listeners.remove(item.getSid());
	}

	@Override
	public void statusChanged(final ContactStatus contactStatus) {
		if (contactStatus != null && ContactStatus.debuging) {
			Log.d(LOG_TAG, "contactStatus.id = " + contactStatus.id + ", status = "
					+ contactStatus.status + ", phoneSid = "
					+ contactStatus.phoneSid + ", phone = "
					+ contactStatus.phone);
		}
		// The view update is posted through handler; a status whose id has no entry in listeners
		// is ignored.
		handler.post(new Runnable() {
			public void run() {
				try {
					MyView item = listeners.get(contactStatus.id);
					if (ContactStatus.debuging) {
						Log.d(LOG_TAG, "item.status = "
								+ (item == null ? null : item.getStatus()));
					}
					if (item != null) {
						item.statusChanged(contactStatus);
					}
				} catch (Exception e) {
					if (ContactStatus.debuging) {
						Log.i(LOG_TAG, "Get Contacts Error", e);
					}
				}
			}
		});
	}
}
