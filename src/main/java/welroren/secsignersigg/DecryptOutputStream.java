package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * <p>Decrypts the cipher text written to it (as an {@link EncryptOutputStream} wrote it) and
 * writes the plain text to the target stream; the last block is written on {@link #close()}.
 */
public class DecryptOutputStream extends OutputStream
{
	private final OutputStream out;
	private final CipherParams params;
	private final boolean closeTarget;
	private final byte[] iv;
	private int ivRead;
	private Cipher cipher;
	private boolean closed;

	/**
	 * @param out the target of the plain text
	 * @param params the key
	 * @param zeroIv true if the cipher text has no IV in front (a zero IV is used), false if its
	 *            first block is the IV
	 * @param closeTarget whether closing this stream closes the target too
	 */
	public DecryptOutputStream(OutputStream out, CipherParams params, boolean zeroIv, boolean closeTarget)
		throws GeneralSecurityException
	{
		this.out = out;
		this.params = params;
		this.closeTarget = closeTarget;
		this.iv = new byte[params.getIvLength()];
		// With no IV in front, the cipher starts at once and no written bytes are taken as IV.
		if(zeroIv)
			this.cipher = params.newCipher(Cipher.DECRYPT_MODE, iv);
	}

	@Override
	public void write(int b) throws IOException
	{
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		if(closed)
			throw new IOException("The decrypting stream is closed.");
		if(cipher == null)
		{
			// The IV may arrive split across writes. Bytes are gathered until it is full, and the
			// rest of the same write is decrypted; with a 16-byte IV, a first write of 20 bytes
			// gives 16 to the IV and 4 to the cipher.
			int n = Math.min(len, iv.length - ivRead);
			System.arraycopy(b, off, iv, ivRead, n);
			ivRead += n;
			off += n;
			len -= n;
			if(ivRead < iv.length)
				return;
			try
			{
				cipher = params.newCipher(Cipher.DECRYPT_MODE, iv);
			}
			catch(GeneralSecurityException e)
			{
				throw new IOException("Could not start decrypting: " + e.getMessage(), e);
			}
		}
		// update holds back a partial block, so output trails input until close.
		byte[] plain = cipher.update(b, off, len);
		if(plain != null)
			out.write(plain);
	}

	@Override
	public void flush() throws IOException
	{
		out.flush();
	}

	@Override
	public void close() throws IOException
	{
		if(closed)
			return;
		// Marked closed first, so a second close returns at once even after this one throws.
		closed = true;
		// A stream closed before its IV is complete fails here; the target is then not closed.
		if(cipher == null)
			throw new IOException("The cipher text is shorter than its initialisation vector.");
		try
		{
			// doFinal writes the last block and checks its padding, which is where a wrong key
			// usually shows.
			out.write(cipher.doFinal());
		}
		catch(GeneralSecurityException e)
		{
			throw new IOException("Could not decrypt the last block (wrong key or damaged data): " + e.getMessage(), e);
		}
		out.flush();
		// The target is flushed whether or not it is closed.
		if(closeTarget)
			out.close();
	}
}
