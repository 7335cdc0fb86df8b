package welroren.secsignersigg;

import welroren.secsignerext.AutoSignaturePosition;

/**
 * <p>The place an automatic signature position was found at in a document: its page, its left and
 * top (points) and its alignment.
 */
public class AutoSigResult extends AutoSignaturePosition
{
	public AutoSigResult(AutoSignaturePosition found)
	{
		// The constructor does not take the search phrase, so it is copied separately.
		super(found.getPage(), found.getLeft(), found.getTop(), found.getHorizontalAlignment(), found.getVerticalAlignment());
		setSearchPhrase(found.getSearchPhrase());
	}

	/** The left and top of the place. */
	public float[] getPosition()
	{
		// A new array {left, top} on every call, so changing it does not move the place.
		return new float[] { getLeft(), getTop() };
	}
}
