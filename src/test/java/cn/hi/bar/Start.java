/*
 * Launches whatever activity the package's launch intent names, under Robolectric with native
 * graphics, then prints the visible text of its window and saves a PNG of it. The start test finds
 * the launcher class through the intent's component and runs the activity through setup. It then
 * hands the window's decor view to print, which walks the view tree depth-first.
 */
package cn.hi.bar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's host here: opens the launcher activity under Robolectric, prints what its screen shows
 * and saves a screenshot to target/screen.png. Run it with README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("cn.hi.bar");
		// asSubclass throws ClassCastException when the launcher class is no Activity.
		Activity screen = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		View root = screen.getWindow().getDecorView();
		System.out.println("Screen " + screen.getClass().getSimpleName() + ":");
		print(root);
		// createBitmap rejects a zero width or height, so this needs the window to be laid out by
		// setup first.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screen.png");
	}

	private static void print(View v) {
		// A view that is not VISIBLE is skipped, and so are all its children.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			// An empty text prints its hint in brackets instead, so an empty field with hint
			// Password prints [Password], and one with no hint prints [null].
			System.out.println("  " + v.getClass().getSimpleName() + ": "
					+ (t.getText().length() > 0 ? t.getText() : "[" + t.getHint() + "]"));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
