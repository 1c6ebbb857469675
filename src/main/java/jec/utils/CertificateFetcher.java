/*
 * Connects to a TLS server and, when the handshake fails, adds the certificate the server sent to
 * a key store loaded from the class path. Trust decisions are delegated to the default trust
 * manager built from that key store. A capturing wrapper records the chain the server offers
 * first, so the chain is still available after the handshake throws. Each certificate is logged
 * with its subject, issuer and SHA-1 and MD5 fingerprints. If the handshake succeeded the store is
 * left as it is; otherwise the first certificate is stored under the alias host-1 and the store is
 * written back to the resource's file path.
 */
package jec.utils;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CertificateFetcher
{

	private String host;

	private int port;

	private String password;

	public CertificateFetcher(String host, int port, String password)
	{

		this.host = host;
		this.port = port;
		this.password = password;

	}

	/**
	 * Exceptions other than SSLException, such as a refused connection or a read timeout,
	 * propagate to the caller; only handshake failures continue to the import step.
	 */
	public void importServerCertificate() throws Exception
	{

		char[] passphrase = password.toCharArray();

		// The stream and the URL resolve the same resource: the stream supplies the key store
		// contents, and the URL's file path is where the updated store is saved.
		InputStream in = ClassLoader.getSystemResourceAsStream("privkeystore");
		URL rsrc = ClassLoader.getSystemResource("privkeystore");
		String filename = rsrc.getFile();
		AppLogger.getLogger().debug("Loading KeyStore " + filename + "...");
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		ks.load(in, passphrase);
		in.close();

		SSLContext context = SSLContext.getInstance("TLS");
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);

		// The first trust manager from the factory is cast to X509TrustManager; it performs the
		// real chain validation against the loaded key store.
		X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
		CapturingTrustManager tm = new CapturingTrustManager(defaultTrustManager);

		context.init(null, new TrustManager[]
				{ tm }, null);

		SSLSocketFactory factory = context.getSocketFactory();

		AppLogger.getLogger().debug("Opening connection to " + host + ":" + port + "...");
		SSLSocket socket = (SSLSocket) factory.createSocket(host, port);
		// A 10000 ms read timeout keeps the handshake from blocking forever on a server that stops
		// answering.
		socket.setSoTimeout(10000);

		boolean sslCompleted = false;
		try
		{
			AppLogger.getLogger().debug("Starting SSL handshake...");
			socket.startHandshake();
			socket.close();
			sslCompleted = true;
			AppLogger.getLogger().debug("");
			AppLogger.getLogger().debug("No errors, certificate is already trusted");
		}
		catch (SSLException e)
		{
			AppLogger.getLogger().debug("");
			e.printStackTrace(System.out);
		}

		// The chain is filled by checkServerTrusted during the handshake; it stays null if the
		// handshake failed before the server's certificates were checked.
		X509Certificate[] chain = tm.chain;

		if (chain == null)
			{
				AppLogger.getLogger().debug("Could not obtain server certificate chain");
				return;
			}

		AppLogger.getLogger().debug("");
		AppLogger.getLogger().debug("Server sent " + chain.length + " certificate(s):");
		AppLogger.getLogger().debug("using the first one.");

		// digest() resets each MessageDigest, so each certificate's fingerprint is computed on its
		// own encoding only.
		MessageDigest sha1 = MessageDigest.getInstance("SHA1");
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		for (int i = 0; i < chain.length; i++)
			{
				X509Certificate cert = chain[i];
				AppLogger.getLogger().debug(" " + (i + 1) + " Subject " + cert.getSubjectDN());
				AppLogger.getLogger().debug("   Issuer  " + cert.getIssuerDN());
				sha1.update(cert.getEncoded());
				AppLogger.getLogger().debug("   sha1    " + toHex(sha1.digest()));
				md5.update(cert.getEncoded());
				AppLogger.getLogger().debug("   md5     " + toHex(md5.digest()));
				AppLogger.getLogger().debug("");
			}

		int k = 0;
		if (sslCompleted)
			{
				AppLogger.getLogger().debug("KeyStore not changed");
				return;
			}

		// k is 0, so the server's first certificate is stored; for host "mail" the alias is
		// "mail-1".
		X509Certificate cert = chain[k];
		String alias = host + "-" + (k + 1);
		ks.setCertificateEntry(alias, cert);

		// The store is saved with the same passphrase used to load it, overwriting the file the
		// resource URL points to.
		OutputStream out = new FileOutputStream(filename);
		ks.store(out, passphrase);
		out.close();
		AppLogger.getLogger().debug("-------------------- cert print start --------------------------");
		AppLogger.getLogger().debug(cert);
		AppLogger.getLogger().debug("-------------------- cert print end ----------------------------");

		AppLogger.getLogger().debug("Added certificate to keystore using alias '" + alias + "'");
	}

	public static void main(String[] args) throws Exception
	{

		CertificateFetcher cf = new CertificateFetcher(System.getProperty("exchangeHost", "10.13.1.2"), 443, "foobar");
		cf.importServerCertificate();

	}

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * Each byte becomes two lowercase hex digits plus a space; for example byte -1 masks to 255
	 * and yields "ff ", hence three chars of capacity per byte.
	 */
	private static String toHex(byte[] bytes)
	{
		StringBuffer sb = new StringBuffer(bytes.length * 3);
		for (int b = 0; b < bytes.length; b++)
			{
				int k = bytes[b] & 0xFF;
				sb.append(HEX_DIGITS[k >> 4]);
				sb.append(HEX_DIGITS[k & 0xf]);
				sb.append(' ');
			}
		return sb.toString();
	}

	/**
	 * Wraps a real trust manager and remembers the last server chain it was asked to check.
	 */
	private static class CapturingTrustManager implements X509TrustManager
	{

		private final X509TrustManager tm;

		private X509Certificate[] chain;

		CapturingTrustManager(X509TrustManager tm)
		{
			this.tm = tm;
		}

		public X509Certificate[] getAcceptedIssuers()
		{
			return tm.getAcceptedIssuers();
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
		{
			// should never be called
			throw new UnsupportedOperationException();
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
		{
			// The chain is saved before delegating, so it is kept even when the delegate throws
			// CertificateException and the handshake fails with an SSLException.
			this.chain = chain;
			tm.checkServerTrusted(chain, authType);
		}
	}

}
