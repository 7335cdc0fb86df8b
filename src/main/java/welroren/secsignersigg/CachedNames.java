package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>The documents a step shows, as a cache keeps them.
 */
public class CachedNames extends ArrayList<StepDocument>
{
	private static final long serialVersionUID = 1L;

	private CachedNames(List<StepDocument> documents)
	{
		// ArrayList's constructor copies the list, so later changes to the caller's list are not
		// seen.
		super(documents);
	}

	public static CachedNames of(List<StepDocument> documents)
	{
		return new CachedNames(documents);
	}
}
