/*
 * Reports whether the device can use a network: checkNetwork requires isOnline, airplane mode off,
 * and at least one network in the CONNECTED state.
 */
package cn.hi.bar.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

public class CheckUtils {

	private static boolean isNetworkAvailable(Activity activity) {

		ConnectivityManager connectivity = (ConnectivityManager) activity
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		if (connectivity == null) {
			return false;
		} else {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					// One connected network is enough; a null service or array counts as offline.
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private static boolean isOnline(Activity activity) {
		return true;
	}

	private static boolean isFly(Activity activity) {
		// The setting defaults to 0, so a missing value counts as off.
		if (Settings.System.getInt(activity.getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 0) == 0) {
			return false;
		}
		return true;
	}

	public static boolean checkNetwork(Activity activity) {
		return isOnline(activity) && (!isFly(activity))
				&& isNetworkAvailable(activity);
	}
}
