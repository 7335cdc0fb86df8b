package welroren.secsignersigg;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p>Derives keys of passwords (to store a password as a salted hash, and to check one against
 * it).
 */
public final class PasswordHasher
{
	private PasswordHasher()
	{
	}

	/**
	 * PBKDF2 of the password bytes with the salt.
	 *
	 * @param iterations the number of rounds
	 * @param length the length of the key in bytes
	 * @throws IllegalStateException if the JDK lacks the HMAC of the spec
	 */
	public static byte[] deriveKey(Pbkdf2Spec spec, byte[] password, byte[] salt, int iterations, int length)
	{
		try
		{
			Mac mac = Mac.getInstance(spec.getMacAlgorithm());
			// SecretKeySpec rejects an empty key array, so an empty password is passed as a
			// one-byte array.
			mac.init(new SecretKeySpec(password.length == 0 ? new byte[1] : password, spec.getMacAlgorithm()));
			byte[] key = new byte[length];
			// This is the number of MAC-sized blocks, rounded up. For 48 bytes with HmacSHA256
			// (32-byte MAC), 2 blocks are made and only 16 bytes of the second are used.
			int blocks = (length + mac.getMacLength() - 1) / mac.getMacLength();
			for (int i = 1; i <= blocks; i++)
			{
				mac.update(salt);
				// The block index is written as 4 big-endian bytes, counting from 1.
				mac.update(new byte[] { (byte) (i >>> 24), (byte) (i >>> 16), (byte) (i >>> 8), (byte) i });
				byte[] u = mac.doFinal();
				byte[] t = u.clone();
				// An iterations value below 1 still gives one round, because this loop then does
				// not run. doFinal resets the Mac but keeps its key, so it can be reused here.
				for (int r = 1; r < iterations; r++)
				{
					u = mac.doFinal(u);
					for (int k = 0; k < t.length; k++)
					{
						t[k] ^= u[k];
					}
				}
				int offset = (i - 1) * mac.getMacLength();
				System.arraycopy(t, 0, key, offset, Math.min(t.length, length - offset));
			}
			return key;
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException("Cannot derive a key with " + spec.getMacAlgorithm() + ": " + e.getMessage(), e);
		}
	}
}
