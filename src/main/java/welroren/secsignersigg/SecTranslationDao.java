package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.bo.SecTranslation;

/**
 * Data access for the texts of text keys per language.
 */
public class SecTranslationDao extends BaseDao<SecTranslation>
{
	public SecTranslationDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected SecTranslation newEntity()
	{
		return new SecTranslation();
	}

	/**
	 * The text of the first translation matching the pattern; with anyLanguage, the text of the key in
	 * another language when the pattern's language has none; null if there is none.
	 */
	public String getTranslation(SecTranslation pattern, boolean anyLanguage, Connection connection) throws SQLException
	{
		List<SecTranslation> found = find(pattern, connection);
		// The fallback runs only when a language was given. It keeps just the text key, so any
		// other field of the pattern is ignored in the second search.
		if (found.isEmpty() && anyLanguage && pattern.getLanguageId() != null)
		{
			SecTranslation key = new SecTranslation();
			key.setTextId(pattern.getTextId());
			found = find(key, connection);
		}
		// With several matches, the first one in the order find returns is used.
		return found.isEmpty() ? null : found.get(0).getText();
	}

	/**
	 * Sets the text of the key in the language, replacing an existing one.
	 */
	public void saveTranslation(Long textId, String language, String text, Connection connection) throws SQLException, ConfigException
	{
		SecTranslation key = new SecTranslation();
		key.setTextId(textId);
		key.setLanguageId((long) LanguageMapper.toLanguageId(language));
		SecTranslation value = new SecTranslation();
		value.setText(text);
		try
		{
			// Updating first and inserting only when no row changed keeps a second save from
			// adding a second text for the same key and language.
			if (update(value, key, connection) == 0)
			{
				key.setText(text);
				insert(key, connection);
			}
		}
		catch (QueryException e)
		{
			throw new ConfigException("Cannot save the translation of text " + textId + ": " + e.getMessage(), e);
		}
	}
}
