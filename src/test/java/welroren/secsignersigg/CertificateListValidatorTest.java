package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.security.KeyPair;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A server's certificate list validated against the trusted certificates: exact match, chain and host name.
 */
class CertificateListValidatorTest
{
	@Test
	void chainAndHostNameDecide() throws Exception
	{
		// Root signs the intermediate, and the intermediate signs the server certificate.
		KeyPair caKeys = TestCerts.keyPair(), subKeys = TestCerts.keyPair(), srvKeys = TestCerts.keyPair();
		X509Cert ca = new X509Cert(TestCerts.cert("CN=Root", caKeys, "CN=Root", caKeys, true, null));
		X509Cert sub = new X509Cert(TestCerts.cert("CN=Sub", subKeys, "CN=Root", caKeys, true, null));
		// The server certificate is not a CA and is for *.example.com.
		X509Cert server = new X509Cert(TestCerts.cert("CN=srv", srvKeys, "CN=Sub", subKeys, false, "*.example.com"));
		CertificateListValidator v = new CertificateListValidator(List.of(ca.getEncoded()));
		v.validateChain(new X509Cert[] { server, sub }, "portal.example.com");
		// The wildcard stands for one label: portal.example.com matches, but the bare example.com
		// does not.
		assertThrows(IOException.class, () -> v.validateChain(new X509Cert[] { server, sub }, "example.com"));
		// without the intermediate there is no path to the root
		assertThrows(IOException.class, () -> new CertificateListValidator(List.of(ca.getEncoded())).validateChain(new X509Cert[] { server }, "a.example.com"));
		// a CA certificate is not accepted as the server's
		assertThrows(IOException.class, () -> v.validateChain(new X509Cert[] { sub }, "a.example.com"));
		// an exact match needs neither chain nor host name
		new CertificateListValidator(List.of(server.getEncoded())).validateChain(new X509Cert[] { server }, "other.org");
		// With no trusted certificates, no list passes.
		assertThrows(IOException.class, () -> new CertificateListValidator(List.of()).validateChain(new X509Cert[] { server }, "a.example.com"));
	}
}
