package welroren.secsignersigg;

import java.util.List;

/**
 * <p>A stored signature position template: a box of the size given whose first label is looked up
 * in the document; the signature takes the box, placed so that the label stands where the template
 * has it.
 */
public class SigPosResult extends SigPosTemplate
{
	private final List<SigPosObject> objects;
	private final SigPosLabelObject label;

	public SigPosResult(int width, int height, List<SigPosObject> objects)
	{
		this.objects = objects;
		SigPosLabelObject first = null;
		// Only the first label object becomes the phrase; later labels stay in objects but are
		// never looked up. With no label, the phrase is null and nothing is placed.
		for (SigPosObject object : objects)
		{
			if (first == null && object instanceof SigPosLabelObject)
			{
				first = (SigPosLabelObject) object;
			}
		}
		this.label = first;
		configure(width, height, null, null);
	}

	public List<SigPosObject> getObjects()
	{
		return objects;
	}

	@Override
	public String getSearchPhrase()
	{
		return label == null ? null : label.getLabel();
	}

	@Override
	public double getOffsetX()
	{
		// Negated so the template's label lands on the found phrase: a label at x 40 gives offset
		// -40.
		return label == null ? 0 : -label.getRectangle().getX();
	}

	@Override
	public double getOffsetY()
	{
		return label == null ? 0 : -label.getRectangle().getY();
	}
}
