/*
 * Exercises sign-in and the life of the link: good and refused logins, timeouts, an unreachable
 * gate, logout, exit, a dropped link and heartbeats. Login first looks up the gate over HTTP,
 * through the proxy properties AppRun sets, and then opens the conference link. Tests that need
 * other answers point http.proxyPort at their own HTTP server or at a port nobody listens on.
 * refused submits, waits for the alert and returns the Login screen, which some tests reuse for
 * the next try.
 */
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
import cn.hi.bar.stubs.OperatorServers;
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
		// Waits up to the 20 seconds of waitFor for any alert, then compares its text.
		assertTrue(waitFor(() -> alert() != null));
		assertEquals(login.getString(message), alertText());
		return login;
	}

	@Test
	public void goodLoginOpensContactsAndIsFilledInNextTime() throws Exception {
		Contacts contacts = login(ID, PASSWORD);
		// The listener's link is up once Contacts is showing.
		assertTrue(contacts.statusListener.isConnected());
		Login again = open(Login.class);
		// A fresh Login is filled in with the last good id and password.
		assertEquals(String.valueOf(ID), ((EditText) again.findViewById(R.id.login_username)).getText().toString());
		assertEquals(PASSWORD, ((EditText) again.findViewById(R.id.login_password)).getText().toString());
	}

	@Test
	public void emptyPasswordOrAnIdThatIsNoNumberWarns() throws Exception {
		Login login = refused("", R.string.login_empty_alert);
		assertFalse(login.statusListener.isConnected());
		alert().dismiss();
		// An id with letters gets the same alert as an empty password, and no link is opened.
		submit(login, "12ab", PASSWORD);
		settle();
		assertEquals(login.getString(R.string.login_empty_alert), alertText());
		assertFalse(login.statusListener.isConnected());
	}

	@Test
	public void wrongPasswordShowsIncorrectAndTheNextTryGoesThrough() throws Exception {
		Login login = refused("nope", R.string.login_incorrect_alert);
		// the refused link stays open for the next try
		submit(login, String.valueOf(ID), PASSWORD);
		// next asserts that this try starts Contacts.
		next(login, Contacts.class);
	}

	@Test
	public void accountSignedInOnAnotherLinkIsRefused() throws Exception {
		// The gate's answer is split on |: host at 0, port at 1 and main key at 3.
		String[] gate = Hi8GateValidation.Hi8GateValidation("http://gate.example/webservice_ssp.cfm",
				String.valueOf(ID), PASSWORD).split("\\|");
		try (Socket other = new Socket(gate[0], Integer.parseInt(gate[1]))) {
			Protocol.Message signIn = Protocol.createMessage();
			signIn.MessageHead = Protocol.CBC_SSP_SIGN_IN;
			signIn.ConfId = ID;
			signIn.ConfPwd = PASSWORD;
			// readFully fills the whole sealed frame, so this expects an answer of the same
			// length.
			byte[] frame = OperatorServers.seal(signIn, gate[3]);
			other.getOutputStream().write(frame);
			new DataInputStream(other.getInputStream()).readFully(frame);
			// The head is read from the first two bytes, byte 0 low and byte 1 high.
			assertEquals(Protocol.CBC_SSP_SIGN_IN_OK, frame[0] & 0xff | (frame[1] & 0xff) << 8);

			// With this second link signed in, the app's own sign-in is refused as already signed
			// in.
			refused(PASSWORD, R.string.login_existed_alert);
		}
	}

	/** A sign-in answer the way the conference server sends it. */
	private static byte[] answer(int head) {
		Protocol.Message answer = Protocol.createMessage();
		answer.MessageHead = head;
		answer.ReasonCode = Protocol.ERROR_SIGN_IN_PASSWORD;
		// Sealed with the same key that the local gate below hands out.
		return OperatorServers.seal(answer, "k1k1");
	}

	@Test
	public void lateAnswerTimesOutOnlyItsOwnTryAndAnAnswerInPartsSignsIn() throws Exception {
		try (ServerSocket conference = new ServerSocket(0)) {
			// refuses the first sign-in at once, leaves the second unanswered, and sends the
			// answer to the third in two parts
			new Thread(() -> {
				try (Socket link = conference.accept()) {
					DataInputStream in = new DataInputStream(link.getInputStream());
					byte[] frame = new byte[80];
					// Each sign-in frame here is 80 bytes.
					in.readFully(frame);
					link.getOutputStream().write(answer(Protocol.CBC_SSP_SIGN_IN_FA));
					in.readFully(frame);
					in.readFully(frame);
					byte[] ok = answer(Protocol.CBC_SSP_SIGN_IN_OK);
					// One byte, a 300 ms pause, then the other 79, so the reader must join an
					// answer that arrives in parts.
					link.getOutputStream().write(ok, 0, 1);
					Thread.sleep(300);
					link.getOutputStream().write(ok, 1, 79);
					// Reads on so the link stays open after the OK.
					in.readFully(frame);
				} catch (Exception e) {
				}
			}).start();
			// The gate listens on a free port and always points at the conference socket above.
			// proxyPort is moved to it so the app's lookup reaches it.
			HttpServer gate = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			gate.createContext("/", ex -> {
				byte[] answer = ("127.0.0.1|" + conference.getLocalPort() + "|http://127.0.0.1:1/|k1k1|k2k2").getBytes();
				ex.sendResponseHeaders(200, answer.length);
				ex.getResponseBody().write(answer);
				ex.close();
			});
			gate.start();
			System.setProperty("http.proxyPort", String.valueOf(gate.getAddress().getPort()));
			long first = System.currentTimeMillis();
			Login login = refused("nope", R.string.login_incorrect_alert);
			// The second try starts 3 seconds after the first, so the first try's timer runs out
			// while the second is still waiting.
			Thread.sleep(3000);
			alert().dismiss();
			long start = System.currentTimeMillis();
			submit(login, String.valueOf(ID), PASSWORD);
			// the first try's 15 seconds pass while the second still waits
			waitFor(() -> alert() != null || System.currentTimeMillis() - first > 17500);
			// This check falls about 17.5 seconds after the first try. An alert here would be the
			// first try's timer ending the second.
			assertEquals(null, alertText());
			assertTrue(waitFor(() -> alert() != null));
			assertEquals(login.getString(R.string.login_timeout_alert), alertText());
			// The second try's own timeout comes more than 12 seconds after it started.
			assertTrue(System.currentTimeMillis() - start > 12000);
			alert().dismiss();
			submit(login, String.valueOf(ID), PASSWORD);
			// The third try gets the split OK and reaches Contacts.
			next(login, Contacts.class);
			gate.stop(0);
		}
	}

	@Test
	public void unreachableGateShowsTheNetworkDialog() throws Exception {
		int closed;
		// The port is released at once, so nothing listens on it when the proxy is pointed there.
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
		// Get-an-id starts ACTION_VIEW on the register address from the resources.
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(Uri.parse(login.getString(R.string.url_register)), page.getData());
	}

	@Test
	public void logoutClosesTheLinkAndReturnsToLogin() throws Exception {
		Contacts contacts = login(ID, PASSWORD);
		// Kept so the old listener can be checked after Contacts finishes.
		StatusListener old = contacts.statusListener;
		shadowOf(contacts).clickMenuItem(BaseActivity.MENU_LOGOUT);
		assertEquals(contacts.getString(R.string.logout_message), alertText());
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(old.isConnected());
		assertTrue(contacts.isFinishing());
		// the link's sender and the call-timeout scanner end with it
		assertTrue(waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(java.util.Arrays::stream)
				.noneMatch(e -> e.getClassName().matches("cn\\.hi\\.bar\\.api\\.(SocketClient\\$Sender|StatusListener\\$1)"))));
		// Logging in again after logout opens a new, connected link.
		Login login = next(contacts, Login.class);
		submit(login, String.valueOf(ID), PASSWORD);
		assertTrue(next(login, Contacts.class).statusListener.isConnected());
	}

	@Test
	public void exitClosesTheApp() throws Exception {
		StatusListener listener = login(ID, PASSWORD).statusListener;
		// Exit from MyInfo's menu; once the screen is destroyed, the listener's link must be
		// closed.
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
		// Back, call and end-call on Contacts each raise the exit alert. Earlier alerts are
		// dismissed first, so alertText reads the new one.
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
			// The screen's name is the assertion message, so a failure names the screen.
			assertEquals(screen.getSimpleName(), contacts.getString(R.string.exit_message), alertText());
		}
	}

	@Test
	public void lostLinkShowsTheNetworkDialogAndTryAgainGoesToLogin() throws Exception {
		login(ID, PASSWORD);
		// the dial pad, opened from Room and closed again, leaves Room in front
		ActivityController<Room> room = Robolectric.buildActivity(Room.class).setup();
		room.get().findViewById(R.id.room_quickcall_btn).performClick();
		// Room is paused while the pad runs and resumed only after the pad is destroyed, the order
		// Android would use.
		room.pause();
		ActivityController<QuickCall> dial = Robolectric.buildActivity(QuickCall.class,
				shadowOf(room.get()).getNextStartedActivity()).setup();
		dial.get().findViewById(R.id.cancel_btn).performClick();
		dial.pause().stop().destroy();
		room.resume();
		// Dropping the server side of every link must raise the network alert on the front screen.
		servers.dropLinks();
		assertTrue(waitFor(() -> room.get().getString(R.string.internet_exception).equals(alertText())));
		// The negative button finishes Room and starts Login.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(room.get().isFinishing());
		next(room.get(), Login.class);
	}

	@Test
	public void heartbeatIsAnswered() throws Exception {
		login(ID, PASSWORD);
		// One heartbeat from the server must get exactly one answer.
		servers.heartbeat();
		assertTrue(waitFor(() -> servers.heartbeatAnswers.get() == 1));
	}
}
