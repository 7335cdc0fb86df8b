package welroren.secsignersigg;

/**
 * <p>A signature cannot be read, with the code of the reason (e.g. -9: the document holds no
 * signature).
 */
public class SignatureCodeException extends ConfigException
{
	private static final long serialVersionUID = 1L;

	private final int signatureCode;

	public SignatureCodeException(int signatureCode, String message)
	{
		// Every such exception carries config error code 2005. The reason is told apart only by
		// signatureCode.
		super(2005, message);
		this.signatureCode = signatureCode;
	}

	/** The code of the reason. */
	public int a()
	{
		return signatureCode;
	}
}
