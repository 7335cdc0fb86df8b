package welroren.secsignersigg;

/**
 * <p>A header of an HTTP answer (e.g. a CORS header a handler adds).
 */
public final class HttpHeader
{
	private final String name;
	private final String value;

	private HttpHeader(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	/**
	 * Name and value are kept as given; neither is checked nor trimmed, null included.
	 */
	public static HttpHeader create(String name, String value)
	{
		return new HttpHeader(name, value);
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}
}
