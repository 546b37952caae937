/*
 * Wires the four footer tabs shared by the tab activities. The caller passes its own FOOTER_ITEM
 * constant; that tab is highlighted and disabled, and every tab gets a click listener. A click
 * clears the other tabs' highlights, starts the matching activity and finishes the caller, so
 * switching tabs replaces the current activity instead of stacking it.
 */
package cn.hi.bar.ui;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import cn.hi.bar.R;
import cn.hi.bar.model.ContactStatus;

public class ViewOnEventListener {
	private ViewOnEventListener(){
		
	}

	public static final int FOOTER_ITEM_CONTACTS = 1;
	public static final int FOOTER_ITEM_ROOM = 2;
	public static final int FOOTER_ITEM_HISTORY = 3;
	public static final int FOOTER_ITEM_MYINFO = 4;

	public static final String LOG_TAG = "ViewOnEventLisenter";

	/**
	 * A selectedItem matching none of the constants leaves every tab enabled and unhighlighted.
	 */
	public static void initFooterViewsLisenter(final Activity context, int selectedItem) {

		final LinearLayout contactsLayout = (LinearLayout) context.findViewById(R.id.footer_contacts_layout);
		final LinearLayout roomLayout = (LinearLayout) context.findViewById(R.id.footer_room_layout);
		final LinearLayout historyLayout = (LinearLayout) context.findViewById(R.id.footer_history_layout);
		final LinearLayout myinfoLayout = (LinearLayout) context.findViewById(R.id.footer_myinfo_layout);

		// The current tab is made unclickable so tapping it does not restart the same activity;
		// its listener below is still attached.
		if (selectedItem == FOOTER_ITEM_CONTACTS) {
			contactsLayout.setClickable(false);
			contactsLayout.setEnabled(false);
			contactsLayout.setBackgroundResource(R.drawable.tab_layout_bg);
		}
		contactsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The target activity's highlight is not set here; it comes from that activity's
				// own call to this method with its constant, as Room does in onCreate.
				roomLayout.setBackgroundResource(0);
				historyLayout.setBackgroundResource(0);
				myinfoLayout.setBackgroundResource(0);
				Intent i = new Intent(context, Contacts.class);
				if (ContactStatus.debuging) {
					Log.i(LOG_TAG, "Go To Contacts Activity");
				}
				context.startActivity(i);
				// Finishing the caller keeps tab switches from piling up activities, so Back from
				// the new tab does not return to the previous one.
				context.finish();
			}
		});

		if (selectedItem == FOOTER_ITEM_ROOM) {
			roomLayout.setClickable(false);
			roomLayout.setEnabled(false);
			roomLayout.setBackgroundResource(R.drawable.tab_layout_bg);
		}
		roomLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				contactsLayout.setBackgroundResource(0);
				historyLayout.setBackgroundResource(0);
				myinfoLayout.setBackgroundResource(0);
				Intent i = new Intent(context, Room.class);
				if (ContactStatus.debuging) {
					Log.i(LOG_TAG, "Go To Room Activity");
				}
				context.startActivity(i);
				context.finish();
			}
		});

		if (selectedItem == FOOTER_ITEM_HISTORY) {
			historyLayout.setClickable(false);
			historyLayout.setEnabled(false);
			historyLayout.setBackgroundResource(R.drawable.tab_layout_bg);
		}
		historyLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				contactsLayout.setBackgroundResource(0);
				roomLayout.setBackgroundResource(0);
				myinfoLayout.setBackgroundResource(0);
				Intent i = new Intent(context, History.class);
				if (ContactStatus.debuging) {
					Log.i(LOG_TAG, "Go To History Activity");
				}
				context.startActivity(i);
				context.finish();
			}
		});

		if (selectedItem == FOOTER_ITEM_MYINFO) {
			myinfoLayout.setClickable(false);
			myinfoLayout.setEnabled(false);
			myinfoLayout.setBackgroundResource(R.drawable.tab_layout_bg);
		}
		myinfoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				contactsLayout.setBackgroundResource(0);
				roomLayout.setBackgroundResource(0);
				historyLayout.setBackgroundResource(0);
				Intent i = new Intent(context, MyInfo.class);
				if (ContactStatus.debuging) {
					Log.i(LOG_TAG, "Go To MyInfo Activity");
				}
				context.startActivity(i);
				context.finish();
			}
		});
	}
}
