/*
 * Stand-in for the Internet between the app and its HTTPS hosts (the cover files of
 * https://www.vendor.example, the directions of https://maps.googleapis.com). It is the JVM's
 * https.proxyHost/https.proxyPort: it accepts CONNECT host:port, answers 200, ends TLS itself with
 * a certificate for those hosts issued by the stand-in certificate authority (tls.p12 beside this
 * file: entries "server" and "ca", password "standin"; the CA certificate is also the app's asset
 * southstar.com.tw.crt) and hands the decrypted HTTP on to ApiServer, which answers by the Host
 * header. Nothing is sent anywhere else.
 *
 * It also supplies the host's part of TLS that an Android phone has and a plain JVM lacks
 * (install()): a security provider named "AndroidOpenSSL" whose SSLContext "TLS" hands on to the
 * JDK's TLS context, and a default HTTPS trust that includes the stand-in CA.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public final class TlsFront {
	private static final char[] PASSWORD = "standin".toCharArray();

	private final int apiPort;
	private ServerSocket listener;
	private ExecutorService pool;
	private String savedHost, savedPort;

	public TlsFront(ApiServer api) {
		this.apiPort = api.port();
	}

	/** Listens on 127.0.0.1, becomes the JVM's HTTPS proxy and installs the host's TLS part. */
	public synchronized TlsFront start() throws IOException, GeneralSecurityException {
		install();
		KeyStore all = keys();
		KeyStore server = KeyStore.getInstance("PKCS12");
		server.load(null, null);
		server.setKeyEntry("server", all.getKey("server", PASSWORD), PASSWORD, all.getCertificateChain("server"));
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(server, PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
		tls.init(kmf.getKeyManagers(), null, null);

		listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin-tls");
			t.setDaemon(true);
			return t;
		});
		ServerSocket l = listener;
		pool.execute(() -> {
			while (!l.isClosed()) {
				try {
					Socket s = l.accept();
					pool.execute(() -> tunnel(s, tls.getSocketFactory()));
				} catch (IOException | RuntimeException e) {
					// closed by stop()
				}
			}
		});
		savedHost = System.getProperty("https.proxyHost");
		savedPort = System.getProperty("https.proxyPort");
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(listener.getLocalPort()));
		return this;
	}

	public synchronized void stop() throws IOException {
		if (listener == null) {
			return;
		}
		restore("https.proxyHost", savedHost);
		restore("https.proxyPort", savedPort);
		listener.close();
		pool.shutdownNow();
		listener = null;
	}

	private static void restore(String key, String value) {
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
	}

	/**
	 * The host's TLS part: the "AndroidOpenSSL" provider and a default HTTPS trust of the JDK's CAs
	 * plus the stand-in CA.
	 */
	public static void install() throws IOException, GeneralSecurityException {
		// Robolectric puts Conscrypt first; the JDK's TLS then reads its EC curves through it, which
		// fails for some of them and breaks TLS for the whole JVM. The JDK's providers go first.
		Provider conscrypt = Security.getProvider("Conscrypt");
		if (conscrypt != null) {
			Security.removeProvider("Conscrypt");
			Security.addProvider(conscrypt);
		}
		Security.removeProvider("AndroidOpenSSL");
		Security.addProvider(new AndroidOpenSsl());
		KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
		Path cacerts = Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts");
		if (Files.exists(cacerts)) {
			try (InputStream in = Files.newInputStream(cacerts)) {
				trust.load(in, null);
			}
		} else {
			trust.load(null, null);
		}
		trust.setCertificateEntry("standin-ca", keys().getCertificate("ca"));
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
		tmf.init(trust);
		SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
		ctx.init(null, tmf.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
	}

	private static KeyStore keys() throws IOException, GeneralSecurityException {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = TlsFront.class.getResourceAsStream("tls.p12")) {
			if (in == null) {
				throw new IOException("standin/tls.p12 is not on the class path");
			}
			ks.load(in, PASSWORD);
		}
		return ks;
	}

	/** CONNECT host:port → 200 → TLS → the decrypted bytes both ways to and from ApiServer. */
	private void tunnel(Socket client, SSLSocketFactory factory) {
		try (Socket c = client) {
			InputStream in = c.getInputStream();
			String request = line(in);
			while (!line(in).isEmpty()) {
				// the CONNECT request's headers
			}
			OutputStream out = c.getOutputStream();
			if (!request.startsWith("CONNECT ")) {
				out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				return;
			}
			out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			try (SSLSocket tls = (SSLSocket) factory.createSocket(c, null, true);
					Socket api = new Socket(InetAddress.getLoopbackAddress(), apiPort)) {
				tls.setUseClientMode(false);
				tls.startHandshake();
				pool.execute(() -> {
					copy(tls, api);
					try {
						api.shutdownOutput();
					} catch (IOException e) {
						// already closed
					}
				});
				copy(api, tls);
			}
		} catch (IOException | RuntimeException e) {
			// the client went away
		}
	}

	private static void copy(Socket from, Socket to) {
		byte[] buf = new byte[8192];
		try {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
				out.flush();
			}
		} catch (IOException e) {
			// one side closed
		}
	}

	private static String line(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int b;
		while ((b = in.read()) >= 0 && b != '\n') {
			if (b != '\r') {
				sb.append((char) b);
			}
		}
		if (b < 0 && sb.length() == 0) {
			throw new IOException("connection closed");
		}
		return sb.toString();
	}

	/** The provider an Android host has under this name, reduced to the one service the app asks it for. */
	private static final class AndroidOpenSsl extends Provider {
		AndroidOpenSsl() {
			super("AndroidOpenSSL", "1.0", "Host stand-in: SSLContext TLS handing on to the JDK's TLS");
			putService(new Service(this, "SSLContext", "TLS", JdkTls.class.getName(), null, null) {
				@Override
				public Object newInstance(Object parameter) {
					return new JdkTls();
				}
			});
		}
	}

	private static final class JdkTls extends SSLContextSpi {
		private final SSLContext jdk;

		JdkTls() {
			try {
				jdk = SSLContext.getInstance("TLS", "SunJSSE");
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random) throws KeyManagementException {
			jdk.init(km, tm, random);
		}

		@Override
		protected SSLSocketFactory engineGetSocketFactory() {
			return jdk.getSocketFactory();
		}

		@Override
		protected SSLServerSocketFactory engineGetServerSocketFactory() {
			return jdk.getServerSocketFactory();
		}

		@Override
		protected SSLEngine engineCreateSSLEngine() {
			return jdk.createSSLEngine();
		}

		@Override
		protected SSLEngine engineCreateSSLEngine(String host, int port) {
			return jdk.createSSLEngine(host, port);
		}

		@Override
		protected SSLSessionContext engineGetServerSessionContext() {
			return jdk.getServerSessionContext();
		}

		@Override
		protected SSLSessionContext engineGetClientSessionContext() {
			return jdk.getClientSessionContext();
		}
	}
}
