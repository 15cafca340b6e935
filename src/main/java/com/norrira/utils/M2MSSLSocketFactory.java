/*
 * Builds a TLS 1.2 socket factory whose trust managers come from the trust store M2MTLSContext
 * supplies at construction, and opens client sockets with it.
 */
package com.norrira.utils;

import android.content.Context;

import com.norrira.androidutils.utlis.M2MTLSContext;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Makes TLS sockets to the lock center and relay. They trust the certificates that
 * M2MTLSContext's trust store holds when this factory is made.
 */
public class M2MSSLSocketFactory {
	private SSLSocketFactory mFactory = null;

	public M2MSSLSocketFactory(Context context) {
		KeyStore trustStore = M2MTLSContext.getM2MTLSContext().getTrustStore();
		// Without a trust store, or after a GeneralSecurityException below, mFactory stays null
		// and createSocket throws IOException instead.
		if (trustStore == null)
			return;
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trustStore);
			SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
			// Null key managers mean the client presents no certificate of its own.
			sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());
			mFactory = sslContext.getSocketFactory();
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}
	}

	public Socket createSocket(String host, int port) throws IOException {
		if (mFactory == null)
			throw new IOException("TLS is not available");
		return mFactory.createSocket(host, port);
	}
}
