package welroren.secsignersigg;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Objects;

import org.bouncycastle.asn1.DEROctetString;

/**
 * Builds the data a seal signs to answer a challenge of sign-me (which authorizes a seal
 * process): the challenge as a DER OCTET STRING.
 */
public class SealChallengeBuilder
{
	private byte[] challenge;

	public void setChallenge(byte[] challenge)
	{
		this.challenge = challenge;
	}

	public byte[] getEncoded()
	{
		// Fails with NullPointerException when no challenge was set, or null was set.
		Objects.requireNonNull(challenge, "No challenge to sign.");
		try
		{
			// DER adds a tag byte and a length before the challenge, so 32 bytes encode to 34.
			return new DEROctetString(challenge).getEncoded();
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
