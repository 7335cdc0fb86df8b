package welroren.secsignersigg;

/**
 * <p>How a signature is placed by a phrase of a PDF document (a signature position's keyword or a
 * stored signature position template): the phrase, the signature's offset from the phrase's point
 * that the alignments choose, its size, and, once a {@link SigPosWriter} found the phrase, the
 * layout (page and place).
 */
public abstract class SigPosTemplate
{
	/**
	 * -1 until configure sets a size; configure takes 0 and above.
	 */
	private int width = -1;
	private int height = -1;
	private HorizontalAlignment horizontalAlignment = HorizontalAlignment.LEFT;
	private VerticalAlignment verticalAlignment = VerticalAlignment.TOP;
	/**
	 * Set only through the package-private setLayout, which SigPosWriter.write calls.
	 */
	private SigPosLayout layout;

	/**
	 * Sets the signature's size (-1 keeps the template's) and the alignments of its place to the
	 * phrase (null keeps left and top).
	 */
	public void configure(int width, int height, HorizontalAlignment horizontalAlignment, VerticalAlignment verticalAlignment)
	{
		// The test is > -1, so 0 is taken as a size; only negative values keep the current one.
		if (width > -1)
		{
			this.width = width;
		}
		if (height > -1)
		{
			this.height = height;
		}
		if (horizontalAlignment != null)
		{
			this.horizontalAlignment = horizontalAlignment;
		}
		if (verticalAlignment != null)
		{
			this.verticalAlignment = verticalAlignment;
		}
	}

	/** The phrase the signature is placed by. */
	public abstract String getSearchPhrase();

	/** How far right of the phrase's point the signature starts, in points. */
	public double getOffsetX()
	{
		return 0;
	}

	/** How far below the phrase's point the signature starts, in points. */
	public double getOffsetY()
	{
		return 0;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public HorizontalAlignment getHorizontalAlignment()
	{
		return horizontalAlignment;
	}

	public VerticalAlignment getVerticalAlignment()
	{
		return verticalAlignment;
	}

	/** Where the signature was placed; null before placing or if the phrase was not found. */
	public SigPosLayout getLayout()
	{
		return layout;
	}

	void setLayout(SigPosLayout layout)
	{
		this.layout = layout;
	}
}
