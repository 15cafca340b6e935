/*
 * Checks the Retrofit manager's host handling and its HTTPS name checking. The first test reads
 * base URLs back for a host set under a flag; the second runs a local TLS server with the relay's
 * key pair and points the manager's default host at it twice, expecting success under the
 * certificate's name and a refused peer under localhost.
 */
package com.norrira.androidutils.utlis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.relay.RelayServer;

/** The HTTP client set-up behind job 61: hosts by flag, and HTTPS names checked against the certificate. */
@RunWith(RobolectricTestRunner.class)
public class M2MRetrofitManagerTest {
    @Test
    public void aHostSetUnderAFlagGivesItsHttpAndHttpsUrls() {
        M2MRetrofitManager manager = M2MRetrofitManager.getInstance();
        manager.setHostName("lock", "app.lockcenter.example:8443");
        manager.setSSLSocketFactory(M2MTLSContext.getM2MTLSContext().getSocketFactory());
        // Base URLs end in a slash, and the http and https ones differ only in scheme for the same
        // host and port.
        assertEquals("http://app.lockcenter.example:8443/", manager.getHttpRetrofit("lock").baseUrl().toString());
        assertEquals("https://app.lockcenter.example:8443/", manager.getHttpsRetrofit("lock").baseUrl().toString());
    }

    /** A trusted certificate made out to app.lockcenter.example is refused when reached as localhost. */
    @Test
    public void aTrustedCertificateForAnotherNameIsRefused() throws Exception {
        char[] password = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(RelayServer.KEY_STORE)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
        // Port 0 picks a free port, read back later with getLocalPort; binding to loopback keeps
        // the server local.
        final SSLServerSocket server = (SSLServerSocket) serverContext.getServerSocketFactory()
                .createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread serving = new Thread(() -> {
            // Accepts until the finally block closes the socket, which makes accept throw and ends
            // the loop; errors are swallowed because the refused handshake in the second request
            // fails here too.
            while (!server.isClosed()) {
                try (Socket client = server.accept()) {
                    ((SSLSocket) client).startHandshake();
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                            .getBytes(StandardCharsets.US_ASCII));
                } catch (Exception e) {
                    // refused by the client, or closed
                }
            }
        });
        // Daemon, so a thread still blocked in accept cannot keep the test JVM alive.
        serving.setDaemon(true);
        serving.start();
        try {
            KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null makes an empty store, so the relay certificate is the only trusted
            // entry.
            trust.load(null);
            trust.setCertificateEntry("relay", keys.getCertificate("relay"));
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext clientContext = SSLContext.getInstance("TLS");
            clientContext.init(null, tmf.getTrustManagers(), null);
            M2MRetrofitManager manager = M2MRetrofitManager.getInstance();
            manager.setSSLSocketFactory(clientContext.getSocketFactory());
            manager.setDefaultHostName("app.lockcenter.example:" + server.getLocalPort());
            // The certificate's own name gets the 200 response the serving thread writes.
            assertEquals(200, get(manager.getDefaultHttpsRetrofit()));
            // Same server and certificate, only the name differs, so the failure can come from the
            // name check alone.
            manager.setDefaultHostName("localhost:" + server.getLocalPort());
            try {
                get(manager.getDefaultHttpsRetrofit());
                fail("localhost accepted a certificate made out to app.lockcenter.example");
            } catch (SSLPeerUnverifiedException expected) {
                // refused
            }
        } finally {
            server.close();
        }
    }

    private static int get(Retrofit retrofit) throws Exception {
        Request request = new Request.Builder().url(retrofit.baseUrl()).build();
        // The call factory is cast to OkHttpClient to send a plain request synchronously;
        // try-with-resources closes the response.
        try (Response response = ((OkHttpClient) retrofit.callFactory()).newCall(request).execute()) {
            return response.code();
        }
    }
}
