package welroren.secsignersigg;

import java.io.IOException;
import java.util.HexFormat;

/**
 * <p>An ASN.1 OCTET STRING. A null array is written as no octets.
 */
public class ASNOctetString extends DerObject
{
	private final byte[] octets;

	public ASNOctetString(byte[] octets)
	{
		// null becomes an empty array, so contents and toString never meet null.
		this.octets = octets != null ? octets : new byte[0];
	}

	public byte[] getOctets() throws IOException
	{
		// The array given to the constructor itself, so changes to it show in the encoding.
		return octets;
	}

	@Override
	int derClass()
	{
		return 0;
	}

	@Override
	int derTag()
	{
		return 4;
	}

	@Override
	byte[] contents()
	{
		return octets;
	}

	@Override
	public String toString()
	{
		return HexFormat.of().formatHex(octets);
	}
}
