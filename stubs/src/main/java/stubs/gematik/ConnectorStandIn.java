/*
 * Stand-in for a gematik connector (Konnektor) with card terminals, which cannot be had here:
 * implements welroren.secsignersigg.ConnectorService in this process for the cards added with
 * addCard. Each card gets ECC key pairs made in memory for C.AUT, C.ENC and its signature key
 * (C.QES, or C.SIG for an SMC-B) with certificates, and signs with real JCA crypto. It has no RSA
 * certificates. What the user types at the card terminal is set with typeAtTerminal; a PIN
 * verification or document signature takes the next typed PIN.
 */
package stubs.gematik;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import welroren.secsignersigg.ConfigException;
import welroren.secsignersigg.ConnectorService;
import welroren.secsignersigg.DocumentToSign;

public class ConnectorStandIn implements ConnectorService
{
	private final String signKeyName;
	private final Map<String, Map<String, KeyPair>> keys = new HashMap<>();
	private final Map<String, Map<String, byte[]>> certificates = new HashMap<>();
	private final Map<String, String> pins = new HashMap<>();
	private final Set<String> verified = new HashSet<>();
	private final Deque<String> terminal = new ArrayDeque<>();

	/**
	 * @param signKeyName The key documents are signed with, e.g. C.QES.
	 */
	public ConnectorStandIn(String signKeyName)
	{
		this.signKeyName = signKeyName;
	}

	/**
	 * Stand-in only: puts a card of the type (HBA, SMC-B, ...) with the PIN into a terminal.
	 */
	public synchronized void addCard(String handle, String cardType, String pin) throws Exception
	{
		String sigKey = "SMC-B".equalsIgnoreCase(cardType) ? "C.SIG" : "C.QES";
		Map<String, KeyPair> cardKeys = new HashMap<>();
		Map<String, byte[]> cardCertificates = new HashMap<>();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(256);
		for (String type : new String[] { "C.AUT", "C.ENC", sigKey })
		{
			KeyPair pair = generator.generateKeyPair();
			cardKeys.put(type, pair);
			int usage = type.equals("C.ENC") ? KeyUsage.keyAgreement : type.equals("C.AUT") ? KeyUsage.digitalSignature : KeyUsage.nonRepudiation;
			X500Name name = new X500Name("CN=" + handle + " " + type);
			long now = System.currentTimeMillis();
			cardCertificates.put(type, new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 60000), new Date(now + 86400000L), name,
				pair.getPublic()).addExtension(Extension.keyUsage, true, new KeyUsage(usage))
				.build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())).getEncoded());
		}
		keys.put(handle, cardKeys);
		certificates.put(handle, cardCertificates);
		pins.put(handle, pin);
	}

	/**
	 * Stand-in only: the PINs the user types at the card terminal, in order.
	 */
	public synchronized void typeAtTerminal(String... typed)
	{
		for (String pin : typed)
		{
			terminal.add(pin);
		}
	}

	@Override
	public String getSignKeyName()
	{
		return signKeyName;
	}

	@Override
	public synchronized void signDocuments(String cardHandle, String keyName, DocumentToSign[] documents) throws ConfigException
	{
		KeyPair pair = key(cardHandle, keyName);
		checkTypedPin(cardHandle);
		for (DocumentToSign document : documents)
		{
			// This is a bare ECDSA value over the content, whereas a connector's SignDocument
			// returns a signature in a format such as CAdES, XAdES or PAdES.
			document.setSignature(sign(pair, "SHA256withECDSA", document.getContent()));
		}
	}

	@Override
	public synchronized byte[] sign(String cardHandle, byte[] data, boolean hashData, boolean signatureKey) throws ConfigException
	{
		if (!verified.contains(cardHandle))
		{
			throw new ConfigException("The PIN of card " + cardHandle + " is not verified.");
		}
		KeyPair pair = key(cardHandle, signatureKey ? (keys.get(cardHandle).containsKey("C.SIG") ? "C.SIG" : "C.QES") : "C.AUT");
		try
		{
			byte[] hash = hashData ? MessageDigest.getInstance("SHA-256").digest(data) : data;
			return sign(pair, "NONEwithECDSA", hash);
		}
		catch (GeneralSecurityException e)
		{
			throw new ConfigException(e.getMessage(), e);
		}
	}

	@Override
	public synchronized void verifyPin(String cardHandle, String pinRef) throws ConfigException
	{
		key(cardHandle, "C.AUT");
		if (!"PIN.CH".equals(pinRef) && !"PIN.SMC".equals(pinRef))
		{
			throw new ConfigException("Unknown PIN reference " + pinRef);
		}
		checkTypedPin(cardHandle);
		verified.add(cardHandle);
	}

	@Override
	public synchronized byte[][] readCertificates(String cardHandle, String[] types, boolean ecc) throws ConfigException
	{
		key(cardHandle, "C.AUT");
		if (!ecc)
		{
			throw new ConfigException("Card " + cardHandle + " has no RSA certificates.");
		}
		byte[][] out = new byte[types.length][];
		for (int i = 0; i < types.length; i++)
		{
			out[i] = certificates.get(cardHandle).get(types[i]);
			if (out[i] == null)
			{
				throw new ConfigException("Card " + cardHandle + " has no certificate " + types[i]);
			}
		}
		return out;
	}

	private KeyPair key(String cardHandle, String keyName) throws ConfigException
	{
		Map<String, KeyPair> cardKeys = keys.get(cardHandle);
		if (cardKeys == null)
		{
			throw new ConfigException("No card with the handle " + cardHandle);
		}
		KeyPair pair = cardKeys.get(keyName);
		if (pair == null)
		{
			throw new ConfigException("Card " + cardHandle + " has no key " + keyName);
		}
		return pair;
	}

	private void checkTypedPin(String cardHandle) throws ConfigException
	{
		String typed = terminal.poll();
		if (typed == null)
		{
			throw new ConfigException("No PIN was entered at the card terminal.");
		}
		if (!MessageDigest.isEqual(typed.getBytes(StandardCharsets.UTF_8), pins.get(cardHandle).getBytes(StandardCharsets.UTF_8)))
		{
			// A wrong PIN only fails this call and clears the verification. No retry counter is
			// kept, whereas a real card blocks its PIN after three wrong entries.
			verified.remove(cardHandle);
			throw new ConfigException("Wrong PIN for card " + cardHandle);
		}
	}

	private static byte[] sign(KeyPair pair, String algorithm, byte[] data) throws ConfigException
	{
		try
		{
			Signature signature = Signature.getInstance(algorithm);
			signature.initSign(pair.getPrivate());
			signature.update(data);
			return signature.sign();
		}
		catch (GeneralSecurityException e)
		{
			throw new ConfigException(e.getMessage(), e);
		}
	}
}
