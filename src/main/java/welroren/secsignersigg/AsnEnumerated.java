package welroren.secsignersigg;

import java.math.BigInteger;

/**
 * <p>An ASN.1 ENUMERATED: an integer under its own universal tag.
 */
public class AsnEnumerated extends ASNInteger
{
	public AsnEnumerated(BigInteger value)
	{
		super(value);
	}

	@Override
	int derTag()
	{
		// 10 is the ASN.1 universal tag for ENUMERATED; the value is encoded as for INTEGER.
		return 10;
	}
}
