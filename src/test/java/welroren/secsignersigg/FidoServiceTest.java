package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.util.Base64;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import welroren.mobile.bo.FidoCredential;
import welroren.mobile.bo.SecSignID;
import welroren.secsignerext.FidoCredentialRepository;
import welroren.secsignerext.FidoException;
import welroren.secsignerext.FidoService;

/** A software authenticator (EC P-256, attestation "none") against FidoService. */
class FidoServiceTest extends DatabaseTest
{
	static final String RP = "portal.example.com", ORIGIN = "https://login.portal.example.com";
	SecSignID user = new SecSignID();
	FidoCredentialRepository repo;
	KeyPair key;
	byte[] credId = { 1, 2, 3, 4, 5, 6, 7, 8 };

	@BeforeEach
	void setUp() throws Exception
	{
		user.setUserIdId(11L);
		user.setSecSignId("alice");
		DaoFactory.getDao(SecSignIdDao2.class).insert(user, connection);
		repo = DaoFactory.getDao(FidoCredentialRepository.class);
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
		g.initialize(256);
		key = g.generateKeyPair();
	}

	static String b64(byte[] b)
	{
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	static byte[] cat(byte[]... parts)
	{
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte[] p : parts)
			o.writeBytes(p);
		return o.toByteArray();
	}

	static byte[] head(int major, int n)
	{
		return n < 24 ? new byte[] { (byte) (major << 5 | n) } : new byte[] { (byte) (major << 5 | 24), (byte) n };
	}

	static byte[] bstr(byte[] b)
	{
		return b.length < 256 ? cat(head(2, b.length), b) : cat(new byte[] { 0x59, (byte) (b.length >> 8), (byte) b.length }, b);
	}

	static byte[] tstr(String s)
	{
		return cat(head(3, s.length()), s.getBytes(StandardCharsets.UTF_8));
	}

	static byte[] fixed(byte[] v)
	{
		byte[] r = new byte[32];
		System.arraycopy(v, Math.max(0, v.length - 32), r, Math.max(0, 32 - v.length), Math.min(32, v.length));
		return r;
	}

	byte[] coseKey()
	{
		ECPublicKey p = (ECPublicKey) key.getPublic();
		// {1: 2, 3: -7, -1: 1, -2: x, -3: y}
		return cat(new byte[] { (byte) 0xa5, 0x01, 0x02, 0x03, 0x26, 0x20, 0x01, 0x21 }, bstr(fixed(p.getW().getAffineX().toByteArray())),
				new byte[] { 0x22 }, bstr(fixed(p.getW().getAffineY().toByteArray())));
	}

	byte[] authData(int flags, int counter, boolean attested) throws Exception
	{
		byte[] base = cat(MessageDigest.getInstance("SHA-256").digest(RP.getBytes()), new byte[] { (byte) flags }, ByteBuffer.allocate(4).putInt(counter).array());
		return attested ? cat(base, new byte[16], new byte[] { 0, (byte) credId.length }, credId, coseKey()) : base;
	}

	static String clientData(String type, String challenge, String origin)
	{
		return b64(("{\"type\":\"" + type + "\",\"challenge\":\"" + challenge + "\",\"origin\":\"" + origin + "\"}").getBytes());
	}

	void register() throws Exception
	{
		register(0);
	}

	void register(int counter) throws Exception
	{
		register(counter, 0x45);
	}

	void register(int counter, int flags) throws Exception
	{
		String challenge = (String) FidoService.beginRegistration(RP, "Portal", user, "Alice", "Alice A.", ORIGIN, "HardwareToken", null, repo, connection).toJson().get("challenge");
		byte[] att = cat(new byte[] { (byte) 0xa3 }, tstr("fmt"), tstr("none"), tstr("attStmt"), new byte[] { (byte) 0xa0 }, tstr("authData"), bstr(authData(flags, counter, true)));
		FidoService.finishRegistration(user, clientData("webauthn.create", challenge, ORIGIN), b64(att), b64(credId), repo, connection);
	}

	String[] assertion(int counter, boolean goodSignature) throws Exception
	{
		String challenge = (String) FidoService.beginAuthentication(RP, user, null, repo, connection).toJson().get("challenge");
		String cd = clientData("webauthn.get", challenge, ORIGIN);
		byte[] ad = authData(0x05, counter, false);
		Signature s = Signature.getInstance("SHA256withECDSA");
		s.initSign(key.getPrivate());
		s.update(cat(ad, MessageDigest.getInstance("SHA-256").digest(Base64.getUrlDecoder().decode(cd))));
		byte[] sig = s.sign();
		if (!goodSignature)
			sig[sig.length - 1] ^= 1;
		return new String[] { b64(credId), cd, b64(ad), b64(sig) };
	}

	@Test
	void registersThenAuthenticatesUpToTheLicenceCheck() throws Exception
	{
		register();
		FidoCredential cred = repo.findByCredentialId(b64(credId), connection);
		assertNotNull(cred.getPublicKey());
		assertNull(cred.getLastSentChallenge());
		assertEquals("NONE", cred.getAttestationType());
		String[] a = assertion(1, true);
		FidoException refused = assertThrows(FidoException.class, () -> FidoService.finishAuthentication(user, a[0], a[1], a[2], a[3], null, repo, connection));
		assertEquals(37, refused.getCode());
	}

	@Test
	void refusesBadSignatureReplayAndLockedId() throws Exception
	{
		register();
		String[] bad = assertion(1, false);
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> FidoService.finishAuthentication(user, bad[0], bad[1], bad[2], bad[3], null, repo, connection));
		assertTrue(e.getMessage().contains("signature is not valid"));
		assertThrows(IllegalStateException.class, this::register);
		user.setLockState(2);
		new SecSignIdDao2(context, null).update(user, connection);
		e = assertThrows(IllegalArgumentException.class, () -> FidoService.beginAuthentication(RP, user, null, repo, connection));
		assertEquals("SecSign ID is locked!", e.getMessage());
	}

	@Test
	void refusesForeignOriginAndNameOfAnotherUser() throws Exception
	{
		String challenge = (String) FidoService.beginRegistration(RP, "Portal", user, "alice", "A", ORIGIN, null, null, repo, connection).toJson().get("challenge");
		byte[] att = cat(new byte[] { (byte) 0xa3 }, tstr("fmt"), tstr("none"), tstr("attStmt"), new byte[] { (byte) 0xa0 }, tstr("authData"), bstr(authData(0x45, 0, true)));
		assertThrows(IllegalStateException.class, () -> FidoService.finishRegistration(user, clientData("webauthn.create", challenge, "https://evil.example.org"), b64(att), b64(credId), repo, connection));
		assertThrows(IllegalArgumentException.class, () -> FidoService.beginRegistration(RP, "Portal", user, "bob", "B", ORIGIN, null, null, repo, connection));
		assertTrue(repo.findByRpId(user.getId(), RP, connection).isEmpty());
	}

	@Test
	void refusesACounterThatDidNotRise() throws Exception
	{
		register(5);
		String[] a = assertion(5, true);
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> FidoService.finishAuthentication(user, a[0], a[1], a[2], a[3], null, repo, connection));
		assertTrue(e.getMessage().contains("cloned authenticator"));
	}

	@Test
	void settingsOfTheServersOrgRefuseNoneAttestationAndMissingVerification() throws Exception
	{
		try (java.sql.Statement s = connection.createStatement())
		{
			s.execute("INSERT INTO Org (name, shortName) VALUES ('One', 'one')");
			s.execute("INSERT INTO FidoSettings (FidoSettingsId, userVerification, attestationNoneAllowed) VALUES (1, 'required', FALSE)");
		}
		IllegalArgumentException noUv = assertThrows(IllegalArgumentException.class, () -> register(0, 0x41));
		assertTrue(noUv.getMessage().contains("User Verification"), noUv.getMessage());
		ConfigException none = assertThrows(ConfigException.class, () -> register(0, 0x45));
		assertTrue(none.getMessage().contains("Attestation Type None"), none.getMessage());
	}
}
