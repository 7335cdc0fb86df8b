package welroren.secsignersigg;

import java.io.IOException;

/**
 * <p>A value that has a DER encoding.
 */
public interface ASNEncodable
{
	/**
	 * The complete encoding, identifier and length octets included.
	 */
	byte[] getEncoded() throws IOException;
}
