/*
 * Sets process-wide HTTPS defaults for HttpsURLConnection. allowedSSL installs a host name
 * verifier that rejects any host not in TrustHostNames and defers to the platform verifier for
 * listed hosts, plus an SSL socket factory built on this trust manager. Each instance looks up the
 * platform's default X509TrustManager when constructed and passes every trust check and the
 * accepted-issuer list to it.
 */
package com.galrovel.gcd3000.util;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class GalroVelX509TrustManager implements X509TrustManager {

	private static final X509Certificate[] _AcceptedIssuers = new X509Certificate[] {};

	/**
	 * Created on the first allowedSSL call and reused by later calls.
	 */
	private static TrustManager[] trustManagers;
	/**
	 * The verifier compares names case-insensitively, but the add methods deduplicate
	 * case-sensitively, so adding "Host" then "HOST" stores two entries.
	 */
	public static ArrayList<String> TrustHostNames = new ArrayList<String>();

	private final X509TrustManager platformTrustManager;

	public static void addTrustHostName(String name) {
		if (!TrustHostNames.contains(name)) {
			TrustHostNames.add(name);
		}
	}

	public static void addTrustHostName(String[] names) {
		for (String s : names) {
			if (!TrustHostNames.contains(s)) {
				TrustHostNames.add(s);
			}
		}
	}

	public static void allowedSSL() {
		// Captured before it is replaced; a second allowedSSL call captures the wrapper installed
		// by the first, which still ends in the platform check.
		final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		HttpsURLConnection
				.setDefaultHostnameVerifier(new HostnameVerifier() {
					@Override
					public boolean verify(String hostname, SSLSession session) {
						// The list is read at each verification, so names added after allowedSSL
						// still take effect.
						for (String s : TrustHostNames) {
							if (hostname.equalsIgnoreCase(s))
								return platformVerifier.verify(hostname, session);
						}
						return false;
					}
				});

		if (trustManagers == null) {
			trustManagers = new TrustManager[] { new GalroVelX509TrustManager() };
		}

		// Install the trust manager
		SSLContext sc = null;
		try {
			sc = SSLContext.getInstance("SSL");
			// Null key managers mean no client certificate is offered; only the trust side is
			// supplied.
			sc.init(null, trustManagers, new SecureRandom());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	}

	public GalroVelX509TrustManager() {
		platformTrustManager = findPlatformTrustManager();
	}

	/**
	 * Initialising with a null KeyStore loads the system's default trusted certificates; the first
	 * X509TrustManager found is used, and any failure reaches the constructor's caller as
	 * IllegalStateException.
	 */
	private static X509TrustManager findPlatformTrustManager() {
		try {
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					return (X509TrustManager) tm;
				}
			}
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalStateException("No X509TrustManager available");
	}

	@Override
	public void checkClientTrusted(java.security.cert.X509Certificate[] chain,
			String authType) throws CertificateException {
		platformTrustManager.checkClientTrusted(chain, authType);
	}

	public boolean isClientTrusted(X509Certificate[] cert) {
		return true;
	}

	@Override
	public void checkServerTrusted(java.security.cert.X509Certificate[] chain,
			String authType) throws CertificateException {
		platformTrustManager.checkServerTrusted(chain, authType);
	}

	public boolean isServerTrusted(X509Certificate[] cert) {
		return true;
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return platformTrustManager.getAcceptedIssuers();
	}
}
