/*
 * Creates an EC CA and two TLS 1.3 contexts whose certificates it signs, then connects a client to
 * a server that requires client authentication. Both ends are wrapped in TlsRecordLayer. The test
 * checks each side's peer identifier, which is the CN of the other side's certificate. It then
 * checks a 40000-byte transfer through the record streams, the end of stream after close, and that
 * writeRecord fails once the client's output is closed.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

/**
 * Application data over a TLS 1.3 connection through the record layer and its streams, and the
 * peer identifier from the client certificate.
 */
class TlsRecordLayerTest
{
	/**
	 * Each context has a fresh EC key with a leaf certificate issued by "CN=CA", presented with
	 * the chain of leaf and CA. Its trust store holds only the CA, so either side accepts only
	 * peers signed by it. The password "p" opens both the key entry and the key manager.
	 */
	static SSLContext context(String cn, KeyPair caKeys, X509Certificate ca) throws Exception
	{
		KeyPair keys = TestCerts.keyPair();
		X509Certificate own = TestCerts.cert("CN=" + cn, keys, "CN=CA", caKeys, false, null);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("k", keys.getPrivate(), "p".toCharArray(), new Certificate[] { own, ca });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
		kmf.init(ks, "p".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("ca", ca);
		tmf.init(trust);
		SSLContext c = SSLContext.getInstance("TLSv1.3");
		c.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return c;
	}

	@Test
	void recordsCarryDataAndPeerIdentifier() throws Exception
	{
		KeyPair caKeys = TestCerts.keyPair();
		X509Certificate ca = TestCerts.cert("CN=CA", caKeys, "CN=CA", caKeys, true, null);
		SSLContext serverContext = context("server", caKeys, ca);
		// The client's CN "4711" is what the server side must report as peer identifier.
		SSLContext clientContext = context("4711", caKeys, ca);
		try (SSLServerSocket server = (SSLServerSocket) serverContext.getServerSocketFactory().createServerSocket(0))
		{
			server.setNeedClientAuth(true);
			// accept blocks until the client connects, so it runs on another thread while this
			// thread opens the client. The IOException is wrapped because a Supplier cannot throw
			// checked exceptions.
			CompletableFuture<TlsRecordLayer> accepted = CompletableFuture.supplyAsync(() -> {
				try
				{
					return new TlsRecordLayer((SSLSocket) server.accept());
				}
				catch (IOException e)
				{
					throw new IllegalStateException(e);
				}
			});
			TlsRecordLayer client = new TlsRecordLayer((SSLSocket) clientContext.getSocketFactory().createSocket("localhost", server.getLocalPort()));
			TlsRecordLayer serverSide = accepted.get();
			assertEquals("4711", serverSide.getPeerIdentifier());
			assertEquals("server", client.getPeerIdentifier());

			// 40000 bytes exceed the 16384-byte plaintext limit of one TLS record, so the data
			// spans several records; the 7 in the last byte shows the tail arrives in place.
			byte[] big = new byte[40000];
			big[39999] = 7;
			client.getOutputStream().write(big);
			// Closing the client's output stream ends the server's input, so readAllBytes returns
			// exactly the 40000 bytes and a further read gives -1.
			client.getOutputStream().close();
			InputStream in = serverSide.getInputStream();
			assertArrayEquals(big, in.readAllBytes());
			assertEquals(-1, in.read());
			assertThrows(TlsException.class, () -> client.writeRecord(new byte[1]));
			serverSide.close();
		}
	}
}
