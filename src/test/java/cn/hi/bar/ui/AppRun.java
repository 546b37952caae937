package cn.hi.bar.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import cn.hi.bar.R;
import cn.hi.bar.api.LocalAccessor;
import cn.hi.bar.api.StatusListener;
import cn.hi.bar.model.Contact;
import cn.hi.bar.model.ContactStatus;
import cn.hi.bar.model.ContactsRowItem;
import cn.hi.bar.model.User;
import cn.hi.bar.stubs.OperatorServers;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the app the way a user does: the operator-server stand-ins on 127.0.0.1, the gate reached
 * through the JVM's proxy settings, the real screens driven under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {
	static final int ID = 10001;
	static final String PASSWORD = "secret";

	OperatorServers servers;

	@Before
	public void startServers() throws Exception {
		// Static state outlives a test in the Robolectric sandbox, so every singleton and flag the
		// app keeps is cleared before each test starts.
		Field accessor = LocalAccessor.class.getDeclaredField("accessor");
		accessor.setAccessible(true);
		accessor.set(null, null);
		StatusListener.reset();
		BaseActivity.statusThread = null;
		ContactAdapter.cleanExpendStatus();
		Contacts.contacts = null;
		ContactStatus.loginStatus = true;
		ContactStatus.isActiveCheckBox = false;
		ContactStatus.selectedCheckBox = 0;
		User.usersid = 0;
		User.password = null;
		// The order of accounts is kept, and 10003's password holds characters that must be
		// URL-encoded.
		Map<Integer, String> accounts = new LinkedHashMap<Integer, String>();
		accounts.put(ID, PASSWORD);
		accounts.put(10002, "letmein");
		accounts.put(10003, "p&ss word");
		servers = new OperatorServers(accounts);
		int gate = servers.start(0, 0);
		// HttpURLConnection sends every plain-HTTP request through these properties, the gate
		// lookup included, so the gate URL's host never has to resolve.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(gate));
	}

	@After
	public void stopServers() throws Exception {
		// The current listener is shut down before reset() drops it; in the other order, its link
		// and threads would keep running.
		StatusListener.getInstance().shutdown();
		StatusListener.reset();
		if (BaseActivity.statusThread != null) {
			BaseActivity.statusThread.interrupt();
		}
		servers.stop();
	}

	/** Lets the main looper run what the app's threads post, until the condition holds. */
	static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// The wait is capped at 20 seconds of real time, and the method returns false instead of
		// failing, so callers assert on the result.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// idleFor advances the paused main looper's clock and runs what is due, while the
			// sleep gives the app's background threads real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(10);
		}
		return false;
	}

	/** Lets the app's threads finish what they started. */
	static void settle() throws InterruptedException {
		// 30 rounds give about 300 ms of real time and 300 ms of looper time.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}

	static <T extends Activity> T open(Class<T> screen) {
		return Robolectric.buildActivity(screen).setup().get();
	}

	/** The activity that `from` started, opened the way Android would. */
	static <T extends Activity> T next(Activity from, Class<T> screen) throws InterruptedException {
		Intent[] started = new Intent[1];
		// The array holds the intent because a lambda cannot assign a local variable.
		assertTrue("nothing started from " + from, waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null));
		assertEquals(screen.getName(), started[0].getComponent().getClassName());
		// The activity is built with the started intent, so it sees that intent's extras.
		return Robolectric.buildActivity(screen, started[0]).setup().get();
	}

	static void submit(Login login, String id, String password) {
		((EditText) login.findViewById(R.id.login_username)).setText(id);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
	}

	/** Logs in and waits until Contacts has loaded the account's groups and contacts. */
	static Contacts login(int id, String password) throws Exception {
		Login login = open(Login.class);
		submit(login, String.valueOf(id), password);
		Contacts contacts = next(login, Contacts.class);
		Dialog progress = (Dialog) field(contacts, "progressDialog");
		// The dialog is captured before the wait, so the wait never looks it up again.
		waitFor(() -> !progress.isShowing());
		settle();
		return contacts;
	}

	/** The menu's Logout, then the same id and password again on the Login screen it opens. */
	static Contacts logOutAndIn(Activity screen) throws Exception {
		shadowOf(screen).clickMenuItem(BaseActivity.MENU_LOGOUT);
		press(DialogInterface.BUTTON_POSITIVE);
		Login login = next(screen, Login.class);
		submit(login, String.valueOf(ID), PASSWORD);
		return next(login, Contacts.class);
	}

	static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** The newest alert on screen, progress dialogs left out; null when there is none. */
	static AlertDialog alert() {
		java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Shown dialogs are listed oldest first, so the loop walks backwards; ProgressDialog is an
		// AlertDialog and has to be left out by name.
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)
					&& shown.get(i).isShowing()) {
				return (AlertDialog) shown.get(i);
			}
		}
		return null;
	}

	static String alertText() {
		return alert() == null ? null : String.valueOf(shadowOf(alert()).getMessage());
	}

	/** Names a new group in the app's create dialog: the add button, in group mode when groups exist. */
	static void newGroup(Contacts contacts, String name) throws Exception {
		// A non-null adapter means groups exist; the list button switches to group mode for the
		// add, and back again afterwards.
		boolean groupMode = contacts.adapter != null;
		if (groupMode) {
			contacts.findViewById(R.id.contacts_grouplist_btn).performClick();
		}
		contacts.getAddBtn().performClick();
		((EditText) shadowOf(alert()).getView()).setText(name);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(waitFor(() -> contacts.adapter != null && contacts.adapter.getGroupCount() > 0));
		if (groupMode) {
			contacts.findViewById(R.id.contacts_grouplist_btn).performClick();
		}
		settle();
	}

	/** Fills in ContactEdit (opened by the add button or a row's edit icon) and hands its result back. */
	static Contact editContact(Contacts contacts, String name, String phone, int iconPosition, int groupPosition)
			throws Exception {
		// The request is peeked before next() consumes it; receiveResult needs the same intent to
		// match the request code.
		Intent asked = shadowOf(contacts).peekNextStartedActivityForResult().intent;
		ContactEdit edit = next(contacts, ContactEdit.class);
		if (iconPosition >= 0) {
			edit.findViewById(R.id.contact_pickup).performClick();
			Icons icons = next(edit, Icons.class);
			GridView grid = (GridView) icons.findViewById(R.id.icons_grid);
			grid.getAdapter().getView(iconPosition, null, grid).performClick();
			// The icon screen's result is handed over by hand, as is the editor's below; nothing
			// routes results between activities here.
			shadowOf(edit).receiveResult(new Intent(edit, Icons.class), shadowOf(icons).getResultCode(),
					shadowOf(icons).getResultIntent());
		}
		((EditText) edit.findViewById(R.id.contact_firstname)).setText(name);
		((EditText) edit.findViewById(R.id.contact_phone)).setText(phone);
		((Spinner) edit.findViewById(R.id.contact_groupspinner)).setSelection(groupPosition);
		// This lets the spinner's selection callback run before save reads the group.
		settle();
		edit.findViewById(R.id.contact_save_btn).performClick();
		assertTrue(waitFor(edit::isFinishing));
		Intent result = shadowOf(edit).getResultIntent();
		shadowOf(contacts).receiveResult(asked, shadowOf(edit).getResultCode(), result);
		settle();
		// The saved contact comes back under the "object" extra.
		return (Contact) result.getSerializableExtra("object");
	}

	/** The contact rows the list shows now, after expanding every group. */
	static java.util.List<ContactsRowItem> rows(Contacts contacts) throws InterruptedException {
		settle();
		for (int i = 0; i < contacts.adapter.getGroupCount(); i++) {
			contacts.contactList.expandGroup(i);
		}
		settle();
		java.util.List<ContactsRowItem> rows = new java.util.ArrayList<ContactsRowItem>();
		// Only rows laid out now are counted, and group header rows, which carry no
		// ContactsRowItem tag, are skipped.
		for (int i = 0; i < contacts.contactList.getChildCount(); i++) {
			if (contacts.contactList.getChildAt(i).getTag() instanceof ContactsRowItem) {
				rows.add((ContactsRowItem) contacts.contactList.getChildAt(i).getTag());
			}
		}
		return rows;
	}

	static String names(Contacts contacts) throws InterruptedException {
		java.util.List<String> names = new java.util.ArrayList<String>();
		for (ContactsRowItem row : rows(contacts)) {
			names.add(row.getContact().firstName);
		}
		return names.toString();
	}

	/** Clicks a button of the latest alert, then lets what it started run. */
	static void press(int which) throws InterruptedException {
		// An alert must be showing, or alert() returns null and this line throws.
		alert().getButton(which).performClick();
		settle();
	}
}
