/*
 * Drives a lock remotely over TLS rather than Bluetooth, reusing the BLE controller's commands by
 * wrapping each encrypted 20-byte BLE frame in relay protocol messages. Connecting runs in a
 * background task: it asks a lock center for a relay host and port, opens a TLS socket to that
 * relay, waits for its START message, then sends a session request carrying the session id, key
 * and a fresh nonce. Commands are encrypted with the lock's LTK and that nonce and written by
 * SendMsgAsyncTask. After the first successful write, a continuous worker polls the socket with
 * msgRead and passes each decoded message to SocketReadHandler on the main thread. Writes, polls
 * and the closing of the socket all hold M2MSocketMutex, and each successful write arms a
 * 15-second timer that ends the session unless a relay or log reply cancels it first.
 */
package com.norrira.ltcontrol;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.norrira.androidutils.utlis.M2MRandomUtils;
import com.norrira.androidutils.utlis.M2MStringUtils;
import com.norrira.ltcontrol.protocol.GetRelayServerResponse;
import com.norrira.ltcontrol.protocol.LogReadResponse;
import com.norrira.ltcontrol.protocol.M2MLTCtrlProtocolBase;
import com.norrira.ltcontrol.protocol.M2MLTCtrlProtocolFactory;
import com.norrira.ltcontrol.protocol.RelayMessage;
import com.norrira.ltcontrol.protocol.SessionRequest;
import com.norrira.ltcontrol.protocol.SessionResponse;
import com.norrira.stcontrol.M2MBLEController;
import com.norrira.stcontrol.M2MBLEProtocol;
import com.norrira.stcontrol.M2MBLEMessage;
import com.norrira.stcontrol.M2MLog;
import com.norrira.stcontrol.comparator.LogComparator;
import com.norrira.utils.M2MSSLSocketFactory;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;

import javax.net.ssl.SSLSocket;

public class M2MRemoteController extends M2MBLEController {
	private final static String TAG = "M2MRemoteController";

	/**
	 * Created once by init; getController returns null until init has been called with a non-null
	 * context.
	 */
	private static M2MRemoteController Instance = null;
	private M2MSSLSocketFactory mSSLSocketFactory = null;
	private SSLSocket mTLSSocket = null;
	
	/**
	 * Replaced by getNonce on every session request, then used as the nonce to encrypt, MAC and
	 * decrypt each relayed frame of that session.
	 */
	private byte[] mNonce = null;
	private int mSessionID= 0;
	private String mSessionKey = null;
	/**
	 * Started by the first successful send; it runs msgRead repeatedly until lockDisconnect stops
	 * it or the relay closes the stream.
	 */
	private M2MAsyncWorker mSocketReader = null;
	/**
	 * Set by logRead; only log entries with a larger id are kept in mLogCache.
	 */
	private int mStartLogId=0;
	
	private Handler mSocketReadHandler = new SocketReadHandler(this);
	private SendCmdTimer mSendCmdTimer = new SendCmdTimer(this);
	/**
	 * Posted by msgWrite 15 seconds ahead; a MESSAGE_RELAY or LOG_READ_RESPONSE reply removes it,
	 * otherwise it ends the session through SendCmdTimer and sessionTimeout.
	 */
	private Runnable mSendCmdTimeoutCallback = new Runnable() {
		@Override
		public void run() {
			mSendCmdTimer.sendEmptyMessage(0);
		}
	};
	
	//Socket related variables
	private String mRelayHost = null;
	private int mRelayPort = 0;
	
	/**
	 * One counter serves both directions: each outgoing frame increments it, and an accepted
	 * incoming frame replaces it with the lock's higher value. Connect and disconnect reset it to
	 * 0, so the first frame of a session carries 1.
	 */
	private int mMsgCounter = 0;
	private int mLastMsgCounter = 0;
	
	/**
	 * First 12 of the 16 bytes used to derive a new mKey; the RECV_MSG_MKEY_ADD_LTK reply stores
	 * them and the FB_MKEY_CREATED reply supplies the last 4, so the first must arrive before the
	 * second.
	 */
	private byte[] mPartNonce = null;
	
	/**
	 * A relayed BLE frame is 16 bytes of ciphertext followed by 4 bytes of MAC, which is how
	 * validateAndDecryptMessageIn splits it.
	 */
	protected static final int BLE_CMD_LEN = 20;
	/**
	 * The 16-byte plaintext holds a 2-byte counter, a 2-byte type and these 12 data bytes: 2 + 2 +
	 * 12 = 16.
	 */
	protected static final int BLE_CMD_DATA_LEN = 12;	//Data length in BLE/TCP packet
	protected static final int TCP_MSG_LEN = 60;		// Length of whole TCP message
	protected static final int SESSION_KEY_LEN = 16;
	protected static final int SESSION_ID_LEN = 4;
	protected static final int MSG_TYPE_LEN = 1;
	protected static final int LOG_START_ID_LEN = 2;
	
	// Reception message types
	protected static final int RECV_MSG_MKEY_ADD_LTK = 0x000E;

	public static final int REMOTE_LOG_BYTES = 9;			//bytes in remote communication (nonce is 12 bytes)
	public static final int REMOTE_IKEY_ROMID_BYTES = 8;	//rom ID is 8 bytes in iKey remote communication
	public static final int REMOTE_LOG_CAPACITY = 50;
	
	/**
	 * Repeated calls keep the first instance, but M2MSocketMutex.init runs on every call.
	 */
	public static void init(Context app_context){
		if(Instance == null && app_context != null){
			Instance = new M2MRemoteController(app_context);
		}
		M2MSocketMutex.init();
		
	}
	public static M2MRemoteController getController()
	{
		return Instance;
	}
	
	public M2MRemoteController(Context app_context){
		setApplicationContext(app_context);
		mSSLSocketFactory = new M2MSSLSocketFactory(app_context);
		mSocketReader = new M2MAsyncWorker();
	}
	
	/**
	 * Each call replaces the session nonce; it is called by sessionRequest, and any other call
	 * during a session would change the nonce used for later frames.
	 */
	public byte[] getNonce(){
		mNonce = M2MRandomUtils.genRandomByteArray(16);
		return mNonce;
	}
	/**
	 * Stores the credentials that sessionRequest sends, then connects; setSession stores them
	 * without connecting.
	 */
	public void lockConnect(int session_id,String session_key){
		mSessionID = session_id;
		mSessionKey = session_key;
		lockConnect();			
	}
	
	public void setSession(int session_id,String session_key){
		mSessionID = session_id;
		mSessionKey = session_key;
	}
	/**
	 * Ignored when no lock is set or a session is already started or connecting. Otherwise it
	 * reports onLockConnecting and leaves the network work to RequestSessionAsncTask.
	 */
	@Override
	public void lockConnect(){
		if (getLock() == null || mSessionStarted || mLockConnecting)
			return;

		// Reseting Message Counter		
		mMsgCounter = 0;
		mLastMsgCounter = 0;
		mLockConnecting = true;
		doCallback("onLockConnecting");
		new RequestSessionAsncTask().execute();
	}
	
	/**
	 * The timeout is cancelled first so it cannot fire on a closing session. The socket is closed
	 * in the background only if a session had started, while the reader stops and state is reset
	 * at once, so onLockDisconnected is reported before the close finishes.
	 */
	@Override
	public void lockDisconnect(){
		mSendCmdTimer.removeCallbacks(mSendCmdTimeoutCallback);
		if(mSessionStarted)
			new CloseSessionAsncTask().execute();		

		mSocketReader.stop();
		disconnect();
	}	
	
	private void disconnect() {
		mLockConnecting = false;
		mSessionStarted = false;
		mMsgCounter = 0;
		mLastMsgCounter = 0;

		doCallback("onLockDisconnected");
	}
	
	/**
	 * These command methods send only while a session is started, each as a 12-byte data block
	 * that writeSecureCmd encrypts and relays.
	 */
	@Override
	public void lockStateRequest(){
		if (!mSessionStarted)
			return;
		if(mSessionStarted)
		writeSecureCmd(M2MBLEProtocol.CMD_LOCK_STATE, new byte[BLE_CMD_DATA_LEN]);
	}
	
	@Override
	public void unLock(){
		if (!mSessionStarted)
			return;
		if(mSessionStarted)
			writeSecureCmd(M2MBLEProtocol.CMD_UNLOCK, new byte[BLE_CMD_DATA_LEN]);
	}
	
	@Override
	public void alarmSwitch(boolean on) {
		if (!mSessionStarted)
			return;

		if(mSessionStarted) {
			if (on)
				writeSecureCmd(M2MBLEProtocol.CMD_ARM_EX, new byte[BLE_CMD_DATA_LEN]);
			else
				writeSecureCmd(M2MBLEProtocol.CMD_DISARM_EX, new byte[BLE_CMD_DATA_LEN]);
		}
	}
	
	@Override
	public void mKeyRequest(long expiryTimestamp){		//unit in seconds as UNIX timestamp
		if (!mSessionStarted)
			return;
		if(mSessionStarted){
			byte[] data = null;
			// A zero expiry is sent as twelve 0xFF bytes. Otherwise the first four bytes of
			// convertTimeStamp's result are copied in reverse order, so {a,b,c,d} becomes d,c,b,a
			// followed by eight zero bytes.
			if(0L == expiryTimestamp){
				data = new byte[BLE_CMD_DATA_LEN];
				for(int i = 0;i < BLE_CMD_DATA_LEN; i ++){
					data[i] = (byte)0xFF;
					}
				}
			else{
				byte[] temp = convertTimeStamp(expiryTimestamp);
				data = new byte[BLE_CMD_DATA_LEN];
				for(int i = 0;i < 4; i ++){
					data[i] = temp[3-i];
				}
			}
			writeSecureCmd(M2MBLEProtocol.CMD_REQ_KEY, data);
		}
	}
	
	@Override
	public void mKeyReclaim(int mkeyID) {
		if (!mSessionStarted)
			return;

		if(mSessionStarted){
			byte[] data = new byte[BLE_CMD_DATA_LEN];
			data[0] = (byte)mkeyID;
			writeSecureCmd(M2MBLEProtocol.CMD_RECLAIM_MKEY, data);
		}
	}
	
	@Override
	public void mKeyReset() {
		if (!mSessionStarted)
			return;

		if(mSessionStarted)
			writeSecureCmd(M2MBLEProtocol.CMD_DEF_KEY, new byte[BLE_CMD_DATA_LEN]);
	}
	
	@Override
	public void sKeyPair() {
		//not supported in remote control
	}

	@Override
	public void sKeyPairCancel() {
		//not supported in remote control
	}

	@Override
	public void sKeyUnpair(String skeyRomId) {	
		if (!mSessionStarted)
			return;

		if(mSessionStarted){
			if (skeyRomId == null || skeyRomId.isEmpty()) {
				doCallback("onSKeyError", sKeyError.SKEY_INVALID_ROMID);
			} else {
				// The ROM id must decode to no more than 12 bytes, because every byte is copied
				// into the 12-byte block; shorter ids are zero-padded.
				byte[] romid = M2MStringUtils.hexStringToByteArray(skeyRomId);
				byte[] data = new byte[BLE_CMD_DATA_LEN];
				for(int i = 0;i < romid.length;i++){
					data[i] = romid[i];
				}
				writeSecureCmd(M2MBLEProtocol.CMD_UNPAIR_SKEY, data);
			}	
		}
	}
	
	@Override
	public void sKeyReset() {
		if (!mSessionStarted)
			return;

		if(mSessionStarted)
			writeSecureCmd(M2MBLEProtocol.CMD_RESET_KEY, new byte[BLE_CMD_DATA_LEN]);
	}

	@Override
	public void fingerprintAdd() {
		//not supported in remote control
	}

	@Override
	public void fingerprintDelete(int fpckeyID) {
		// not supported in remote control
		if (getLock().getType() != 3)
			return;
	}

	@Override
	public void fingerprintReset() {
		//not supported in remote control
		if (getLock().getType() != 3)
			return;
	}
	
	@Override
	public void setPermanentCombination(char[] comb, int combCount) {
		if (getLock().getType() != 3)
			return;		
	}

	/**
	 * Unlike the other commands, this one goes out as a plain LOG_READ_REQUEST and bypasses
	 * writeSecureCmd, so no encryption or command-rate check applies. The reply arrives through
	 * the LOG_READ_RESPONSE path of msgRead.
	 */
	@Override
	public void logRead(int startId){
		if (!mSessionStarted)
			return;

		if(mSessionStarted){
			mStartLogId = startId;
			// The request carries the lock's log capacity rather than startId, little-endian in
			// two bytes: a capacity of 300 is sent as 0x2C 0x01. startId is kept only to filter
			// the entries that come back.
			int read_start = mILock.getLogCapacity();
			byte[] data = new byte[LOG_START_ID_LEN];
			data[0] = (byte)(read_start & 0xff);
			data[1] = (byte)((read_start >> 8) & 0xff);
			mLogCache.clear();
			
			new SendMsgAsyncTask(M2MLTCtrlProtocolFactory.LOG_READ_REQUEST, data).execute();
		}
	}
	
	/**
	 * Drops the command with CMD_SENT_TOO_FAST when mCmdMgr refuses it. A frame that cannot be
	 * signed reports INVALID_BLE_MSG and ends the session.
	 */
	@Override
	protected void writeSecureCmd(int type, byte[] data){
		if(!mCmdMgr.isCmdSendable(type)){
			doCallback("onCommunicationError", CommError.CMD_SENT_TOO_FAST);
			return;
		}
		byte[] bytes = encryptMessage(type, data);
		if (bytes == null) {
			Log.w(TAG, "Failed to encrypt and sign BLE message");
			doCallback("onCommunicationError", CommError.INVALID_BLE_MSG);
			lockDisconnect();
			return;
		}
		// The command type is recorded before the asynchronous send, so mCmdMgr already tracks it
		// when the reply is handled.
		mCmdMgr.setCmd(type);		
		new SendMsgAsyncTask(M2MLTCtrlProtocolFactory.MESSAGE_RELAY, bytes).execute();		
	}
	
	
	/**
	 * Does nothing once the session has already ended, so a late timer firing after a disconnect
	 * produces no callback.
	 */
	private void sessionTimeout(){
		if(mSessionStarted){
			lockDisconnect();
			doCallback("onRemoteSessionTimeout");
		}
	}
	
	/**
	 * The reply is read as a 4-byte type, a 4-byte length and then the data. On an IO error,
	 * mRelayHost and mRelayPort keep their previous values, which start as null and 0.
	 */
	private void getRelayServer(String lockcenter_host, int lockcenter_port){
		// The lock center's socket is closed once it has named the relay, or on an IO error.
		try (SSLSocket lockcenter = (SSLSocket)mSSLSocketFactory.createSocket(lockcenter_host, lockcenter_port)) {
			InputStream response = lockcenter.getInputStream();
			// Greeting sent by the lock center on connect
			byte[] buffer = new byte[20];

			// The greeting's content is not inspected; it is read only to clear it before the
			// request is sent.
			response.read(buffer);

            M2MLTCtrlProtocolBase protocol = M2MLTCtrlProtocolFactory.createProtocol(M2MLTCtrlProtocolFactory.RELAYBALANCE_REQUEST);
            byte[] req = protocol.getBytes();
            OutputStream request = lockcenter.getOutputStream();
            request.write(req);
            
			response = lockcenter.getInputStream();

			buffer = new byte[4];			
			response.read(buffer);
			// The type read here must produce a GetRelayServerResponse, because the casts below
			// assume that class.
			protocol = M2MLTCtrlProtocolFactory.createProtocol(buffer);

			response.read(buffer);
			protocol.setDataLength(buffer);
			
			buffer = readData(response, protocol.getDataLength());
			protocol.setData(buffer);
			
			mRelayPort = ((GetRelayServerResponse)protocol).getServerPort();
			mRelayHost = ((GetRelayServerResponse)protocol).getServerHost();
			Log.d("debug", "ip: " + mRelayHost + " port: " + mRelayPort);
			
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * mTLSSocket stays open only when the relay's first message is START. In every other case,
	 * including an end of stream, which is an IOException, the socket is closed and the field is
	 * set to null, so later calls see no socket.
	 */
	private boolean tlsSocketCreate(String host, int port) {
		boolean socket_created = false;

		try {
			mTLSSocket = (SSLSocket)mSSLSocketFactory.createSocket(host, port);
			// Wait for relay server to send welcome message
			InputStream response = mTLSSocket.getInputStream();
			M2MLTCtrlProtocolBase protocol = readProtocol(response);
			if (protocol != null && protocol.getType() == M2MLTCtrlProtocolFactory.START)
				socket_created = true;

		}  catch (UnknownHostException e) { 
			e.printStackTrace(); 
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (!socket_created && mTLSSocket != null) {
				try {
					mTLSSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mTLSSocket = null;
			}
		}

		return socket_created;
	}
	/**
	 * Reads one framed message: a 4-byte type, a 4-byte length and exactly that many data bytes.
	 */
	private M2MLTCtrlProtocolBase readProtocol(InputStream response) throws EOFException {
		M2MLTCtrlProtocolBase protocol = null;
		
		if (response == null)
			return protocol;
		
		try {
			// Header: 4 bytes message type, then 4 bytes data length
			byte[] buffer = new byte[4];
			if (response.read(buffer) < 0)
				throw new EOFException();
			protocol = M2MLTCtrlProtocolFactory.createProtocol(buffer);
			// An unknown type or any other IO failure yields null, and callers treat null as no
			// message. The end of the stream before a header is thrown to the caller.
			if (protocol == null) {
				Log.e(TAG, "receive unknown protocol");
			} else {				
				response.read(buffer);
				protocol.setDataLength(buffer);
				// A length of zero means a message without a body, so setData is not called.
				if (protocol.getDataLength() != 0) {
					buffer = readData(response, protocol.getDataLength());
					protocol.setData(buffer);
				}
			}
		} catch (EOFException e) {
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			protocol = null;
		}
		
		return protocol;
	}
	
	/**
	 * Returns exactly length bytes or throws. A zero length returns an empty array, and a negative
	 * length or an early end of stream throws IOException.
	 */
	private static byte[] readData(InputStream in, int length) throws IOException {
		if (length < 0)
			throw new IOException("invalid data length: " + length);
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 1024));
		byte[] chunk = new byte[Math.min(length, 1024)];
		// Reads in chunks of at most 1024 bytes, and never past length. For 2500 bytes the reads
		// ask for 1024, 1024 and then 452.
		while (out.size() < length) {
			int n = in.read(chunk, 0, Math.min(chunk.length, length - out.size()));
			if (n < 0)
				throw new IOException("unexpected end of stream");
			out.write(chunk, 0, n);
		}
		return out.toByteArray();
	}
	
	/**
	 * Returns the relay's feedback code, where 0 means the session was accepted. It returns -1
	 * when there is no socket, no reply or an IO error, and any non-zero result closes and clears
	 * the socket.
	 */
	private int sessionRequest() {
		int fb_code = 0;

		if (mTLSSocket == null || mTLSSocket.isClosed()) {
			Log.e(TAG, "invalid socket.");
			return -1;
		}
		try{
    		// Building the request calls getNonce, so every session request starts a new nonce
    		// that both sides then use for that session's frames.
    		M2MLTCtrlProtocolBase protocol = M2MLTCtrlProtocolFactory.createProtocol(M2MLTCtrlProtocolFactory.SESSION_REQUEST);
            ((SessionRequest)protocol).setSessionId(mSessionID); 
            ((SessionRequest)protocol).setSessionKey(mSessionKey);
            ((SessionRequest)protocol).setNonce(getNonce());
            byte[] req = protocol.getBytes();
    		
            OutputStream request = mTLSSocket.getOutputStream();
            request.write(req);

			InputStream response = mTLSSocket.getInputStream();

            protocol = readProtocol(response);
			if (protocol == null) {
				return -1;
			}
			fb_code = ((SessionResponse)protocol).getFeedbackCode();
		} catch (IOException e) {
			fb_code  = -1;
			e.printStackTrace();
		} finally {
			// Only a rejected or failed request closes the socket; on 0 it stays open for msgWrite
			// and msgRead.
			if (fb_code != 0) {
				try {
					mTLSSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mTLSSocket = null;
			}						
		}
		
		return fb_code;
	}
	
	/**
	 * Builds a 16-byte plaintext: bytes 0-1 hold the counter and bytes 2-3 the type, both low byte
	 * first, and bytes 4-15 hold the data, truncated or zero-padded to 12 bytes. It returns the
	 * ciphertext followed by the MAC, or null if either step fails.
	 */
	private byte[] encryptMessage(int msg_type, byte[] data) {
		byte[] tmpdata = new byte[BLE_CMD_DATA_LEN];
		if (data.length >= BLE_CMD_DATA_LEN) {
			for (int i = 0; i < tmpdata.length; i++)
				tmpdata[i] = data[i];
		} else if (data.length < BLE_CMD_DATA_LEN) {
			for (int i = 0; i < data.length; i++)
				tmpdata[i] = data[i];
		}

		byte[] plaintext = new byte[16];
		int typeOffSet = 2;
		plaintext[typeOffSet++] = (byte)(msg_type & 0xff);
		plaintext[typeOffSet++] = (byte)((msg_type >> 8) & 0xff);
		
		for(int i = 0; i < tmpdata.length; i++){
			plaintext[i+4] = tmpdata[i];
		}

		// The counter goes up before encryption and stays up even when the MAC step fails.
		mMsgCounter++;
		mLastMsgCounter = mMsgCounter;
		int counterOffSet = 0;

		// Both counter bytes come from the value just incremented, low byte first; a counter of
		// 258 gives 0x02 0x01.
		plaintext[counterOffSet++] = (byte)(mMsgCounter & 0xff);
		plaintext[counterOffSet++] = (byte)((mLastMsgCounter >> 8) & 0xff);

		Log.d(TAG, "send plaintext：" + " = " + M2MStringUtils.byteArrayToHexString(plaintext));
		
		byte[] ciphertext = M2MBLEMessage.getInstance().encryptMessage(plaintext, mNonce, getLock().getLTK());
		Log.d(TAG,"send ciphertext: "+M2MStringUtils.byteArrayToHexString(ciphertext));
		byte[] mac = M2MBLEMessage.getInstance().calculateMac(ciphertext, mNonce, getLock().getLTK());
		
		if(mac==null)
		{
			Log.e(TAG, "Unable to calculate message MAC!"); 
			return null;
		}
		
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			outputStream.write(ciphertext);
			outputStream.write(mac);
		} catch (IOException e) { 
			e.printStackTrace(); 
			Log.e(TAG, "Unable to concatenate ciphertext and MAC!");
			return null;
		}
				
		return outputStream.toByteArray();
	}
	
	/**
	 * Returns the decrypted 16-byte plaintext, or null when the frame is not 20 bytes, its MAC
	 * does not match, its counter is 0xFFFF or its counter is not above mMsgCounter.
	 */
	private byte[] validateAndDecryptMessageIn(byte[] message)
	{		
		byte[] plaintext = null;
		Log.d(TAG, "return ciphertext = "+M2MStringUtils.byteArrayToHexString(message));
		
		if(message.length != BLE_CMD_LEN){
			Log.d(TAG,"Data invalid!");
			return null;
		}
		
		byte[] mac = Arrays.copyOfRange(message, 16, message.length);
		byte[] ciphertext = Arrays.copyOfRange(message, 0, 16);

		boolean macValid = M2MBLEMessage.getInstance().validateMac(ciphertext, mac, mNonce, getLock().getLTK());
		if (!macValid)
		{
			Log.d(TAG, "MAC invalid!");
			return null;
		}
		plaintext = M2MBLEMessage.getInstance().decryptMessage(ciphertext, mNonce, getLock().getLTK());
			
		
		// The counter is little-endian: bytes 0x05 0x00 give 5.
		int msgCounter = (plaintext[0] & 0xff) + ((plaintext[1] & 0xff) << 8);

		if(msgCounter == 0xffff)
			{
			Log.d(TAG,"MAC invalid! Message counter: "+msgCounter);
			return null;
			}
		
		// For example, after this side sends counter 3, a reply with 4 is accepted and mMsgCounter
		// becomes 4, so the next outgoing frame carries 5; a reply that repeats 3 is rejected.
		if (msgCounter > mMsgCounter)
		{
			Log.d(TAG, String.format("Message counter %d > %d, valid, updating my remoteMsgCounter", msgCounter, mMsgCounter));
			mMsgCounter = msgCounter;			
		} else {
			Log.d(TAG, String.format("Message counter %d > %d, invalid, possible replay attack?", msgCounter, mMsgCounter));
			return null;
		}
		
		Log.d(TAG, "return plaintext:"+M2MStringUtils.byteArrayToHexString(plaintext));
		return plaintext;
	}
	
	/**
	 * The whole write happens under M2MSocketMutex so that it never interleaves with a poll from
	 * msgRead or with a close. It returns false when there is no open socket or the write fails.
	 */
	private boolean msgWrite(int protocol_type, byte[] data) {
		boolean msg_written = true;
		
		M2MSocketMutex.lock();
		if (mTLSSocket == null || mTLSSocket.isClosed()) {
			Log.e(TAG, "invalid socket.");
			msg_written = false;
		} else {
    		M2MLTCtrlProtocolBase protocol = M2MLTCtrlProtocolFactory.createProtocol(protocol_type);
            protocol.setData(data);
            byte[] req = protocol.getBytes();
            
            try {
				OutputStream request = mTLSSocket.getOutputStream();
	            request.write(req);

			} catch (IOException e) {
				e.printStackTrace();
				msg_written = false;
			}
		}				
		M2MSocketMutex.unlock();

		// The timeout is armed only after a successful write, and after the mutex is released.
		if (msg_written) {
			Log.d(TAG, "send message");
			mSendCmdTimer.postDelayed(mSendCmdTimeoutCallback, 15000L);
		} else {
			Log.w(TAG, "failed to send message");
		}
		
		return msg_written;
	}
	
	/**
	 * Called repeatedly by mSocketReader on its worker thread. It reads at most one message per
	 * call, and any work on the main thread is handed to mSocketReadHandler by message code.
	 */
	private void msgRead() {
		M2MSocketMutex.lock();
		
		if (mTLSSocket == null || mTLSSocket.isClosed()) {
			Log.e(TAG, "invalid socket.");
		} else {
			try {
				// With a 500 ms timeout, a poll that finds nothing ends with an IOException and
				// releases the mutex, so writers are not blocked for long.
				mTLSSocket.setSoTimeout(500);

				InputStream response = mTLSSocket.getInputStream();

				M2MLTCtrlProtocolBase protocol = readProtocol(response);
				if (protocol != null) {
					switch (protocol.getType()) {
					case M2MLTCtrlProtocolFactory.APP_TIMEOUT:
						mSocketReadHandler.sendEmptyMessage(M2MLTCtrlProtocolFactory.APP_TIMEOUT);
						break;
						
					case M2MLTCtrlProtocolFactory.MESSAGE_RELAY:
						mSendCmdTimer.removeCallbacks(mSendCmdTimeoutCallback);
						Message msg = new Message();
						msg.what = M2MLTCtrlProtocolFactory.MESSAGE_RELAY;
						msg.obj = ((RelayMessage)protocol).getBleCmd();
						mSocketReadHandler.sendMessage(msg);
						break;
						
					case M2MLTCtrlProtocolFactory.LOG_READ_RESPONSE:
						mSendCmdTimer.removeCallbacks(mSendCmdTimeoutCallback);
						// The log list is built here on the worker thread and replaces mLogCache
						// before the handler reports it.
						mLogCache = ((LogReadResponse)protocol).getLogList(mILock.getLogSize(), mILock.getType(), mStartLogId);
						mSocketReadHandler.sendEmptyMessage(M2MLTCtrlProtocolFactory.LOG_READ_RESPONSE);
						break;
						
					default:
						Log.d("debug", "receive unkown message: " + protocol.getType());
						break;
					}					
				}
			} catch (EOFException e) {
				// The relay closed the connection: the reader stops and the session is ended.
				mSocketReader.stop();
				mSocketReadHandler.sendEmptyMessage(0);
			} catch (IOException e) {
				// nothing received within the read timeout
			}
		}
		
		M2MSocketMutex.unlock();
	}
	
	/**
	 * Runs on the main thread for each relayed frame. Any frame that fails validation ends the
	 * session before onCommunicationError is reported.
	 */
	protected void handleStatusMessage(byte[] message) {
		byte[] inMessage = validateAndDecryptMessageIn(message);

		if (inMessage == null) {
			lockDisconnect();
			doCallback("onCommunicationError", CommError.INVALID_BLE_MSG);
			return;
		}
		// The message type is taken from plaintext bytes 2-3, with byte 3 as the high byte.
		int messageType = inMessage[2]+(inMessage[3]<<8);
		
		Log.d(TAG, "Remote Message Type : " + messageType);
		
		switch (messageType) {
		
			// Copies getLogSize bytes from offset 4 and keeps the entry only if it is newer than
			// mStartLogId.
			case M2MBLEProtocol.FB_LOG:
				mCmdMgr.setCmdGetFeedback(true);
				byte[] logBytes;

				logBytes = new byte[mILock.getLogSize()];
				for(int i =0;i < mILock.getLogSize();i++){
					logBytes[i] = inMessage[i+4];
				}
				Log.d("debug", "get log response");
				M2MLog slog = new M2MLog(logBytes, mILock.getType());
				if(slog.mLogId > mStartLogId)
					mLogCache.add(slog);
				Log.d("debug", "log id: " + slog.mLogId);
				// More entries are requested while mLogCounter is above 1 and the entry is more
				// than one step past the start. With start 10 and counter 5, entry 12 triggers
				// bleLogRead(4), and entry 11 ends the loop and reports the sorted cache.
				if(mLogCounter > 1 && slog.mLogId > mStartLogId + 1){
					bleLogRead(--mLogCounter);
					break;
				}
				if(!mLogReadTerminated){
					stopReadLogTimer();
					Collections.sort(mLogCache, new LogComparator());
					doCallback("onLogRead", mLogCache);
				}
				else
					doCallback("onLogReadTimeout");
				break;

			// Types 0 to 5 are lock status; onLockStateChanged fires only when the lock accepts
			// the parsed status.
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				mCmdMgr.setCmdGetFeedback(true);
				getLock().parseStatus(inMessage);
				if(getLock().isStatusValid()){
					doCallback("onLockStateChanged");
				}
				break;
				
			// Keeps data bytes 4-15 as the first part of the mKey derivation nonce that
			// FB_MKEY_CREATED completes.
			case RECV_MSG_MKEY_ADD_LTK:		//CMD_MKEY_CREATE
				mCmdMgr.setCmdGetFeedback(true);
				mPartNonce = new byte[BLE_CMD_DATA_LEN];
				for(int i = 0; i < BLE_CMD_DATA_LEN; i++){
					mPartNonce[i] = inMessage[i+4];
				}
				break;
				
			case M2MBLEProtocol.FB_SKEY_UNPAIRED: //CMD_SKEY_DELETE
				mCmdMgr.setCmdGetFeedback(true);
				byte[] skeyRomId = new byte[REMOTE_IKEY_ROMID_BYTES];
				for(int i = 0; i < REMOTE_IKEY_ROMID_BYTES; i++){
					skeyRomId[i] = inMessage[i+4];
				}
				doCallback("onSKeyUnpaired", M2MStringUtils.byteArrayToHexString(skeyRomId));
				break;
				
			case M2MBLEProtocol.FB_SET_ADMIN_PWD:
				mCmdMgr.setCmdGetFeedback(true);
				int modifyResult = inMessage[4] & 0xff;
				Log.d(TAG, "modify new pwd result: " + modifyResult);
				// On success, the session is ended before the change is reported.
				if(modifyResult == 0){
					lockDisconnect();
					doCallback("onAdminPasswdModified", ModPwdState.MOD_PWD_OK);
				}
				else
					doCallback("onAdminPasswdModified", ModPwdState.FAILED_TO_MODIFY_PASSWD);
				break;
			
			case M2MBLEProtocol.FB_MKEY_RECLAIMED:
				mCmdMgr.setCmdGetFeedback(true);
				// mKeyID from BLE message
				int mkey_id = inMessage[4] & 0xff;
				Log.d(TAG, "mKey Delete success mKey_ID:" + mkey_id);
				doCallback("onMKeyReclaimed", mkey_id);
				break;

			case M2MBLEProtocol.FB_MKEY_CREATED:
				mCmdMgr.setCmdGetFeedback(true);
				// mKeyID from BLE message
				mkey_id = inMessage[4] & 0xff;
				Log.d(TAG, "plaintext = " + M2MStringUtils.byteArrayToHexString(inMessage));
				if(mkey_id == M2MBLEProtocol.MKEY_NONE){
					doCallback("onMKeyError", mKeyError.MKEY_OUT_OF_USE);
					break;
				}
				// The derivation nonce is the 12 stored bytes followed by plaintext bytes 5-8,
				// which makes 16 bytes. mPartNonce must already be set by a RECV_MSG_MKEY_ADD_LTK
				// reply.
				byte[] nonce = new byte[SESSION_KEY_LEN];
				for(int i = 0; i < BLE_CMD_DATA_LEN; i++)
					nonce[i] = mPartNonce[i];
				for(int i = 0; i < 4; i++)
					nonce[i+BLE_CMD_DATA_LEN] = inMessage[i+5];
				byte[] mKeyltk = M2MBLEMessage.getInstance().deriveNewMKey(nonce, getLock().getLTK());
				doCallback("onMKeyReceived", mkey_id , M2MStringUtils.byteArrayToHexString(mKeyltk));
				break;
				
			default:
				break;
		}
	}
	
	/**
	 * Runs the three connection steps in order off the main thread. Each step depends on the
	 * previous one, so the result stays -1 unless the relay socket opens.
	 */
	private class RequestSessionAsncTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... pair) {
			int result = -1;
			// Fills mRelayHost and mRelayPort, which tlsSocketCreate uses on the next line.
			getRelayServer(ServerConfig.LOCK_CENTER_HOST, ServerConfig.LOCK_CENTER_PORT);
            if(tlsSocketCreate(mRelayHost, mRelayPort)) {
            	Log.d(TAG, "request session");
            	result = sessionRequest();
            }
			return result;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the main thread. mLockConnecting is cleared either way, so lockConnect can
			// be retried after a failure.
			if (result == 0) {
				Log.d(TAG, "session connected.");
				mSessionStarted = true;
				mLockConnecting = false;
				mCmdMgr.initCmdStatus();
				doCallback("onLockConnected", ConnState.CONN_OK);
			} else {
				Log.d(TAG, "failed to connect to session, error " + result);
				mLockConnecting = false;
				doCallback("onLockConnected", ConnState.UNKNOWN_ERROR);
			}
		}
	}
	
	/**
	 * Writes one protocol message in the background; a successful write starts the polling reader
	 * if it is not already running.
	 */
	private class SendMsgAsyncTask extends AsyncTask<Void, Void, Boolean> {
		private byte[] mData = null;
		private int mProtocolType = 0;
		
		public SendMsgAsyncTask(int protocol_type, byte[] data) {
			mData = data;
			mProtocolType = protocol_type;
		}
		
		@Override
		protected Boolean doInBackground(Void... para) {
			
			return msgWrite(mProtocolType, mData);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// The reader is started on the main thread and only once; later sends find it running
			// and reuse it.
			if (result && !mSocketReader.isRunning()) {
				mSocketReader.setJob(new M2MAsyncWorkerContinuousJob() {
					public void doWork() {
						msgRead();						
					}
				});
				mSocketReader.start();
			}
			
		}
	}

	/**
	 * Closes the socket under the mutex, so a poll or write in progress finishes first.
	 */
	private class CloseSessionAsncTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... pair) {
			M2MSocketMutex.lock();
			if(mTLSSocket != null){
				try {
					mTLSSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			M2MSocketMutex.unlock();

			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// The field is cleared on the main thread after the close, so later writes and polls
			// see no socket.
			mTLSSocket = null;
		}
	}
	
	/**
	 * Holds the controller through a WeakReference, so queued messages do not keep it alive. Code
	 * 0 means the relay closed the stream, and it disconnects only while the lock still counts as
	 * connected.
	 */
	static class SocketReadHandler extends Handler {
		
		WeakReference<M2MRemoteController> mRef;
		
		SocketReadHandler(M2MRemoteController controller) {
			mRef = new WeakReference<M2MRemoteController>(controller);
		}
		
		@Override
		public void handleMessage(Message msg) {
			M2MRemoteController controller = mRef.get();
			if (controller != null) {
				if (M2MLTCtrlProtocolFactory.APP_TIMEOUT == msg.what) {
					controller.lockDisconnect();
					controller.doCallback("onRemoteSessionTimeout");
				}
				else if (M2MLTCtrlProtocolFactory.MESSAGE_RELAY == msg.what) {
					controller.handleStatusMessage((byte[])msg.obj);
				}
				else if(M2MLTCtrlProtocolFactory.LOG_READ_RESPONSE == msg.what){
					controller.doCallback("onLogRead", controller.mLogCache);
				}
				else if (0 == msg.what && controller.isLockConnected()) {
					controller.lockDisconnect();
				}
			} 
		}
	}
	
	/**
	 * Any message it handles, which is only ever posted by mSendCmdTimeoutCallback, ends a started
	 * session through sessionTimeout.
	 */
	static class SendCmdTimer extends Handler {
		
		private WeakReference<M2MRemoteController> mRef;
		
		SendCmdTimer(M2MRemoteController ref) {
			mRef = new WeakReference<M2MRemoteController>(ref);
		}

		@Override
		public void handleMessage(Message msg) {
			M2MRemoteController controller = mRef.get();
			if (controller != null) {
				controller.sessionTimeout();
			}			
		}
	}
}
