/*
 * Decrypts as the caller reads: the first refill reads the IV from the source and builds the
 * cipher from CipherParams. Each later refill decrypts up to 8192 source bytes into a plain buffer
 * that reads drain. At the end of the source, doFinal runs once and sets finished, after which
 * reads return -1. Decryption failures come out as IOException.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * <p>Reads cipher text whose first block is the IV (as an {@link EncryptOutputStream} wrote
 * it) and gives the plain text; it decrypts as the caller reads.
 */
public class DecryptInputStream extends InputStream
{
	private final InputStream in;
	private final CipherParams params;
	private Cipher cipher;
	private final byte[] buffer = new byte[8192];
	private byte[] plain = new byte[0];
	private int pos;
	private boolean finished;

	public DecryptInputStream(InputStream in, CipherParams params)
	{
		this.in = in;
		this.params = params;
	}

	@Override
	public int read() throws IOException
	{
		byte[] one = new byte[1];
		// Masks to 0..255 so that a decrypted byte 0xff is not taken for end of stream.
		return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		if(len == 0)
			return 0;
		// Loops because an update may give no bytes while a partial block is held back, so one
		// refill can leave nothing to read.
		while(pos >= plain.length)
		{
			if(finished)
				return -1;
			fill();
		}
		int n = Math.min(len, plain.length - pos);
		System.arraycopy(plain, pos, b, off, n);
		pos += n;
		return n;
	}

	private void fill() throws IOException
	{
		try
		{
			if(cipher == null)
			{
				byte[] iv = in.readNBytes(params.getIvLength());
				if(iv.length < params.getIvLength())
					throw new IOException("The cipher text is shorter than its initialisation vector.");
				cipher = params.newCipher(Cipher.DECRYPT_MODE, iv);
			}
			int n = in.read(buffer);
			byte[] next;
			if(n < 0)
			{
				finished = true;
				next = cipher.doFinal();
			}
			else
				next = cipher.update(buffer, 0, n);
			plain = next == null ? new byte[0] : next;
			pos = 0;
		}
		catch(GeneralSecurityException e)
		{
			throw new IOException("Could not decrypt (wrong key or damaged data): " + e.getMessage(), e);
		}
	}

	@Override
	public void close() throws IOException
	{
		in.close();
	}
}
