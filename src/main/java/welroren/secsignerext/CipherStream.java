package welroren.secsignerext;

import java.io.OutputStream;

import welroren.secsignersigg.CipherParams;

/**
 * <p>Encrypts what is written to it with the key and an IV of zeros: the same key and data give
 * the same cipher text.
 */
public class CipherStream extends EncryptingStream
{
	public CipherStream(OutputStream target, CipherParams params, boolean writeIv, boolean closeTarget) throws CryptoException
	{
		// Each stream gets a new IV of zeros, sized by the params' IV length.
		super(target, params, new byte[params.getIvLength()], writeIv, closeTarget);
	}
}
