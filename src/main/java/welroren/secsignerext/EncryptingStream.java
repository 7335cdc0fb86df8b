package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import welroren.secsignersigg.CipherParams;
import welroren.secsignersigg.EncryptOutputStream;

/**
 * <p>Encrypts what is written to it (AES-CBC with the key, see {@link EncryptOutputStream}); a
 * cipher that cannot be set up is a {@link CryptoException}.
 */
public class EncryptingStream extends OutputStream
{
	private final EncryptOutputStream out;

	/**
	 * @param writeIv whether the IV is written in front of the cipher text
	 * @param closeTarget whether closing this stream closes the target too
	 */
	public EncryptingStream(OutputStream target, CipherParams params, byte[] iv, boolean writeIv, boolean closeTarget) throws CryptoException
	{
		try
		{
			out = new EncryptOutputStream(target, params, iv, writeIv, closeTarget);
		}
		catch (GeneralSecurityException e)
		{
			// The cause is kept, so the underlying security error stays reachable from the
			// CryptoException.
			throw new CryptoException("Cannot set up the cipher: " + e.getMessage(), e);
		}
	}

	@Override
	public void write(int b) throws IOException
	{
		out.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		// Overridden so arrays reach the cipher stream in one call rather than through the
		// inherited byte-at-a-time loop.
		out.write(b, off, len);
	}

	@Override
	public void flush() throws IOException
	{
		out.flush();
	}

	/**
	 * Writes the last block.
	 */
	@Override
	public void close() throws IOException
	{
		// Ends the cipher stream; no bytes should be written after this.
		out.close();
	}
}
