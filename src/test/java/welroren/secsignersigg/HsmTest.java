/*
 * Checks that LunaHsm and UtimacoHsm decrypt a master password that encrypt produced with a fresh
 * AES key, once that key is stored in the HSM under a name, and that a wrong key name or wrong
 * credentials raise ParameterException. The HSM side is set up before each HSM object is built,
 * because the constructors already check the credentials. decryptMasterPassword returns the Base64
 * of the plain text, not the text itself.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.junit.jupiter.api.Test;

import com.safenetinc.luna.LunaSlotManager;
import com.safenetinc.luna.provider.key.LunaKey;
import com.safenetinc.luna.provider.key.LunaSecretKey;

import CryptoServerCXI.CryptoServerCXI_2;

/**
 * The master password decrypted by the HSM classes (over the HSM stand-ins), and HSM randoms.
 */
class HsmTest
{
	/** Base64 of a random IV followed by the AES-CBC encryption of the text. */
	static String encrypt(SecretKey key, String text) throws Exception
	{
		// A new 16-byte IV for each call, one AES block as CBC needs, written ahead of the
		// ciphertext so the decryption can take it from bytes 0 to 15.
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(iv);
		// PKCS5 padding rounds the UTF-8 text up to whole blocks: the 15-byte "master password"
		// becomes 16 bytes, so the payload is 32 bytes before Base64.
		out.write(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		return Base64Codec.encode(out.toByteArray());
	}

	@Test
	void lunaDecryptsMasterPassword() throws Exception
	{
		SecretKey key = KeyGenerator.getInstance("AES").generateKey();
		int slot = LunaSlotManager.getInstance().createPartition("SecPKI-luna", "co-pin");
		LunaKey.storeKey("master", slot, new LunaSecretKey(key));
		String encrypted = encrypt(key, "master password");
		LunaHsm hsm = new LunaHsm("SecPKI-luna", "co-pin");
		assertEquals(Base64Codec.encode("master password"), hsm.decryptMasterPassword("master", encrypted));
		// An unknown key name fails on decryption, while a wrong PIN or an unknown partition label
		// fails in the constructor.
		assertThrows(ParameterException.class, () -> hsm.decryptMasterPassword("other", encrypted));
		assertThrows(ParameterException.class, () -> new LunaHsm("SecPKI-luna", "wrong"));
		assertThrows(ParameterException.class, () -> new LunaHsm("no such partition", "co-pin"));
	}

	@Test
	void utimacoDecryptsAndGivesRandoms() throws Exception
	{
		SecretKey key = KeyGenerator.getInstance("AES").generateKey();
		CryptoServerCXI_2.registerDevice("3001@hsm.test", "secpki", "pw".getBytes(StandardCharsets.UTF_8));
		CryptoServerCXI_2.storeKey("3001@hsm.test", "master", key);
		UtimacoHsm hsm = new UtimacoHsm("3001@hsm.test", "secpki", "pw");
		assertEquals(Base64Codec.encode("master password"), hsm.decryptMasterPassword("master", encrypt(key, "master password")));
		assertThrows(ParameterException.class, () -> hsm.decryptMasterPassword("none", encrypt(key, "x")));
		assertThrows(ParameterException.class, () -> new UtimacoHsm("3001@hsm.test", "secpki", "bad"));
		assertThrows(ParameterException.class, () -> new UtimacoHsm("3001@hsm.test", "secpki", null));

		// Two successive longs from HsmRandom over the same HSM must differ.
		HsmRandom random = new HsmRandom(hsm);
		assertNotEquals(random.nextLong(), random.nextLong());
	}
}
