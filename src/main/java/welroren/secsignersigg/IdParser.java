package welroren.secsignersigg;

/**
 * <p>Reads the ids a request lists (e.g. the parts of "5,7,9").
 */
public final class IdParser
{
	private IdParser()
	{
	}

	/**
	 * The ids of the texts, in their order; blank texts are left out.
	 *
	 * @throws PortalException (400) if a text is no id
	 */
	public static Long[] parseIds(String[] texts) throws PortalException
	{
		java.util.List<Long> ids = new java.util.ArrayList<>();
		for (String text : texts)
		{
			// Null and blank entries are skipped, so an input of {" ", "5"} gives [5].
			if (text != null && !text.isBlank())
			{
				try
				{
					// Surrounding spaces are trimmed, so " 7 " gives 7. A value outside the long
					// range also throws here and becomes a 400.
					ids.add(Long.valueOf(text.trim()));
				}
				catch (NumberFormatException e)
				{
					throw new PortalException("'" + text + "' is no id.", 400, text);
				}
			}
		}
		return ids.toArray(new Long[0]);
	}
}
