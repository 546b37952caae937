/*
 * Robolectric tests that drive the app's screens by clicking views and sending touch gestures,
 * then check which screen comes next and what each web view was asked to post. PostingWebView
 * takes the place of WebView's shadow so that every postUrl call is kept as one string, and loaded
 * reads it back from a screen's R.id.webview. The four tests cover three things: posting and
 * refreshing History, the account and about links of MyInfo, and footer tab routing. The swipe
 * test also reads the conference meeting through servers.
 */
package cn.hi.bar.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import cn.hi.bar.R;
import cn.hi.bar.model.ContactsRowItem;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Registers PostingWebView for the whole class, so every WebView the screens inflate records its
 * posts instead of using Robolectric's default shadow.
 */
@Config(shadows = NavigationTest.PostingWebView.class)
public class NavigationTest extends AppRun {

	/** The web view, keeping what was posted to it. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * The last URL and body, joined by one space; it stays null until the first post, and each
		 * later post overwrites it.
		 */
		String posted;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			// The body is decoded with the default charset, which is enough here because the
			// expected bodies are plain ASCII.
			posted = url + " " + new String(postData);
		}
	}

	private static String loaded(Activity screen) {
		// Shadow.extract returns the shadow registered by @Config, so this cast holds only while
		// PostingWebView shadows WebView.
		return ((PostingWebView) Shadow.extract(screen.findViewById(R.id.webview))).posted;
	}

	@Test
	public void historyPostsTheSignedInUsersFormAndRefreshes() throws Exception {
		Contacts contacts = login(10003, "p&ss word");
		contacts.findViewById(R.id.footer_history_layout).performClick();
		History history = next(contacts, History.class);
		// Expected post: the history URL, a space, then the form with the password
		// percent-encoded, so "p&ss word" becomes p%26ss%20word and its & cannot split the form.
		String page = history.getString(R.string.url_history) + " hi8id=10003&password=p%26ss%20word";
		assertEquals(page, loaded(history));
		((PostingWebView) Shadow.extract(history.findViewById(R.id.webview))).posted = null;
		// posted was cleared just before this click, so matching again proves that refresh posts a
		// second time.
		history.findViewById(R.id.history_refresh_btn).performClick();
		assertEquals(page, loaded(history));
	}

	@Test
	public void myInfoOpensAccountAndAbout() throws Exception {
		login(ID, PASSWORD);
		MyInfo info = open(MyInfo.class);
		info.findViewById(R.id.account_layout).performClick();
		Account account = next(info, Account.class);
		// The expected body spells out the account that login(ID, PASSWORD) signs in; "secret"
		// needs no encoding.
		assertEquals(account.getString(R.string.url_account) + " hi8id=10001&password=secret", loaded(account));
		account.findViewById(R.id.account_myinfo_btn).performClick();
		info = next(account, MyInfo.class);

		info.findViewById(R.id.about_layout).performClick();
		About about = next(info, About.class);
		// Each pair is a button id and the string resource of the URL that the button must open as
		// an ACTION_VIEW intent.
		for (int[] link : new int[][] { { R.id.feedback_btn, R.string.url_feedback }, { R.id.help_btn, R.string.url_help } }) {
			about.findViewById(link[0]).performClick();
			Intent page = shadowOf(about).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, page.getAction());
			assertEquals(Uri.parse(about.getString(link[1])), page.getData());
		}
		about.findViewById(R.id.about_myinfo_btn).performClick();
		next(about, MyInfo.class);
	}

	@Test
	public void footerTabsMoveBetweenTheMainScreens() throws Exception {
		login(ID, PASSWORD);
		int[] tabs = { R.id.footer_contacts_layout, R.id.footer_room_layout, R.id.footer_history_layout, R.id.footer_myinfo_layout };
		Class<?>[] targets = { Contacts.class, Room.class, History.class, MyInfo.class };
		// tabs[i] must start targets[i]; each row pairs a screen with the index of its own tab,
		// and About and Account share MyInfo's tab 3.
		Object[][] screens = { { Contacts.class, 0 }, { Room.class, 1 }, { History.class, 2 }, { MyInfo.class, 3 },
				{ About.class, 3 }, { Account.class, 3 } };
		for (Object[] screen : screens) {
			for (int tab = 0; tab < tabs.length; tab++) {
				// A fresh screen is opened for each tab, because a click finishes the screen it
				// was made on.
				@SuppressWarnings("unchecked")
				Activity a = open((Class<? extends Activity>) screen[0]);
				View footer = a.findViewById(tabs[tab]);
				// A screen's own tab must be disabled and have a background, and it is not
				// clicked. For example, History's tab is at index 2.
				if (tab == (int) screen[1]) {
					assertFalse(screen[0] + " marks its own tab", footer.isEnabled());
					assertTrue(footer.getBackground() != null);
					continue;
				}
				footer.performClick();
				assertTrue(a.isFinishing());
				assertEquals(targets[tab].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
			}
		}
	}

	/**
	 * A down, a midway move and an up, each 10 ms apart at height y; a swipe from 20 to 250 passes
	 * through x = 135.
	 */
	private static void fling(View on, float fromX, float toX, float y) {
		long t = SystemClock.uptimeMillis();
		on.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		on.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
		on.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, y, 0));
	}

	@Test
	public void flingsCallARowOpenRoomAndGoBackToContacts() throws Exception {
		Contacts contacts = login(ID, PASSWORD);
		newGroup(contacts, "Team");
		contacts.getAddBtn().performClick();
		editContact(contacts, "Bob", "13900000001", -1, 0);
		ContactsRowItem bob = rows(contacts).get(0);
		// Child 1 is taken as Bob's row; the tag check after the first swipe confirms it holds
		// bob.
		View row = contacts.contactList.getChildAt(1);
		fling(contacts.contactList, 20, 250, row.getTop() + row.getHeight() / 2f);
		// The test polls because the conference server records the invite on its own connection
		// thread.
		assertTrue(waitFor(() -> servers.meeting(ID).containsKey("13900000001")));
		assertEquals(bob, row.getTag());

		// The reverse swipe on the same row must finish Contacts and start Room.
		fling(contacts.contactList, 250, 20, row.getTop() + row.getHeight() / 2f);
		assertTrue(contacts.isFinishing());
		next(contacts, Room.class);

		MyInfo info = open(MyInfo.class);
		fling(info.getWindow().getDecorView(), 20, 300, 400);
		next(info, Contacts.class);
	}
}
