package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>The state of the signature editor: the signature positions the signer placed and the signing
 * method he chose.
 */
public class UiState
{
	/**
	 * Starts as an empty list, so getPositions never returns null unless null is set.
	 */
	private List<SigPosItem> positions = new ArrayList<>();
	private SigMethod sigMethod;

	public List<SigPosItem> getPositions()
	{
		return positions;
	}

	public void setPositions(List<SigPosItem> positions)
	{
		// The given list is stored as is, so later changes by the caller show in this state.
		this.positions = positions;
	}

	public SigMethod getSigMethod()
	{
		return sigMethod;
	}

	public void setSigMethod(SigMethod sigMethod)
	{
		this.sigMethod = sigMethod;
	}
}
