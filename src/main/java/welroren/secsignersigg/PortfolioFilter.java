package welroren.secsignersigg;

/**
 * <p>A restriction of a portfolio search: the name of what it restricts (e.g. "WorkflowId") and
 * the value.
 *
 * @param <T> the type of the value
 */
public class PortfolioFilter<T>
{
	private final String key;
	private final T value;

	/**
	 * Neither key nor value is checked. Both are kept as given.
	 */
	public PortfolioFilter(String key, T value)
	{
		this.key = key;
		this.value = value;
	}

	public String getKey()
	{
		return key;
	}

	public T getValue()
	{
		return value;
	}
}
