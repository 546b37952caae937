/*
 * Base for a list row. The constructor looks up the row's child views in the inflated base view;
 * subclasses then call initActions and initViews to wire the controls and fill in the text.
 * Tapping the icon switches the row between its call control and its edit and delete controls.
 * Icons are drawn at full opacity while the status is connected and dimmed otherwise, so the
 * status must be current before setIconStatus runs.
 */
package cn.hi.bar.model;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.hi.bar.R;
import cn.hi.bar.api.StatusListener;

public abstract class RowItem implements StatusListener.StatusChangedListener {
	
	Activity context;	
	View base;
	ImageView icon;
	TextView info_name;
	TextView info_phone;
	ProgressBar progress;
	ImageView action_call;
	ImageView action_edit;
	ImageView action_del;
	RelativeLayout layout_edit_del;
	CheckBox box_call;
	
	/**
	 * Row index passed to the edit and delete handlers; it stays 0 until setPosition is called.
	 */
	int position;
	/**
	 * Holds one of the ContactStatus connected, connecting or unconnected codes and starts as
	 * unconnected.
	 */
	int status = ContactStatus.UNCONNECT_STATUS;
	
	abstract Long getId();
	
	public RowItem(Activity context, View base){
		this.context = context;
		this.base = base;
		// This runs before the subclass constructor body, so subclass fields such as the contact
		// are still null here; it only looks up views.
		initViews();
	}
	
	private void initViews() {
		
		icon = (ImageView) base.findViewById(R.id.row_icon);
		
		info_name = (TextView) base.findViewById(R.id.row_info_name);
		info_phone = (TextView) base.findViewById(R.id.row_info_phone);
		
		action_call = (ImageView) base.findViewById(R.id.row_action_call);
		progress = (ProgressBar) base.findViewById(R.id.row_action_progress);
		box_call = (CheckBox) base.findViewById(R.id.row_action_box);
		progress.setClickable(false);
		progress.setFocusable(false);
		// The check box starts unchecked and unclickable; checkEvent makes it clickable when
		// multi-select is on.
		box_call.setChecked(false);
		box_call.setClickable(false);
		box_call.setFocusable(false);	
		
		action_edit = (ImageView) base.findViewById(R.id.row_action_edit);
		action_del = (ImageView) base.findViewById(R.id.row_action_del);
		
		layout_edit_del = (RelativeLayout) base.findViewById(R.id.row_layout_edit_del);
		
	}

	abstract void initActionCall();

	abstract void initActionEdit();

	abstract void initActionDel();

	abstract void initCheckBox();
	
	/**
	 * Order: the icon toggle first, then the call area from the current status, then edit, delete
	 * and the check box listener.
	 */
	void initActions() {
		initIcon();
		initActionCall();
		initActionEdit();
		initActionDel();
		initCheckBox();
	}

	void initViews(String name, String phone, int iconResid) {
		if (name != null) {
			info_name.setText(name);
		}
		if (phone != null) {
			info_phone.setText(phone);
		}

		// -1 leaves the icon untouched. Positive values go through setIconStatus and are dimmed
		// unless connected. Other values go straight to setBackgroundResource.
		if(iconResid!=-1) {
			if(iconResid>0) {
				setIconStatus(iconResid);
			} else {
				icon.setBackgroundResource(iconResid);
			}
		}
	}
	
	/**
	 * When connected, the resource is set as a plain background. Otherwise it is decoded to a
	 * bitmap and wrapped in a new drawable with alpha 180 of 255, which is about 70% opacity.
	 */
	void setIconStatus(int iconResid){
	
		if(getStatus() == ContactStatus.CONNECTED_STATUS) {
			icon.setBackgroundResource(iconResid);
		} else {
			icon.setBackgroundResource(iconResid);
			BitmapDrawable drawable = new BitmapDrawable(getIcon(iconResid));
			icon.setBackgroundDrawable(drawable);
			icon.getBackground().setAlpha(180);
		}
		
	}
	
	public Bitmap getIcon(int iconResid) {
		Resources res = context.getResources();
		Bitmap bmp = BitmapFactory.decodeResource(res, iconResid);
		return bmp;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
	
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void initForGroupView() {
		info_phone.setVisibility(View.GONE);
	}

	public ImageView getIcon() {
		return icon;
	}

	public ImageView getActionCall() {
		return action_call;
	}

	public ImageView getActionEdit() {
		return action_edit;
	}

	public ImageView getActionDel() {
		return action_del;
	}
	
	public ProgressBar getProgress() {
		return progress;
	}
	
	public CheckBox getBoxCall() {
		return box_call;
	}
	
	/**
	 * The icon's tag holds a Boolean that is true while the call control is shown. Each tap flips
	 * it. False shows edit and delete; true hides them and reruns initActionCall, because the
	 * right call control depends on the status.
	 */
	void initIcon() {
		icon.setClickable(true);
		icon.setTag(Boolean.valueOf(true));

		icon.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				boolean status = true;
				if ((Boolean) icon.getTag()) {
					status = false;
				}
				icon.setTag(Boolean.valueOf(status));

				if (!status) {
					action_call.setVisibility(View.GONE);

					action_edit.setVisibility(View.VISIBLE);
					action_del.setVisibility(View.VISIBLE);
					layout_edit_del.setVisibility(View.VISIBLE);
				} else {
					action_call.setVisibility(View.VISIBLE);

					action_edit.setVisibility(View.GONE);
					action_del.setVisibility(View.GONE);
					layout_edit_del.setVisibility(View.GONE);
					initActionCall();
				}
			}
		});
	}
}
