package welroren.secsignersigg;

/**
 * <p>The signature contexts of trusted CAs (TrustedCA's contextId): the kind of signatures the
 * certificates of a CA make.
 */
public final class SigContext
{
	/** Certificates of simple electronic signatures. */
	public static final int SIMPLE = 1;
	/** Certificates of advanced electronic signatures. */
	public static final int ADVANCED = 2;
	/** Qualified certificates (of qualified electronic signatures and seals). */
	public static final int QUALIFIED = 3;
	/** Extended validation certificates (of servers and code). */
	public static final int EXTENDED_VALIDATION = 4;
	/** Qualified test certificates (e.g. of a CA's test environment). */
	public static final int QUALIFIED_TEST = 8;

	/**
	 * Constants only; no instances.
	 */
	private SigContext()
	{
	}

	/**
	 * Whether certificates of the context are qualified.
	 */
	public static boolean a(int context)
	{
		// Test qualified certificates count as qualified too. Every other value, including unknown
		// ones, is false.
		return context == QUALIFIED || context == QUALIFIED_TEST;
	}

	/**
	 * Whether certificates of the context are extended validation certificates.
	 */
	public static boolean b(int context)
	{
		// Only EXTENDED_VALIDATION matches. Qualified contexts do not.
		return context == EXTENDED_VALIDATION;
	}
}
