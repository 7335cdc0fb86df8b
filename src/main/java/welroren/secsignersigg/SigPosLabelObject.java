package welroren.secsignersigg;

import java.awt.geom.Rectangle2D;

/**
 * <p>A label of a stored signature position template: its text, which is looked up in the
 * document, and its box.
 */
public class SigPosLabelObject extends SigPosObject
{
	private final String label;

	public SigPosLabelObject(String label, Rectangle2D rectangle)
	{
		// Every label object gets label index 0, whatever its place among the template's labels.
		super(rectangle, 0);
		this.label = label;
	}

	public String getLabel()
	{
		return label;
	}
}
