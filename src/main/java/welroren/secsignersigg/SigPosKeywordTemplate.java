package welroren.secsignersigg;

/**
 * <p>A signature placed at a keyword of the document.
 */
public class SigPosKeywordTemplate extends SigPosTemplate
{
	private final String keyword;

	public SigPosKeywordTemplate(String keyword)
	{
		this.keyword = keyword;
	}

	@Override
	public String getSearchPhrase()
	{
		// Returned as given; a null keyword makes SigPosWriter.write leave the template without
		// layout.
		return keyword;
	}
}
