package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * <p>Encrypts what is written to it with a {@link CipherParams} key and writes the cipher text
 * to the target stream; the last block is written on {@link #close()}. The target may be set
 * after construction ({@link #setOutputStream(OutputStream)}), before the first write.
 */
public class EncryptOutputStream extends OutputStream
{
	private OutputStream out;
	private final Cipher cipher;
	private final byte[] iv;
	private final boolean writeIv;
	private final boolean closeTarget;
	private boolean ivWritten;
	private boolean closed;

	/**
	 * @param out the target of the cipher text, or null if it is set later
	 * @param params the key
	 * @param iv the initialisation vector ({@link CipherParams#getIvLength()} bytes)
	 * @param writeIv whether the IV is written in front of the cipher text, for the decrypting
	 *            side to read
	 * @param closeTarget whether closing this stream closes the target too
	 */
	public EncryptOutputStream(OutputStream out, CipherParams params, byte[] iv, boolean writeIv, boolean closeTarget)
		throws GeneralSecurityException
	{
		this.out = out;
		this.cipher = params.newCipher(Cipher.ENCRYPT_MODE, iv);
		// Copied so that later changes to the caller's array cannot alter the IV written in front
		// of the cipher text.
		this.iv = iv.clone();
		this.writeIv = writeIv;
		this.closeTarget = closeTarget;
	}

	public void setOutputStream(OutputStream out)
	{
		this.out = out;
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
			throw new IOException("The encrypting stream is closed.");
		if(out == null)
			throw new IOException("The encrypting stream has no target stream.");
		// The IV goes out before the first cipher bytes, even on a write of zero length.
		writeIvOnce();
		byte[] enc = cipher.update(b, off, len);
		// update returns null when the input does not complete a block; the cipher keeps those
		// bytes until a later update or doFinal.
		if(enc != null)
			out.write(enc);
	}

	@Override
	public void flush() throws IOException
	{
		if(out != null)
			out.flush();
	}

	/**
	 * Writes the last block; a stream that never got a target is only marked closed.
	 */
	@Override
	public void close() throws IOException
	{
		if(closed)
			return;
		// Marked closed first, so a second close does not retry a doFinal or write that failed.
		closed = true;
		// Without a target there is nowhere to put the final block; it is never produced.
		if(out == null)
			return;
		// A stream that got no writes still gets the IV and the final block on close.
		writeIvOnce();
		try
		{
			out.write(cipher.doFinal());
		}
		catch(GeneralSecurityException e)
		{
			throw new IOException("Could not encrypt the last block: " + e.getMessage(), e);
		}
		out.flush();
		if(closeTarget)
			out.close();
	}

	private void writeIvOnce() throws IOException
	{
		if(writeIv && !ivWritten)
		{
			out.write(iv);
			ivWritten = true;
		}
	}
}
