/*
 * Keeps a non-blocking TCP link to the conference server and moves Messages between it and two
 * queues. The constructor asks the gate service for the host, port, a URL and two keys, then
 * connects. Once the connection completes, checkContection starts the Sender thread, which takes
 * from the send queue, encrypts each message and writes it. Meanwhile run, driven by the selector,
 * reads whole 80-byte records, decrypts them and puts them on the receive queue. Failures go
 * through interrupt, which stops both loops via the shared signal flag and queues a
 * CBC_INTERNET_CONNECTION_INTERRUPT message for the consumer.
 */
package cn.hi.bar.api;

import android.util.Log;

import cn.hi.bar.api.Protocol.Message;
import cn.hi.bar.model.ContactStatus;
import cn.hi.bar.model.User;
import cn.hi.bar.util.InternetException;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

public class SocketClient implements Closeable, Runnable {
	private static final String LOG_TAG = "SocketClient";

	private String host;
	private int port;
	private String mainKey;
	private String subKey;
	private InetSocketAddress ip;
	private SocketChannel client;
	private Selector selector;

	private LinkedBlockingQueue<Message> sendMessagesQueue;
	private LinkedBlockingQueue<Message> receiveMessagesQueue;

	/**
	 * Put on the receive queue on every interrupt; the same object is reused each time.
	 */
	Message connectionInterruptMessage;

	private Sender sender;
	/**
	 * Cleared by shutdown; the selector loop and the Sender loop both test it before each round.
	 */
	private volatile boolean signal = true;
	private Thread senderThread;
	// Kept between reads, so a message that arrives in parts is decoded once it is whole.
	private ByteBuffer read_buf = ByteBuffer.allocate(Protocol.BUF_MAX_LENGTH);

	private final ReentrantLock lock = new ReentrantLock();

	SocketClient(LinkedBlockingQueue<Message> sendMessagesQueue,
			LinkedBlockingQueue<Message> receiveMessagesQueue)
			throws InternetException {

		this.sendMessagesQueue = sendMessagesQueue;
		this.receiveMessagesQueue = receiveMessagesQueue;

		String gateInfo = null;

		try {
			gateInfo = Hi8GateValidation.Hi8GateValidation("http://gate.example/webservice_ssp.cfm",
					User.usersid.toString(), User.password);

		} catch (Exception e) {
			if (ContactStatus.debuging)
				Log.e(LOG_TAG, "Can`t get Gate Information", e);
			throw new InternetException(e);
		}

		if (gateInfo != null) {
			if (ContactStatus.debuging)
				Log.e(LOG_TAG, "Gate ok");
			// The reply is split on '|' into host, port, URL, main key and sub key. Fewer than
			// five parts throws ArrayIndexOutOfBoundsException. A null reply leaves the client
			// unconnected, with these fields still null.
			String[] ss = gateInfo.split("\\|");
			host = ss[0];
			port = Integer.parseInt(ss[1]);

			LocalAccessor.URL = ss[2];
			mainKey = ss[3];
			subKey = ss[4];

			ip = new InetSocketAddress(host, port);

			connectionInterruptMessage = Protocol.createMessage();
			connectionInterruptMessage.MessageHead = Protocol.CBC_INTERNET_CONNECTION_INTERRUPT;
			sender = new Sender();
			init();

		}
	}

	private void init() throws InternetException {

		try {
			client = SocketChannel.open();
			client.configureBlocking(false);
			selector = Selector.open();
			// OP_CONNECT is registered before connect, so a connection still pending is reported
			// to run's select loop.
			client.register(selector, SelectionKey.OP_CONNECT);
			boolean connectOk = client.connect(ip);
			if (connectOk) {
				if (ContactStatus.debuging)
					Log.w(LOG_TAG, "connect Ok");
				// No connect event follows a connect that is already done.
				checkContection();
			} else if (ContactStatus.debuging)
				Log.w(LOG_TAG, "connect failed");

		} catch (Exception e) {
			if (ContactStatus.debuging)
				Log.e(LOG_TAG, "Can`t create SocketClient", e);
			shutdown();
			throw new InternetException(e);
		}

	}

	/**
	 * Shared by every failure path: it closes the link and stops the loops before the consumer of
	 * the receive queue is told.
	 */
	private void interrupt() {
		shutdown();
		sendInternetConnectionInterruptMessage();

	}

	private void sendInternetConnectionInterruptMessage() {
		try {
			receiveMessagesQueue.put(connectionInterruptMessage);
		} catch (InterruptedException e1) {
			if (ContactStatus.debuging)
				Log.e(LOG_TAG, "send message queue put() method error", e1);

		} catch (Exception e) {
			if (ContactStatus.debuging)
				Log.e(LOG_TAG, "sendInternetConnectionInterruptMessage() error",
						e);

		}
	}

	public void run() {

		try {

			while (signal) {
				// Blocks until a key is ready or close() wakes the selector.
				int nsel = selector.select();

				if (nsel == 0) {
					continue;
				}

				Set<SelectionKey> keys = selector.selectedKeys();
				for (SelectionKey key : keys) {
					// A connect event finishes the connection and switches the key to reads, so
					// later rounds see only read events.
					if (key.isConnectable()) {
						checkContection();
					} else if (key.isReadable()) {
						recieveMessage();
					}
					keys.remove(key);
				}
			}

		} catch (IOException e) {
			if (ContactStatus.debuging)
				Log.e(LOG_TAG, "internet connection exception", e);
			interrupt();
		}
	}

	/**
	 * Reads until the channel has nothing more. Each time read_buf fills to 80 bytes, the head is
	 * read in native order to choose a key, bytes 8 to 75 are decrypted, and the record is decoded
	 * and queued. A partial record stays in read_buf for the next read event.
	 */
	private void recieveMessage() {
		// read buffer
		lock.lock();
		try {
			int count;
			while ((count = client.read(read_buf)) > 0) {
				if (read_buf.hasRemaining()) {
					continue;
				}
				Message recieveMessage = Protocol.createMessage();

				read_buf.clear();
				read_buf.order(ByteOrder.nativeOrder());
				int messageHead = read_buf.getInt();
				System.out.println(messageHead);
				read_buf.rewind();
				byte[] bytes = read_buf.array();
				// Only the 68 bytes after MessageHead and ConfId are ciphered. The head stays
				// plain so the key can be chosen from it, and FreeData in the last 4 bytes is also
				// left plain.
				byte[] debytes = new byte[Protocol.BUF_MAX_LENGTH - 12];

				System.arraycopy(bytes, 8, debytes, 0,
						Protocol.BUF_MAX_LENGTH - 12);

				// Heads 2000 to 2999, the CBC_SSP_* codes, use mainKey. Others use subKey, such as
				// 1226 or 8008, which give 1 and 8 after division. sendMessage applies the same
				// rule.
				if (messageHead / 1000 == 2) {
					debytes = RC4.RC4_DecryptionBuffer(debytes, this.mainKey);
				} else {
					debytes = RC4.RC4_DecryptionBuffer(debytes, this.subKey);
				}

				System.arraycopy(debytes, 0, bytes, 8, Protocol.BUF_MAX_LENGTH
						- 12);
				// Wrapping the same array gives a buffer positioned at 0, so makeObject reads the
				// record from its start.
				read_buf = ByteBuffer.wrap(bytes);

				recieveMessage.makeObject(read_buf);
				receiveMessagesQueue.put(recieveMessage);
				read_buf.clear();

				if (ContactStatus.debuging)
					Log.d(LOG_TAG,
							"Recieve" + " MessageHead = "
									+ recieveMessage.MessageHead + ", crn = "
									+ recieveMessage.MemberCrn + ", phone = "
									+ recieveMessage.MemberPhoneNum
									+ ", ReasonCode = "
									+ recieveMessage.ReasonCode);
			}
			// End of stream: the server closed the link, which is handled like a reset link.
			if (count < 0) {
				throw new IOException("connection closed by the server");
			}
		} catch (Exception e) {
			if (ContactStatus.debuging)
				Log.e(LOG_TAG, "receive message exception", e);
			interrupt();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Reached from the selector thread and the Sender thread alike. Afterwards isConnected reports
	 * false because client is null.
	 */
	public void shutdown() {
		try {
			signal = false;
			close();
		} catch (IOException e) {
			if (ContactStatus.debuging)
				Log.e(LOG_TAG, "Shutdown Socket Client error", e);
		} finally {
			client = null;
			selector = null;
			// The sender may be waiting for a message that will not come.
			if (senderThread != null) {
				senderThread.interrupt();
			}
		}

	}

	public void close() throws IOException {

		if (client != null)
			client.close();
		if (selector != null) {
			// Wakes a thread blocked in select, so run returns to its loop test and sees signal is
			// false.
			selector.wakeup();
			selector.close();
		}

	}

	private class Sender implements Runnable {
		private final ReentrantLock lock = new ReentrantLock();

		public void run() {
			try {

				// Ends when shutdown interrupts a waiting take, or when signal is false after a
				// message has been sent.
				while (signal) {
					sendMessage(sendMessagesQueue.take());
				}

			} catch (InterruptedException e) {
				if (ContactStatus.debuging)
					Log.e(LOG_TAG, "send message queue take() method error", e);
			} catch (Exception e) {
				if (ContactStatus.debuging)
					Log.e(LOG_TAG, "internal error", e);
			}

		}

		private void sendMessage(Message sendMessage) {
			lock.lock();
			try {
				if (sendMessage != null) {
					ByteBuffer write_buf = sendMessage.makeBytes();
					byte[] bytes = write_buf.array();
					byte[] enbytes = new byte[Protocol.BUF_MAX_LENGTH - 12];

					System.arraycopy(bytes, 8, enbytes, 0,
							Protocol.BUF_MAX_LENGTH - 12);

					if (sendMessage.MessageHead / 1000 == 2)
						enbytes = RC4.RC4_EncryptionBuffer(enbytes, mainKey);
					else
						enbytes = RC4.RC4_EncryptionBuffer(enbytes, subKey);

					System.arraycopy(enbytes, 0, bytes, 8,
							Protocol.BUF_MAX_LENGTH - 12);

					write_buf = ByteBuffer.wrap(bytes);

					// The channel is non-blocking, so one write may send only part of the 80
					// bytes; the loop retries until all are written.
					while (write_buf.hasRemaining()) {
						client.write(write_buf);
					}
					write_buf.clear();

					if (ContactStatus.debuging)
						Log.d(LOG_TAG, "Send" + " MessageHead = "
								+ sendMessage.MessageHead + " phone = "
								+ sendMessage.MemberPhoneNum);
				}
			} catch (Exception e) {
				if (ContactStatus.debuging)
					Log.e(LOG_TAG, "send message exception", e);
				interrupt();
			} finally {
				lock.unlock();
			}
		}

	}

	private void checkContection() {
		try {
			if (client.isConnectionPending()) {
				client.finishConnect();
			}
			// Replaces the OP_CONNECT interest with OP_READ; a new Sender thread starts on each
			// completed connection.
			client.register(selector, SelectionKey.OP_READ);

			senderThread = new Thread(sender);
			senderThread.start();
		} catch (Exception e) {
			if (ContactStatus.debuging)
				Log.e(LOG_TAG, "check connection exception", e);
			interrupt();
		}

	}

	public boolean isConnected() {
		return client != null ? client.isConnected() : false;
	}
}
