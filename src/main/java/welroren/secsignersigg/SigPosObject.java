package welroren.secsignersigg;

import java.awt.geom.Rectangle2D;

/**
 * <p>An object of a stored signature position template: a box (in points, from the template's top
 * left corner) and its number among the template's labels (-1 for a box without label).
 */
public class SigPosObject
{
	private final Rectangle2D rectangle;
	/**
	 * -1 for a box without label; SigPosLabelObject always passes 0.
	 */
	private final int labelIndex;

	public SigPosObject(Rectangle2D rectangle, int labelIndex)
	{
		this.rectangle = rectangle;
		this.labelIndex = labelIndex;
	}

	public Rectangle2D getRectangle()
	{
		// This is the stored rectangle itself, not a copy, so changing it changes the object.
		return rectangle;
	}

	public int getLabelIndex()
	{
		return labelIndex;
	}
}
