package cn.hi.bar.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.EditText;

import cn.hi.bar.R;
import cn.hi.bar.api.Hi8GateValidation;
import cn.hi.bar.api.Protocol;
import cn.hi.bar.api.RC4;
import cn.hi.bar.api.StatusListener;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.DataInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class LoginTest extends AppRun {

	/** Submits the stored id with this password and checks the alert Login answers with. */
	private static Login refused(String password, int message) throws Exception {
		Login login = open(Login.class);
		submit(login, String.valueOf(ID), password);
		assertTrue(waitFor(() -> alert() != null));
		assertEquals(login.getString(message), alertText());
		return login;
	}

	@Test
	public void goodLoginOpensContactsAndIsFilledInNextTime() throws Exception {
		Contacts contacts = login(ID, PASSWORD);
		assertTrue(contacts.statusListener.isConnected());
		Login again = open(Login.class);
		assertEquals(String.valueOf(ID), ((EditText) again.findViewById(R.id.login_username)).getText().toString());
		assertEquals(PASSWORD, ((EditText) again.findViewById(R.id.login_password)).getText().toString());
	}

	@Test
	public void emptyPasswordWarns() throws Exception {
		Login login = refused("", R.string.login_empty_alert);
		assertFalse(login.statusListener.isConnected());
	}

	@Test
	public void wrongPasswordShowsIncorrectAndTheNextTryGoesThrough() throws Exception {
		Login login = refused("nope", R.string.login_incorrect_alert);
		// the refused link stays open for the next try
		submit(login, String.valueOf(ID), PASSWORD);
		next(login, Contacts.class);
	}

	@Test
	public void accountSignedInOnAnotherLinkIsRefused() throws Exception {
		String[] gate = Hi8GateValidation.Hi8GateValidation("http://gate.example/webservice_ssp.cfm",
				String.valueOf(ID), PASSWORD).split("\\|");
		try (Socket other = new Socket(gate[0], Integer.parseInt(gate[1]))) {
			Protocol.Message signIn = Protocol.createMessage();
			signIn.MessageHead = Protocol.CBC_SSP_SIGN_IN;
			signIn.ConfId = ID;
			signIn.ConfPwd = PASSWORD;
			byte[] frame = signIn.makeBytes().array();
			System.arraycopy(RC4.RC4_EncryptionBuffer(java.util.Arrays.copyOfRange(frame, 8, 76), gate[3]), 0, frame, 8, 68);
			other.getOutputStream().write(frame);
			new DataInputStream(other.getInputStream()).readFully(frame);
			assertEquals(Protocol.CBC_SSP_SIGN_IN_OK, frame[0] & 0xff | (frame[1] & 0xff) << 8);

			refused(PASSWORD, R.string.login_existed_alert);
		}
	}

	@Test
	public void serverThatNeverAnswersTimesOut() throws Exception {
		try (ServerSocket silent = new ServerSocket(0)) {
			HttpServer gate = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			gate.createContext("/", ex -> {
				byte[] answer = ("127.0.0.1|" + silent.getLocalPort() + "|http://127.0.0.1:1/|k1k1|k2k2").getBytes();
				ex.sendResponseHeaders(200, answer.length);
				ex.getResponseBody().write(answer);
				ex.close();
			});
			gate.start();
			System.setProperty("http.proxyPort", String.valueOf(gate.getAddress().getPort()));
			long start = System.currentTimeMillis();
			refused(PASSWORD, R.string.login_timeout_alert);
			assertTrue(System.currentTimeMillis() - start > 12000);
			gate.stop(0);
		}
	}

	@Test
	public void unreachableGateShowsTheNetworkDialog() throws Exception {
		int closed;
		try (ServerSocket free = new ServerSocket(0)) {
			closed = free.getLocalPort();
		}
		System.setProperty("http.proxyPort", String.valueOf(closed));
		refused(PASSWORD, R.string.internet_exception);
	}

	@Test
	public void getAnIdOpensTheRegisterPage() throws Exception {
		Login login = open(Login.class);
		login.findViewById(R.id.get_hi8_id_btn).performClick();
		Intent page = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(Uri.parse(login.getString(R.string.url_register)), page.getData());
	}

	@Test
	public void logoutClosesTheLinkAndReturnsToLogin() throws Exception {
		Contacts contacts = login(ID, PASSWORD);
		StatusListener old = contacts.statusListener;
		shadowOf(contacts).clickMenuItem(BaseActivity.MENU_LOGOUT);
		assertEquals(contacts.getString(R.string.logout_message), alertText());
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(old.isConnected());
		assertTrue(contacts.isFinishing());
		Login login = next(contacts, Login.class);
		submit(login, String.valueOf(ID), PASSWORD);
		assertTrue(next(login, Contacts.class).statusListener.isConnected());
	}

	@Test
	public void exitClosesTheApp() throws Exception {
		StatusListener listener = login(ID, PASSWORD).statusListener;
		ActivityController<MyInfo> screen = Robolectric.buildActivity(MyInfo.class).setup();
		shadowOf(screen.get()).clickMenuItem(BaseActivity.MENU_EXIT);
		assertEquals(screen.get().getString(R.string.exit_message), alertText());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(screen.get().isFinishing());
		screen.destroy();
		assertFalse(listener.isConnected());
	}

	@Test
	public void backAndCallKeysOpenTheExitDialog() throws Exception {
		Contacts contacts = login(ID, PASSWORD);
		for (int key : new int[] { KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_CALL, KeyEvent.KEYCODE_ENDCALL }) {
			while (alert() != null) {
				alert().dismiss();
			}
			contacts.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
			assertEquals(contacts.getString(R.string.exit_message), alertText());
		}
		for (Class<? extends Activity> screen : java.util.Arrays.asList(Room.class, History.class, MyInfo.class, About.class, Account.class)) {
			Activity a = open(screen);
			while (alert() != null) {
				alert().dismiss();
			}
			a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertEquals(screen.getSimpleName(), contacts.getString(R.string.exit_message), alertText());
		}
	}

	@Test
	public void lostLinkShowsTheNetworkDialogAndTryAgainGoesToLogin() throws Exception {
		Contacts contacts = login(ID, PASSWORD);
		servers.dropLinks();
		assertTrue(waitFor(() -> contacts.getString(R.string.internet_exception).equals(alertText())));
		press(DialogInterface.BUTTON_NEGATIVE);
		next(contacts, Login.class);
	}

	@Test
	public void heartbeatIsAnswered() throws Exception {
		login(ID, PASSWORD);
		servers.heartbeat();
		assertTrue(waitFor(() -> servers.heartbeatAnswers.get() == 1));
	}
}
