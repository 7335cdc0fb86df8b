package welroren.secsignersigg;

import java.util.Objects;

/**
 * <p>Names a page's state: the page's module (e.g. "signatureeditor"), the portfolio and the
 * portfolio step it was left at.
 */
public final class UiStateKey
{
	/**
	 * All fields are final, so the hash stays stable while the key is used in a map.
	 */
	private final String module;
	private final Long portfolioId;
	private final Long stepId;

	public UiStateKey(String module, Long portfolioId, Long stepId)
	{
		this.module = module;
		this.portfolioId = portfolioId;
		this.stepId = stepId;
	}

	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof UiStateKey))
		{
			return false;
		}
		UiStateKey key = (UiStateKey) other;
		// Any field may be null; two keys with null in the same places are equal.
		return Objects.equals(module, key.module) && Objects.equals(portfolioId, key.portfolioId) && Objects.equals(stepId, key.stepId);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(module, portfolioId, stepId);
	}

	@Override
	public String toString()
	{
		// A null field prints as "null", e.g. "signatureeditor/12/null".
		return module + "/" + portfolioId + "/" + stepId;
	}
}
