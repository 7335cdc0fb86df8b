package welroren.secsignersigg;

/**
 * <p>The ASN.1 BOOLEAN as the decoder makes it (see {@link ASNBoolean}).
 */
public class AsnBoolean extends ASNBoolean
{
	public AsnBoolean(boolean value)
	{
		super(value);
	}

	public static AsnBoolean getInstance(boolean value)
	{
		return new AsnBoolean(value);
	}

	/**
	 * Decoders in AsnMessage cast boolean components to this subclass before calling this.
	 */
	public boolean booleanValue()
	{
		return getValue();
	}
}
