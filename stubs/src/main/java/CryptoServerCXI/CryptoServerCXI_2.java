/*
 * Stand-in for CryptoServerCXI.CryptoServerCXI_2, the CXI client of the Utimaco CryptoServer HSM
 * (vendor SDK, not on Maven Central; the HSM, reached over TCP, cannot be had). It connects to an
 * HSM simulated in this process under its address: the users allowed to log on, and named AES
 * keys used with real JCA crypto after a logon. Simulated HSMs are made with registerDevice and
 * storeKey, which the real SDK does not have. The mechanism bits are the stand-in's own:
 * MECH_MODE_DECRYPT, MECH_CHAIN_CBC and MECH_PAD_PKCS5 (without them: encrypt, ECB, no padding).
 */
package CryptoServerCXI;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import CryptoServerAPI.CryptoServerException;

public class CryptoServerCXI_2
{
	public static final int MECH_MODE_DECRYPT = 0x00001000;
	public static final int MECH_CHAIN_CBC = 0x00100000;
	public static final int MECH_PAD_PKCS5 = 0x03000000;

	/** The simulated HSMs by address: user passwords and keys. */
	private static final Map<String, Map<String, byte[]>> USERS = new HashMap<>();
	private static final Map<String, Map<String, SecretKey>> KEYS = new HashMap<>();

	private final String device;
	private int timeout;
	private boolean loggedOn;

	/**
	 * A key found on the HSM.
	 */
	public static class Key
	{
		private final SecretKey secretKey;

		Key(SecretKey secretKey)
		{
			this.secretKey = secretKey;
		}
	}

	/**
	 * The attributes a key is searched by.
	 */
	public static class KeyAttributes
	{
		private String name;

		public void setName(String name)
		{
			this.name = name;
		}
	}

	/**
	 * Stand-in only: makes a simulated HSM at the address with one user.
	 */
	public static synchronized void registerDevice(String device, String user, byte[] password)
	{
		USERS.computeIfAbsent(device, d -> new HashMap<>()).put(user, password.clone());
		KEYS.computeIfAbsent(device, d -> new HashMap<>());
	}

	/**
	 * Stand-in only: stores a key under the name on the simulated HSM.
	 */
	public static synchronized void storeKey(String device, String name, SecretKey key)
	{
		KEYS.get(device).put(name, key);
	}

	/**
	 * Connects to the HSM at the address ("port@host" or a host name).
	 *
	 * @throws IOException if there is no HSM at the address
	 */
	public CryptoServerCXI_2(String device, int connectTimeout) throws NumberFormatException, IOException, CryptoServerException
	{
		// Unlike the real client, nothing is opened here: the address only has to be registered,
		// and connectTimeout is never waited on but only shown in the not-logged-on message.
		synchronized (CryptoServerCXI_2.class)
		{
			if (device == null || !USERS.containsKey(device))
			{
				throw new IOException("Cannot connect to the CryptoServer at " + device + ".");
			}
		}
		this.device = device;
		this.timeout = connectTimeout;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	public String getDevice()
	{
		return device;
	}

	public void logon(String user, String keyFile, byte[] password) throws CryptoServerException
	{
		synchronized (CryptoServerCXI_2.class)
		{
			byte[] expected = USERS.get(device).get(user);
			if (expected == null || !java.security.MessageDigest.isEqual(expected, password))
			{
				throw new CryptoServerException("Authentication of user '" + user + "' failed.");
			}
		}
		loggedOn = true;
	}

	/**
	 * Keeps the session from timing out; the simulated session does not time out (timeout ms: see setTimeout).
	 */
	public void keepSessionAlive() throws CryptoServerException
	{
		requireLogon();
	}

	/**
	 * The key with the attributes' name, or null.
	 */
	public Key findKey(KeyAttributes attributes) throws CryptoServerException
	{
		requireLogon();
		synchronized (CryptoServerCXI_2.class)
		{
			SecretKey key = KEYS.get(device).get(attributes.name);
			return key == null ? null : new Key(key);
		}
	}

	/**
	 * En- or decrypts the data with the key by the mechanism; a null IV is all zeros.
	 */
	public byte[] crypt(Key key, int mech, byte[] mechParam, byte[] data, byte[] iv) throws CryptoServerException
	{
		requireLogon();
		boolean cbc = (mech & MECH_CHAIN_CBC) != 0;
		String transformation = "AES/" + (cbc ? "CBC" : "ECB") + ((mech & MECH_PAD_PKCS5) == MECH_PAD_PKCS5 ? "/PKCS5Padding" : "/NoPadding");
		try
		{
			Cipher cipher = Cipher.getInstance(transformation);
			int mode = (mech & MECH_MODE_DECRYPT) != 0 ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE;
			if (cbc)
			{
				cipher.init(mode, key.secretKey, new IvParameterSpec(iv != null ? iv : new byte[16]));
			}
			else
			{
				cipher.init(mode, key.secretKey);
			}
			return cipher.doFinal(data);
		}
		catch (GeneralSecurityException e)
		{
			throw new CryptoServerException("crypt failed: " + e.getMessage());
		}
	}

	public byte[] generateRandom(int length, int mode) throws CryptoServerException
	{
		requireLogon();
		byte[] random = new byte[length];
		new SecureRandom().nextBytes(random);
		return random;
	}

	private void requireLogon() throws CryptoServerException
	{
		if (!loggedOn)
		{
			throw new CryptoServerException("Not logged on at " + device + " (timeout " + timeout + " ms).");
		}
	}
}
