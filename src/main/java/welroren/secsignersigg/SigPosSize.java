package welroren.secsignersigg;

/**
 * <p>The size of a signature annotation, in points.
 */
public class SigPosSize
{
	/**
	 * Public and final; nothing checks that width or height is positive.
	 */
	public final float width;
	public final float height;

	public SigPosSize(float width, float height)
	{
		this.width = width;
		this.height = height;
	}
}
