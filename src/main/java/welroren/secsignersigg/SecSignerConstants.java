package welroren.secsignersigg;

/**
 * <p>The kinds of data a signature is made over (the sign data type of a signature request, see
 * welroren.secsignerext.FileUtils#detectSignDataType).
 */
public final class SecSignerConstants
{
	/** Data of no kind recognized. */
	public static final Integer SIGNDATATYPE_BINARY = 0;
	/**
	 * These are Integer objects, so compare them with equals. == only works for 0 to 7 because
	 * small Integers are cached.
	 */
	public static final Integer SIGNDATATYPE_PLAINTEXT = 1;
	public static final Integer SIGNDATATYPE_HTML = 2;
	public static final Integer SIGNDATATYPE_XML = 3;
	public static final Integer SIGNDATATYPE_RTF = 4;
	public static final Integer SIGNDATATYPE_PDF = 5;
	public static final Integer SIGNDATATYPE_ZIP = 6;
	/** An image (TIFF, JPEG, GIF, PNG). */
	public static final Integer SIGNDATATYPE_IMAGE = 7;

	private SecSignerConstants()
	{
	}
}
