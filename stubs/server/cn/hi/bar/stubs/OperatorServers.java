/*
 * Stand-in for the operator's three servers, all on 127.0.0.1: the gate (reached through the JVM's
 * http.proxyHost/http.proxyPort, since the app names http://gate.example/webservice_ssp.cfm), the
 * SOAP web service that keeps each account's groups and contacts in memory, and the conference
 * server that speaks Protocol.Message frames through the app's own RC4. Tests start it in-process;
 * main() starts it alone with accounts "id:password" from the command line or stubs/accounts.txt.
 */
package cn.hi.bar.stubs;

import cn.hi.bar.api.Protocol;
import cn.hi.bar.api.RC4;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

public class OperatorServers {
	private static final int FRAME = Protocol.BUF_MAX_LENGTH;

	private final String mainKey = "mk" + Long.toHexString(System.nanoTime() & 0xffffffL);
	private final String subKey = "sk" + Long.toHexString(System.nanoTime() >>> 8 & 0xffffffL);
	/** Heartbeat answers (1233) read from the app. */
	public final AtomicInteger heartbeatAnswers = new AtomicInteger();

	private final Map<Integer, Account> accounts = new LinkedHashMap<Integer, Account>();
	private final List<Connection> connections = new CopyOnWriteArrayList<Connection>();
	private long groupSeq, contactSeq;
	private int crnSeq = 100;
	private HttpServer http;
	private ServerSocket conference;

	static class Account {
		final String password;
		final Map<Long, String> groups = new LinkedHashMap<Long, String>();
		final Map<Long, String[]> contacts = new LinkedHashMap<Long, String[]>(); // group, name, phone, icon
		final Map<String, Integer> meeting = new LinkedHashMap<String, Integer>(); // phone -> crn

		Account(String password) {
			this.password = password;
		}
	}

	public OperatorServers(Map<Integer, String> idsAndPasswords) {
		for (Map.Entry<Integer, String> e : idsAndPasswords.entrySet()) {
			accounts.put(e.getKey(), new Account(e.getValue()));
		}
	}

	/** Starts all three on 127.0.0.1 (port 0 picks free ports); returns the gate's (proxy) port. */
	public int start(int httpPort, int conferencePort) throws IOException {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		conference = new ServerSocket(conferencePort, 50, local);
		http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
		http.createContext("/webservice_ssp.cfm", this::gate);
		http.createContext("/service", this::service);
		http.start();
		Thread acceptor = new Thread(this::accept, "conference");
		acceptor.setDaemon(true);
		acceptor.start();
		return http.getAddress().getPort();
	}

	public void stop() throws IOException {
		http.stop(0);
		conference.close();
		for (Connection c : connections) {
			c.socket.close();
		}
	}

	// ---------------------------------------------------------------- gate

	private void gate(HttpExchange ex) throws IOException {
		String answer = "127.0.0.1|" + conference.getLocalPort() + "|http://127.0.0.1:"
				+ http.getAddress().getPort() + "/service|" + mainKey + "|" + subKey;
		reply(ex, 200, "text/plain", answer + "\n");
	}

	// ---------------------------------------------------------------- web service

	private void service(HttpExchange ex) throws IOException {
		String method;
		Map<String, String> p = new LinkedHashMap<String, String>();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Node call = ((Element) factory.newDocumentBuilder().parse(ex.getRequestBody())
					.getElementsByTagNameNS("*", "Body").item(0)).getFirstChild();
			while (call.getNodeType() != Node.ELEMENT_NODE) {
				call = call.getNextSibling();
			}
			method = call.getLocalName();
			for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					p.put(n.getLocalName(), n.getTextContent());
				}
			}
		} catch (Exception e) {
			fault(ex, "bad request");
			return;
		}
		String result;
		synchronized (this) {
			Account a = accounts.get(parseInt(p.get("Hi8ID")));
			if (a == null || !a.password.equals(p.get("Hi8PWD"))) {
				fault(ex, "wrong id or password");
				return;
			}
			result = call(a, method, p);
		}
		if (result == null) {
			fault(ex, "unknown call " + method);
			return;
		}
		reply(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><"
				+ method + "Response xmlns=\"http://pbx.example/\"><" + method + "Result>" + escape(result)
				+ "</" + method + "Result></" + method + "Response></soap:Body></soap:Envelope>");
	}

	private String call(Account a, String method, Map<String, String> p) {
		StringBuilder rows = new StringBuilder();
		switch (method) {
		case "QueryAllGroupList":
			for (Map.Entry<Long, String> g : a.groups.entrySet()) {
				rows.append(row("GroupID", g.getKey(), "GroupName", g.getValue()));
			}
			return table(rows);
		case "QueryAllContactList":
			for (Map.Entry<Long, String[]> c : a.contacts.entrySet()) {
				String[] v = c.getValue();
				rows.append(row("ContactID", c.getKey(), "GroupID", v[0], "ContactName", v[1],
						"ContactPhone", v[2], "ContactIcon", v[3]));
			}
			return table(rows);
		case "QueryHi8AllStatus":
			for (Map.Entry<String, Integer> m : a.meeting.entrySet()) {
				rows.append(row("MemberPhone", m.getKey(), "MemberPosition", "member", "MemberStatus", 2,
						"MemberCrn", m.getValue()));
			}
			return table(rows);
		case "InsertGroup":
			a.groups.put(++groupSeq, p.get("GroupName"));
			return String.valueOf(groupSeq);
		case "UpdateGroup":
			a.groups.put(Long.parseLong(p.get("GroupID")), p.get("GroupName"));
			return "1";
		case "DeleteGroup":
			long group = Long.parseLong(p.get("GroupID"));
			a.groups.remove(group);
			a.contacts.values().removeIf(c -> Long.parseLong(c[0]) == group);
			return "1";
		case "InsertContact":
			a.contacts.put(++contactSeq, contact(p));
			return String.valueOf(contactSeq);
		case "UpdateContact":
			a.contacts.put(Long.parseLong(p.get("ContactID")), contact(p));
			return "1";
		case "DeleteContact":
			a.contacts.remove(Long.parseLong(p.get("ContactID")));
			return "1";
		default:
			return null;
		}
	}

	private static String[] contact(Map<String, String> p) {
		return new String[] { p.get("GroupID"), p.get("ContactName"), p.get("ContactPhone"),
				p.get("ContactIcon") };
	}

	/** One table row; values are URL-encoded the way the app's parsers decode them. */
	private static String row(Object... namesAndValues) {
		StringBuilder row = new StringBuilder("<Table>");
		for (int i = 0; i < namesAndValues.length; i += 2) {
			row.append("<" + namesAndValues[i] + ">")
					.append(URLEncoder.encode(String.valueOf(namesAndValues[i + 1]), StandardCharsets.UTF_8))
					.append("</" + namesAndValues[i] + ">");
		}
		return row.append("</Table>").toString();
	}

	private static String table(StringBuilder rows) {
		return "<NewDataSet>" + rows + "</NewDataSet>";
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void fault(HttpExchange ex, String why) throws IOException {
		reply(ex, 500, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(why)
				+ "</faultstring></soap:Fault></soap:Body></soap:Envelope>");
	}

	private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	// ---------------------------------------------------------------- conference server

	class Connection implements Runnable {
		final Socket socket;
		Integer signedIn;

		Connection(Socket socket) {
			this.socket = socket;
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				byte[] frame = new byte[FRAME];
				while (true) {
					in.readFully(frame);
					handle(read(frame));
				}
			} catch (IOException e) {
				// the app closed the link
			} finally {
				connections.remove(this);
			}
		}

		private void handle(Protocol.Message m) throws IOException {
			Protocol.Message answer = Protocol.createMessage();
			synchronized (OperatorServers.this) {
				Account a = signedIn == null ? null : accounts.get(signedIn);
				if (m.MessageHead == Protocol.CBC_SSP_SIGN_IN) {
					Account asked = accounts.get(m.ConfId);
					answer.MessageHead = Protocol.CBC_SSP_SIGN_IN_FA;
					if (asked == null || !asked.password.equals(m.ConfPwd)) {
						answer.ReasonCode = Protocol.ERROR_SIGN_IN_PASSWORD;
					} else if (signedInElsewhere(m.ConfId, this)) {
						answer.ReasonCode = Protocol.ERROR_SIGN_IN_EXISTED;
					} else {
						answer.MessageHead = Protocol.CBC_SSP_SIGN_IN_OK;
						signedIn = m.ConfId;
					}
				} else if (m.MessageHead == Protocol.CBC_VALIDATE_CONNECTION_OK) {
					heartbeatAnswers.incrementAndGet();
					return;
				} else if (a == null) {
					return;
				} else if (m.MessageHead == Protocol.CBC_INVITE_MEMBER_TO_MAINCONF) {
					a.meeting.put(m.MemberPhoneNum, ++crnSeq);
					answer.MessageHead = Protocol.CBC_INVITE_MEMBER_TO_MAINCONF_OK;
					answer.MemberPhoneNum = m.MemberPhoneNum;
					answer.MemberCrn = crnSeq;
				} else if (m.MessageHead == Protocol.CBC_MOVE_MEMBER_OUT) {
					String phone = m.MemberPhoneNum;
					for (Map.Entry<String, Integer> e : a.meeting.entrySet()) {
						if (m.MemberCrn != 0 && e.getValue() == m.MemberCrn) {
							phone = e.getKey();
						}
					}
					Integer crn = a.meeting.remove(phone);
					answer.MessageHead = Protocol.CBC_MOVE_MEMBER_OUT_OK;
					answer.MemberPhoneNum = phone;
					answer.MemberCrn = crn == null ? m.MemberCrn : crn;
				} else {
					return;
				}
			}
			send(answer);
		}

		synchronized void send(Protocol.Message m) throws IOException {
			socket.getOutputStream().write(seal(m, m.MessageHead / 1000 == 2 ? mainKey : subKey));
			socket.getOutputStream().flush();
		}
	}

	/** The frame of a message as it goes over the link: bytes 8..75 through RC4 with this key. */
	public static byte[] seal(Protocol.Message m, String key) {
		byte[] bytes = m.makeBytes().array();
		byte[] sealed = RC4.RC4_EncryptionBuffer(Arrays.copyOfRange(bytes, 8, FRAME - 4), key);
		System.arraycopy(sealed, 0, bytes, 8, sealed.length);
		return bytes;
	}

	private Protocol.Message read(byte[] frame) {
		int head = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).getInt();
		byte[] open = RC4.RC4_DecryptionBuffer(Arrays.copyOfRange(frame, 8, FRAME - 4),
				head / 1000 == 2 ? mainKey : subKey);
		byte[] bytes = frame.clone();
		System.arraycopy(open, 0, bytes, 8, open.length);
		Protocol.Message m = Protocol.createMessage();
		m.makeObject(ByteBuffer.wrap(bytes));
		return m;
	}

	private boolean signedInElsewhere(int id, Connection asking) {
		for (Connection c : connections) {
			if (c != asking && c.signedIn != null && c.signedIn == id && !c.socket.isClosed()) {
				return true;
			}
		}
		return false;
	}

	private void accept() {
		try {
			while (true) {
				Connection c = new Connection(conference.accept());
				connections.add(c);
				new Thread(c, "conference-link").start();
			}
		} catch (IOException e) {
			// stopped
		}
	}

	/** Sends the 1232 heartbeat on every open link; the answers are counted in heartbeatAnswers. */
	public void heartbeat() throws IOException {
		Protocol.Message m = Protocol.createMessage();
		m.MessageHead = Protocol.CBC_VALIDATE_CONNECTION;
		for (Connection c : connections) {
			c.send(m);
		}
	}

	/** A member of id's meeting hangs up: the server reports 8021 with the member's crn. */
	public void hangUp(int id, String phone) throws IOException {
		Protocol.Message m = Protocol.createMessage();
		m.MessageHead = Protocol.CBC_MOVE_MEMBER_OUT_OK;
		m.MemberPhoneNum = phone;
		synchronized (this) {
			Integer crn = accounts.get(id).meeting.remove(phone);
			if (crn == null) {
				return;
			}
			m.MemberCrn = crn;
		}
		for (Connection c : connections) {
			if (c.signedIn != null && c.signedIn == id) {
				c.send(m);
			}
		}
	}

	/** Closes every open conference link, as a server that goes away does. */
	public void dropLinks() throws IOException {
		for (Connection c : connections) {
			c.socket.close();
		}
	}

	public synchronized Map<Long, String> groups(int id) {
		return new LinkedHashMap<Long, String>(accounts.get(id).groups);
	}

	public synchronized Map<Long, String[]> contacts(int id) {
		return new LinkedHashMap<Long, String[]>(accounts.get(id).contacts);
	}

	public synchronized Map<String, Integer> meeting(int id) {
		return new LinkedHashMap<String, Integer>(accounts.get(id).meeting);
	}

	/** Arguments: [gatePort [conferencePort]] then accounts as id:password (else stubs/accounts.txt). */
	public static void main(String[] args) throws Exception {
		Map<Integer, String> ids = new LinkedHashMap<Integer, String>();
		int[] ports = new int[2];
		int n = 0;
		for (String arg : args) {
			if (arg.contains(":")) {
				ids.put(Integer.parseInt(arg.substring(0, arg.indexOf(':'))), arg.substring(arg.indexOf(':') + 1));
			} else if (n < 2) {
				ports[n++] = Integer.parseInt(arg);
			}
		}
		if (ids.isEmpty()) {
			for (String line : Files.readAllLines(Paths.get("stubs/accounts.txt"))) {
				String[] f = line.trim().split("\\s+");
				if (f.length == 2 && !line.startsWith("#")) {
					ids.put(Integer.parseInt(f[0]), f[1]);
				}
			}
		}
		final OperatorServers servers = new OperatorServers(ids);
		int gate = servers.start(ports[0], ports[1]);
		System.out.println("gate/web service on 127.0.0.1:" + gate + " (run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="
				+ gate + "), conference server on 127.0.0.1:" + servers.conference.getLocalPort() + ", accounts " + ids.keySet());
		new Timer(false).schedule(new TimerTask() {
			public void run() {
				try {
					servers.heartbeat();
				} catch (IOException e) {
					// a link closed meanwhile
				}
			}
		}, 30000, 30000);
	}
}
