/*
 * Lets the user pick a contact icon from a grid of 27 drawables and returns the choice to the
 * calling activity. Tapping an image finishes with RESULT_OK and an "iconNo" extra holding that
 * image's drawable resource id, which ContactEdit reads in onActivityResult. The back button
 * finishes with RESULT_CANCELED and no extras.
 */
package cn.hi.bar.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import cn.hi.bar.R;
import cn.hi.bar.model.ContactStatus;

public class Icons extends BaseActivity {

	private GridView icons;
	/**
	 * Grid positions map directly onto this array. The values are drawable resource ids, and the
	 * caller stores the id itself rather than a position.
	 */
	private static final Integer[] iconIds = { R.drawable.header_01, R.drawable.header_02, R.drawable.header_03,
			R.drawable.header_04, R.drawable.header_05, R.drawable.header_06,
			R.drawable.header_07, R.drawable.header_08, R.drawable.header_09, R.drawable.header_10,
			R.drawable.header_11, R.drawable.header_12, R.drawable.header_13, R.drawable.header_14, R.drawable.header_15,
			R.drawable.header_16, R.drawable.header_17, R.drawable.header_18, R.drawable.header_19,
			R.drawable.header_20, R.drawable.header_21, R.drawable.header_22, R.drawable.header_23,
			R.drawable.header_24, R.drawable.header_25, R.drawable.header_26, R.drawable.header_27 };

	private static final String LOG_TAG = "Icons";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.icons);

		icons = (GridView) findViewById(R.id.icons_grid);

		icons.setAdapter(new AppsAdapter());

		Button backBtn = (Button) findViewById(R.id.icons_cancel_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (ContactStatus.debuging)
					Log.d(LOG_TAG, "Select Header Image Canceled");
				Icons.this.setResult(RESULT_CANCELED);
				finish();
			}
		});

	}

	// Swallow the call and end-call keys
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_ENDCALL || keyCode == KeyEvent.KEYCODE_CALL) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	public class AppsAdapter extends BaseAdapter {

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ImageView imageView;
			// Recycled cells keep their scale type and size, but the image and click listener
			// below are reset every time so they match the current position.
			if (convertView == null) {
				imageView = new ImageView(Icons.this);
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				// Each cell is fixed at 50 by 50 pixels, whatever the drawable's own size.
				imageView.setLayoutParams(new AbsListView.LayoutParams(50, 50));

			} else {
				imageView = (ImageView) convertView;
			}

			imageView.setImageResource(iconIds[position]);
			imageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent mIntent = new Intent();
					Bundle params = new Bundle();
					// Returns the drawable id itself, so position 0 yields header_01's resource
					// id, not 0.
					params.putInt("iconNo", iconIds[position]);
					mIntent.putExtras(params);
					Icons.this.setResult(RESULT_OK, mIntent);
					if (ContactStatus.debuging)
						Log.i(LOG_TAG, "Back to ContactEdit Activity");
					finish();
				}
			});
			return imageView;
		}

		public final int getCount() {
			return iconIds.length;
		}

		public final Object getItem(int position) {
			return iconIds[position];
		}

		/**
		 * Item ids are simply positions, since the icons carry no ids of their own.
		 */
		public final long getItemId(int position) {
			return position;
		}

	}

}
