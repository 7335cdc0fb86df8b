package welroren.secsignersigg;

/**
 * <p>The size a request gives a signature (in points); -1 where it gives none.
 */
public class SigPosSizeParams
{
	/**
	 * -1 means not given. SigPosTemplate.configure skips negative values, so these defaults keep
	 * the template's size.
	 */
	private int width = -1;
	private int height = -1;

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}
}
