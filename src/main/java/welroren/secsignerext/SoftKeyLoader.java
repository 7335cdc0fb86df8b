package welroren.secsignerext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import welroren.secsignersigg.Log;

/**
 * <p>Finds the user's soft key and keeps the one last used: a key file named by the settings or
 * by the environment variable SECSIGNER_SOFTKEY, else the soft key data file the client stored
 * (Java properties: alias, keyfile and the Base64 of the encrypted key and its certificate).
 */
public final class SoftKeyLoader
{
	/** The environment variable that names the soft key file. */
	static final String ENVIRONMENT = "SECSIGNER_SOFTKEY";

	private SoftKeyLoader()
	{
	}

	/**
	 * @param keyFilePath     directory of the key file, or null
	 * @param keyFileName     name of the key file, or null
	 * @param alias           the name of the key, or null for the file's name
	 * @param softKeyDataPath the soft key data file
	 * @param fromEnvironment whether the key file is named by the environment
	 * @param pathList        receives the path of the key file read
	 * @return the key, or null if none is found
	 */
	public static KeyLoadResult load(String keyFilePath, String keyFileName, String alias, String softKeyDataPath, boolean fromEnvironment,
		List<String> pathList)
	{
		File keyFile = null;
		// The environment wins only when fromEnvironment is set and the variable exists. Otherwise
		// keyFileName is used, resolved against keyFilePath if one is given.
		if (fromEnvironment && null != System.getenv(ENVIRONMENT))
		{
			keyFile = new File(System.getenv(ENVIRONMENT));
		}
		else if (null != keyFileName)
		{
			keyFile = null == keyFilePath ? new File(keyFileName) : new File(keyFilePath, keyFileName);
		}
		try
		{
			// A key file that does not exist or is a directory is skipped silently, and the soft
			// key data file is tried instead.
			if (null != keyFile && keyFile.isFile())
			{
				pathList.add(keyFile.getPath());
				// The raw file bytes are returned with no certificate. The alias falls back to the
				// file name, e.g. "me.p12".
				return new KeyLoadResult(null == alias ? keyFile.getName() : alias, FileUtil.readBytes(keyFile), null);
			}
			File data = null == softKeyDataPath ? null : new File(softKeyDataPath);
			if (null != data && data.isFile())
			{
				Properties stored = new Properties();
				try (InputStream in = new FileInputStream(data))
				{
					stored.load(in);
				}
				String key = stored.getProperty("key");
				if (null == key)
				{
					Log.warn("The soft key data file " + data + " holds no key.");
					return null;
				}
				// The stored key file path is added before the key is decoded. So pathList can
				// hold it even when decoding fails and null is returned.
				if (null != stored.getProperty("keyfile"))
				{
					pathList.add(stored.getProperty("keyfile"));
				}
				String certificate = stored.getProperty("certificate");
				return new KeyLoadResult(stored.getProperty("alias"), Base64.getDecoder().decode(key),
					null == certificate ? null : Base64.getDecoder().decode(certificate));
			}
		}
		catch (IOException | IllegalArgumentException e)
		{
			// IllegalArgumentException comes from Base64 decoding of a malformed key or
			// certificate. Both failures end in null, like a missing key.
			Log.warn("Cannot read the soft key: " + e);
		}
		return null;
	}

	/**
	 * Keeps the key in the soft key data file, so that it is found at the next start.
	 *
	 * @param certificate the DER encoding of its certificate, or null
	 * @param keyFilePath the file the key was read from, or null
	 */
	public static void store(byte[] encryptedKey, byte[] certificate, String alias, String keyFilePath, String softKeyDataPath) throws IOException
	{
		Properties stored = new Properties();
		stored.setProperty("key", Base64.getEncoder().encodeToString(encryptedKey));
		if (null != alias)
		{
			stored.setProperty("alias", alias);
		}
		if (null != certificate)
		{
			stored.setProperty("certificate", Base64.getEncoder().encodeToString(certificate));
		}
		if (null != keyFilePath)
		{
			stored.setProperty("keyfile", keyFilePath);
		}
		// The data file is overwritten whole. Fields left null are absent, so a later load returns
		// null for them.
		File data = new File(softKeyDataPath);
		if (null != data.getParentFile())
		{
			data.getParentFile().mkdirs();
		}
		try (OutputStream out = new FileOutputStream(data))
		{
			stored.store(out, "soft key of the signer");
		}
	}
}
