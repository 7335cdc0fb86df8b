package welroren.xml.dsig;

/**
 * <p>An XPath filter transform (XML-Signature XPath Filter 2.0) of a signature reference: the
 * expression selects nodes of the document, the method tells what the selection does with the
 * nodes signed so far.
 */
public class XPathTransformFilter
{
	/** The selected nodes are signed if they are signed so far (intersect). */
	public static final int INTERSECT = 0;
	/** The selected nodes are left out of what is signed (subtract). */
	public static final int SUBTRACT = 1;
	/** The selected nodes are signed in addition (union). */
	public static final int UNION = 2;

	/**
	 * An int field starts at 0, so a filter whose method was never set acts as INTERSECT.
	 */
	private int transformMethod;
	private String xPathExpression;

	public int getTransformMethod()
	{
		return transformMethod;
	}

	/**
	 * @param transformMethod {@link #INTERSECT}, {@link #SUBTRACT} or {@link #UNION}
	 */
	public void setTransformMethod(int transformMethod)
	{
		// The range check relies on the three constants being 0, 1 and 2 in a row; a new method
		// needs the next value or a different check.
		if (transformMethod < INTERSECT || transformMethod > UNION)
		{
			throw new IllegalArgumentException("Unknown XPath filter method " + transformMethod);
		}
		this.transformMethod = transformMethod;
	}

	public String getXPathExpression()
	{
		return xPathExpression;
	}

	public void setXPathExpression(String xPathExpression)
	{
		// Not checked: null or any string is accepted here.
		this.xPathExpression = xPathExpression;
	}
}
