/*
 * Stand-in for the lock center and the relay server (TLS), for tests and local runs only.
 * It greets, names itself as the relay, opens sessions it knows, passes relayed 20-byte
 * packets to standin.lock.LockStandIn and sends back the lock's answers and logs.
 */
package standin.relay;

import com.norrira.ltcontrol.protocol.ConnTimeout;
import com.norrira.ltcontrol.protocol.GetRelayServerResponse;
import com.norrira.ltcontrol.protocol.LogReadResponse;
import com.norrira.ltcontrol.protocol.M2MLTCtrlProtocolBase;
import com.norrira.ltcontrol.protocol.M2MLTCtrlProtocolFactory;
import com.norrira.ltcontrol.protocol.RelayMessage;
import com.norrira.ltcontrol.protocol.SessionRequest;
import com.norrira.ltcontrol.protocol.SessionResponse;
import com.norrira.ltcontrol.protocol.Start;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import standin.lock.LockStandIn;

public class RelayServer {
	/** Test key store (PKCS12, password "standin", alias "relay"), relative to the project. */
	public static final String KEY_STORE = "stubs/standin/relay/relay-test.p12";
	private static final char[] PASSWORD = "standin".toCharArray();
	private static final int IDLE_MILLIS = 60000;

	private final int mPort;
	private final String mRelayHost;
	private final LockStandIn mLock;
	private final Map<Integer, String> mSessions = new ConcurrentHashMap<Integer, String>();
	private KeyStore mKeyStore;
	private SSLServerSocket mServer;
	private final Set<Socket> mClients = ConcurrentHashMap.newKeySet();
	private volatile boolean mTamper = false;
	private volatile boolean mHangUp = false;

	/** port 0 picks a free port; relayHost is the name handed out for the relay (this server). */
	public RelayServer(int port, String relayHost, LockStandIn lock) {
		mPort = port;
		mRelayHost = relayHost;
		mLock = lock;
	}

	public void addSession(int sessionId, String sessionKey) {
		mSessions.put(sessionId, sessionKey);
	}

	/** When set, every relayed answer has one MAC bit flipped on its way to the app. */
	public void setTamper(boolean tamper) {
		mTamper = tamper;
	}

	/** When set, the relay closes a session's connection at its next frame instead of answering it. */
	public void setHangUp(boolean hangUp) {
		mHangUp = hangUp;
	}

	/** Connections of the app that the server has not yet seen closed. */
	public int openConnections() {
		return mClients.size();
	}

	public X509Certificate getCertificate() throws GeneralSecurityException, IOException {
		return (X509Certificate) keyStore().getCertificate("relay");
	}

	public int getPort() {
		return mServer.getLocalPort();
	}

	public void start() throws IOException, GeneralSecurityException {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore(), PASSWORD);
		SSLContext context = SSLContext.getInstance("TLSv1.2");
		context.init(kmf.getKeyManagers(), null, null);
		mServer = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(mPort, 50,
				InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!mServer.isClosed()) {
					try {
						final Socket client = mServer.accept();
						new Thread(new Runnable() {
							@Override
							public void run() {
								serve(client);
							}
						}, "RelayServer-client").start();
					} catch (IOException e) {
						// closed by stop()
					}
				}
			}
		}, "RelayServer");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public void stop() {
		try {
			if (mServer != null)
				mServer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private synchronized KeyStore keyStore() throws GeneralSecurityException, IOException {
		if (mKeyStore == null) {
			mKeyStore = KeyStore.getInstance("PKCS12");
			InputStream in = new FileInputStream(KEY_STORE);
			try {
				mKeyStore.load(in, PASSWORD);
			} finally {
				in.close();
			}
		}
		return mKeyStore;
	}

	private void serve(Socket client) {
		boolean session = false;
		mClients.add(client);
		try {
			client.setSoTimeout(IDLE_MILLIS);
			DataInputStream in = new DataInputStream(client.getInputStream());
			OutputStream out = client.getOutputStream();
			// Greeting: a start frame of 20 bytes, read raw by the lock center's client and as a
			// frame by the relay's.
			Start start = new Start();
			start.setData(new byte[12]);
			send(out, start);
			while (true) {
				M2MLTCtrlProtocolBase frame;
				try {
					frame = read(in);
				} catch (SocketTimeoutException e) {
					if (session)
						send(out, new ConnTimeout());
					break;
				}
				if (frame == null || (session && mHangUp))
					break;
				switch (frame.getType()) {
				case M2MLTCtrlProtocolFactory.RELAYBALANCE_REQUEST:
					GetRelayServerResponse relay = new GetRelayServerResponse();
					relay.setServer(mRelayHost, getPort());
					send(out, relay);
					break;
				case M2MLTCtrlProtocolFactory.SESSION_REQUEST:
					SessionRequest request = (SessionRequest) frame;
					String key = mSessions.get(request.getSessionId());
					session = key != null && key.equals(request.getSessionKey());
					if (session)
						mLock.openSession(request.getNonce());
					SessionResponse response = new SessionResponse();
					response.setFeedbackCode(session ? 0 : 1);
					send(out, response);
					break;
				case M2MLTCtrlProtocolFactory.MESSAGE_RELAY:
					if (session)
						relay(out, ((RelayMessage) frame).getBleCmd());
					break;
				case M2MLTCtrlProtocolFactory.LOG_READ_REQUEST:
					if (session) {
						byte[] request_data = frame.getData();
						int capacity = (request_data[0] & 0xff) | ((request_data[1] & 0xff) << 8);
						LogReadResponse logs = new LogReadResponse();
						logs.setData(lockLogs(capacity));
						send(out, logs);
					}
					break;
				default:
					break;
				}
			}
		} catch (IOException e) {
			// the app closed the connection
		} finally {
			mClients.remove(client);
			if (session)
				mLock.closeSession();
			try {
				client.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private void relay(OutputStream out, byte[] packet) throws IOException {
		for (byte[] answer : mLock.receive(packet)) {
			if (mTamper)
				answer[19] ^= 0x01;
			RelayMessage message = new RelayMessage();
			message.setBleCmd(answer);
			send(out, message);
		}
	}

	/** The lock's log records 1..capacity back to back, oldest first; empty slots are zeros. */
	private byte[] lockLogs(int capacity) {
		ByteArrayOutputStream logs = new ByteArrayOutputStream();
		for (int index = 1; index <= capacity; index++) {
			byte[] record = mLock.logRecord(index);
			logs.write(record, 0, record.length);
		}
		return logs.toByteArray();
	}

	/** Reads one frame; null at the end of the stream. A frame of an unknown type is read as a start frame, which is ignored. */
	private static M2MLTCtrlProtocolBase read(DataInputStream in) throws IOException {
		byte[] type = new byte[4];
		byte[] length = new byte[4];
		try {
			in.readFully(type);
		} catch (EOFException e) {
			return null;
		}
		in.readFully(length);
		M2MLTCtrlProtocolBase frame = M2MLTCtrlProtocolFactory.createProtocol(type);
		if (frame == null)
			frame = new Start();
		frame.setDataLength(length);
		byte[] data = new byte[frame.getDataLength()];
		in.readFully(data);
		frame.setData(data);
		return frame;
	}

	private static void send(OutputStream out, M2MLTCtrlProtocolBase frame) throws IOException {
		synchronized (out) {
			out.write(frame.getBytes());
			out.flush();
		}
	}
}
