/*
 * Builds one TLS 1.2 SSLContext that trusts the three PEM certificates embedded in the
 * constructor, and exposes its socket factory and its in-memory trust store. getM2MTLSContext
 * creates the single instance on first use. The constructor parses each PEM string into an
 * X509Certificate, stores all three in a new empty KeyStore under their subject names, builds
 * trust managers from that store and initializes the context with no key managers. If a checked
 * exception occurs, both fields are reset to null, so getSocketFactory and getTrustStore return
 * null and callers must check for it. A failed instance is still kept, so that failure lasts as
 * long as the class stays loaded.
 */
package com.norrira.androidutils.utlis;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class M2MTLSContext {

	/**
	 * Holds the shared instance; it is set after the constructor returns, whether or not
	 * construction succeeded.
	 */
	private static M2MTLSContext mTlsContext = null;
	
	/**
	 * Null when construction failed; otherwise initialized with the embedded trust anchors.
	 */
	private SSLContext mSslContext = null;
	/**
	 * The same store the trust managers were built from, or null after a failure.
	 */
	private KeyStore mTrustStore = null;
	
	/**
	 * Creates the instance lazily; later calls return the same object and never retry
	 * construction.
	 */
	public static M2MTLSContext getM2MTLSContext() {
		if(mTlsContext == null) {
			mTlsContext = new M2MTLSContext();
		}
		return mTlsContext;
	}
	
	private M2MTLSContext() {
		boolean ok = false;
		try {
			// Throws NoSuchAlgorithmException if the platform has no provider for this protocol
			// name.
			mSslContext = SSLContext.getInstance("TLSv1.2");
			
			String rootCertOld = "-----BEGIN CERTIFICATE-----\nMIIEHTCCAwWgAwIBAgIJAOzRD9bQ0VkiMA0GCSqGSIb3DQEBCwUAMIGjMQswCQYDVQQGEwJDTjEQMA4GA1UECAwHR3VpemhvdTEQMA4GA1UEBwwHR3VpeWFuZzEaMBgGA1UECgwRTTJNa2V5IENvLiAsIExURC4xEjAQBgNVBAsMCVImRCBEZXB0LjEWMBQGA1UEAwwNczEubTJta2V5LmNvbTEoMCYGCSqGSIb3DQEJARYZamlhbmcud2FuZzIwMTRAbTJta2V5LmNvbTAgFw0xNTA0MTAwNTQ1MDRaGA8yMTE1MDMxNzA1NDUwNFowgaMxCzAJBgNVBAYTAkNOMRAwDgYDVQQIDAdHdWl6aG91MRAwDgYDVQQHDAdHdWl5YW5nMRowGAYDVQQKDBFNMk1rZXkgQ28uICwgTFRELjESMBAGA1UECwwJUiZEIERlcHQuMRYwFAYDVQQDDA1zMS5tMm1rZXkuY29tMSgwJgYJKoZIhvcNAQkBFhlqaWFuZy53YW5nMjAxNEBtMm1rZXkuY29tMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxvhTbrRF/mauneIz4esFSmSa3e4Qs5Fwu/9SmKvnG6mpu82k/s24zdYZrIjOv1cE1ezwbfXO6bjUUQSUKKFSNM9KeYRY2SiWOXf2jCFeTY7EtIuxlpSUklm0J4zxlV2r7hO4SgaZRezeF0mV7X86JrA/Rm/yrEH4GxjaOtaNG9dSnwsLbHXr+WT3TAeErVYvlceZxae8uFdepwfwKCJj+hybBkZ/trHsEOEAJEnpBMqKW5Wqf70QpsrvWtvUe8M+bxVRlI2A5+1Pii49YFNmPwKG/WYOfwgpy5OEvld7MtL4/zMQNxw1lJfJL4On8BvdSm9YGtc0qwtJFuDXVR/DDwIDAQABo1AwTjAdBgNVHQ4EFgQUhV2u9h2JPQui3yEoKt4hlj25aWkwHwYDVR0jBBgwFoAUhV2u9h2JPQui3yEoKt4hlj25aWkwDAYDVR0TBAUwAwEB/zANBgkqhkiG9w0BAQsFAAOCAQEADTN9nCiM8nQyKLMqSNVckg/IZMIxUAcTsftNfpWTgw7O7MASr3x/ZMgoHWhaU4lOlXRzXh2iP+gNiotxLbDcXfjzXjL23Ao95S+uC53OTCV4RCeAC1EoO2VZ7U2LXrZZKF0BNI1qqI17UGSR1wf2uL/htJPMXIQkJSPst1Fx2jnyiBAOvuOByKFZUIz+E6dNbbwN+yT2KEKfldlnk4DcyXGTLEwQGdZ8gIXB7TRqURyXy89TGKCbYbNXs1X9oZ11+IQJYKDxA2Qf6TWync16zcLt5vcqWptcV7NWkWump0NInvytWQsN2imDRxNHk0MPu8AsVZM+HK9yxRV6jHTrQA==\n-----END CERTIFICATE-----";

			// The PEM text is plain ASCII; an unknown charset name would raise
			// UnsupportedEncodingException, which is caught below.
			InputStream fisOld = new ByteArrayInputStream(rootCertOld.getBytes(
					"ASCII"));
			BufferedInputStream bisOld = new BufferedInputStream(fisOld);
			// Parses the PEM block between its BEGIN and END markers and throws
			// CertificateException if the text is malformed.
			X509Certificate certOld = (X509Certificate) CertificateFactory
					.getInstance("X.509").generateCertificate(bisOld);
			// The subject distinguished name serves as the key store alias, so two certificates
			// with the same subject would share one entry and the later one would replace the
			// earlier.
			String aliasOld = certOld.getSubjectX500Principal().getName();
			
			String rootCertNew = "-----BEGIN CERTIFICATE-----\nMIIGSTCCBDGgAwIBAgIJAL8maMGE2XE3MA0GCSqGSIb3DQEBCwUAMIGmMQswCQYDVQQGEwJDTjEQMA4GA1UECAwHR3VpemhvdTEQMA4GA1UEBwwHR3VpeWFuZzEZMBcGA1UECgwQTTJNa2V5IENvLiwgTFRELjEMMAoGA1UECwwDSW9UMSUwIwYDVQQDDBxNMk1rZXkgQ2VydGlmaWNhdGUgQXV0aG9yaXR5MSMwIQYJKoZIhvcNAQkBFhRodWFzaGFuZ2VAbTJta2V5LmNvbTAgFw0xNjEyMTMwOTEzMDFaGA8yMTE2MTExOTA5MTMwMVowgaYxCzAJBgNVBAYTAkNOMRAwDgYDVQQIDAdHdWl6aG91MRAwDgYDVQQHDAdHdWl5YW5nMRkwFwYDVQQKDBBNMk1rZXkgQ28uLCBMVEQuMQwwCgYDVQQLDANJb1QxJTAjBgNVBAMMHE0yTWtleSBDZXJ0aWZpY2F0ZSBBdXRob3JpdHkxIzAhBgkqhkiG9w0BCQEWFGh1YXNoYW5nZUBtMm1rZXkuY29tMIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAtvwAJwWHXagdugF+GYPDurVYHkDQoCiZu9D+17UlpTNezJ0UEwtLCIQe6vlpYSaPCRcMpVz7e5D14DqcYYbXtJnhec44KvaCWQVW6od89L+Px8GVgJcWBL5YLvJGLP6BsctB1KWcX4M5faY/AFdPKi/WitfOtJtFbli75P7G9W6pHtv7i/V9fDo5CW5JhOg650/3O3BJuJqM1pYShETZstj0MCfPDQOb+JdMyxMte5mkryYu25rTmhfQQGFwSzmYizEArYGyARvtcHI30ESU6vqz1mSKSFSgVgukZWqnna5kHz4ETcv/dY3PqfeBfdzDFEa2TTWLOqwJB6MR9Gc0t/wi707s98HOCXIjebBRrRZW/aorW8rfOSplECeXz6eoSbmAR7jYA88HVeGS/NxFyhfs2wVFYXJV/iTcoMKgNjKvcYZiqnVmCgWGJyJlZwQ6AHSkWJM8dQD0IFyeMx1gC12EE1HCgxfoWvn2AB7TggiJyoU9dyluOX+aW+8kXVBE5pftC3FgCuBijILrUt7JdNooxIxRnkANLqbOBlyoXnma+zHN7tEmEBtDpE7XRom0MQmn6miUPRDlqXJNWmS3EoGGqMdc+CjM0Jtx/JMuU0nQukLDqw61UXcNTBePNSrIQpUgWzT3q2JvBfmk1vPKdP3I08oFVzxN9BHbSgtFmFUCAwEAAaN2MHQwHQYDVR0OBBYEFJbnURHWNB4LtYA9qo3LVcey7RL3MB8GA1UdIwQYMBaAFJbnURHWNB4LtYA9qo3LVcey7RL3MA8GA1UdEwEB/wQFMAMBAf8wDgYDVR0PAQH/BAQDAgGGMBEGCWCGSAGG+EIBAQQEAwICBDANBgkqhkiG9w0BAQsFAAOCAgEAbOzsnE+JKIZEXY/8aTCsice7K2iSFn+Dya+iOf2S5CaItZWbPj0wINg5FpC0sCjJhGdc5ms+SuzjODgIU38VIXXsKi9cyvhRCusIrM1E6EA+eV1u39TQz7L3vE0Q2/wku7rtiZjZ0nfR1M2NB6GJpBekbjAyzwTmYn5/VWXHjVWRH0go0VpkQ08tvoy50tDBTspd08hdtUoHHLY47Nuvpmginbw703WcBeahrv7lGsp6sh5KEEnJwMtZqPiPIuWmNDIJAgBAMXccAlTH9+dEAMf0PzepP/tGrHmQNTlSuljfCUpfWhIPt8O0NPCqigt+ihHThRksu27xzw8uX3X5G1lgrBY+GUR2UQEe4QJc1Q44UPM0iIksOwcjITJ4JB9hv7zBHArRZZopgM1R2X89AcaqOxa3alWw3NzdLYO4hrmo+O5yGIPCbJ1LEIhnfEVxstihtqXRy2zw1GjDAv6H8X2juKHM98MpYj+mu4xtaPZ2VQdrt1qTwq4e1KqieuJ3D//RqaCSch3d95gRMu8CpMl7IeDMA8WER/ZkPkgSMS+c/lI57NJbEt7C/NyZgjiyzRCVPoNNxKDrO5kVFYaC0sH1ezlFjtcgUTlQZRhg3yei8J+wL/+mjW3dPWcORejwHrqlq1wm1NiEktFAJJaYtFS4iiPZc/GHAxM7C6X8de0=\n-----END CERTIFICATE-----";

			InputStream fisNew = new ByteArrayInputStream(rootCertNew.getBytes(
					"ASCII"));
			BufferedInputStream bisNew = new BufferedInputStream(fisNew);
			// Same parsing steps as the first certificate, with the same failure cases.
			X509Certificate certNew = (X509Certificate) CertificateFactory
					.getInstance("X.509").generateCertificate(bisNew);
			String aliasNew = certNew.getSubjectX500Principal().getName();
			
			String rootCertZcreate = "-----BEGIN CERTIFICATE-----\nMIID5zCCAs+gAwIBAgICEAswDQYJKoZIhvcNAQEFBQAwgaMxCzAJBgNVBAYTAkNOMRAwDgYDVQQIDAdHdWl6aG91MRAwDgYDVQQHDAdHdWl5YW5nMRowGAYDVQQKDBFNMk1rZXkgQ28uICwgTFRELjESMBAGA1UECwwJUiZEIERlcHQuMRYwFAYDVQQDDA1zMS5tMm1rZXkuY29tMSgwJgYJKoZIhvcNAQkBFhlqaWFuZy53YW5nMjAxNEBtMm1rZXkuY29tMB4XDTE2MDQwODA1MTU0M1oXDTI2MDQwNjA1MTU0M1owfTELMAkGA1UEBhMCQ04xEDAOBgNVBAgMB0d1aXpob3UxEDAOBgNVBAcMB0d1aXlhbmcxGjAYBgNVBAoMEU0yTWtleSBDby4gLCBMVEQuMRIwEAYDVQQLDAlSJkQgRGVwdC4xGjAYBgNVBAMMEU0yTWtleSBBcHAgU2VydmVyMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAso38RIAUFXWfzhRMAvaSXiNTaIwnfcJ91UECVU3DynZr4jLdWGCjZKoowgBvGXzu1JGEUXSuE74K0TEtCUfousoAFOhuI1R0mPRoqggMgadaUevUZoL8PaTDxYdOldn2kc5ne+ZteN2sjg/1EdK67AyForWy0+KQetIDGg4+AwGv17QxAqcxqXZ+clhQEIvBnDc2/m9+cXj6ZqhZB5q0LQ4L+vqCUmPQZIa3nL9zEq0CzCJFaAaNtDDZGAylGzm2qU6yZZ9EMrsDPypc+UOVASU1eVL9qfad/YZWHs1iTswQwRJD78p2NxeQ6b/GprDCZ+GxrGPKqlnqkwp/mMlfOwIDAQABo0owSDAJBgNVHRMEAjAAMAsGA1UdDwQEAwIF4DAuBgNVHREEJzAlgg5hcHAubTJta2V5LmNvbYINczEubTJta2V5LmNvbYcEezm2SDANBgkqhkiG9w0BAQUFAAOCAQEAVQ46HVhkPuVnjWqXJDGVbCSd52eBCU2AI9hypM6M8+hgPtPgLeD3TIpqVij52Ie9svmrZyXoEK0Ktrzds7LMSP2s6Zk869ziZBQ0qqa42lyz2Hflr1U/Te3qGhVEsCOv8k9HJLa/Ak+W/ODUM+Li5WCkZJGqiR6xUHh7Bih5BFZkzByZPYbX92XGJwK82++BkuJSFrcsRxKMxW14cai/B1a5M5YQbPCbd54sAimqKA54qUUMkHaXKWftY2Tlews19bHWC1cA/JGTJc2yq/la657QirNS8OIXt+zOiLifC5g9xMMb9DR9CM22MuyDcIZaO/AQIOiAqUwR8RYGOXUx3A==\n-----END CERTIFICATE-----";

			InputStream fisZcreate = new ByteArrayInputStream(rootCertZcreate.getBytes(
					"ASCII"));
			BufferedInputStream bisZCreate = new BufferedInputStream(fisZcreate);
			// Same parsing steps again for the third embedded certificate.
			X509Certificate certZcreate = (X509Certificate) CertificateFactory
					.getInstance("X.509").generateCertificate(bisZCreate);
			String aliasZcreate = certZcreate.getSubjectX500Principal().getName();
			
			mTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// load(null) initializes an empty in-memory store; setCertificateEntry would throw
			// KeyStoreException on a store that was never loaded.
			mTrustStore.load(null);
			mTrustStore.setCertificateEntry(aliasOld, certOld);
			mTrustStore.setCertificateEntry(aliasNew, certNew);
			mTrustStore.setCertificateEntry(aliasZcreate, certZcreate);
			
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
			// Every certificate entry in the store becomes a trust anchor, so server chains are
			// checked against these three certificates only.
			tmf.init(mTrustStore);
			TrustManager[] trustManagers = tmf.getTrustManagers();
			
			// Null key managers mean no client certificate is offered during the handshake.
			mSslContext.init(null, trustManagers, new SecureRandom());
			
			ok = true;
			
		} catch (NoSuchAlgorithmException e) {
			// Each catch only prints the trace and does not rethrow; an unchecked exception would
			// instead leave the constructor, leave mTlsContext null and let the next call try
			// again.
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}
		
		// Makes failure visible to callers as null results rather than as a half-initialized
		// context.
		if(!ok) {
			mSslContext = null;
			mTrustStore = null;
		}
	}
	
	/**
	 * Returns null after a failed construction, so callers must check before opening sockets.
	 */
	public SSLSocketFactory getSocketFactory() {
		return mSslContext == null ? null : mSslContext.getSocketFactory();
	}
	
	/**
	 * Returns the live store object rather than a copy, or null after a failure.
	 */
	public KeyStore getTrustStore() {
		return mTrustStore;
	}
}
