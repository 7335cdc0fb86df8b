package welroren.secsignersigg;

/**
 * <p>A status event of a portfolio (started, step signed, finished, ...), by its status code.
 */
public class PortfolioStatus
{
	private final int code;

	protected PortfolioStatus(int code)
	{
		this.code = code;
	}

	public static PortfolioStatus fromCode(int code)
	{
		return new PortfolioStatus(code);
	}

	public int getCode()
	{
		return code;
	}
}
