package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.EMailGroup;

/**
 * <p>The default email templates of new orgs: each org gets its default email group (the look and
 * texts of its mails, see {@link EMailGroupDao}), whose title is translated into each language of
 * the message texts ("mail.group.default.title").
 */
public final class EmailTemplateDefaults
{
	/** The short name of an org's default email group. */
	static final String SHORT_NAME = "default";

	/** The languages of the title's translations. */
	private static final String[] LANGUAGES = { "en", "de" };

	private EmailTemplateDefaults()
	{
	}

	/**
	 * Creates the default email group of each org that has none yet.
	 */
	public static void create(Long[] orgIds, RequestContext requestContext, Connection connection) throws SQLException, ConfigException
	{
		EMailGroupDao groups = new EMailGroupDao(requestContext, DbContext.current());
		DefaultEMailGroupDao texts = new DefaultEMailGroupDao(requestContext, DbContext.current());
		SecTranslationDao translations = new SecTranslationDao(requestContext, DbContext.current());
		MessageSource messages = requestContext.getMessageSource(null);
		for (Long orgId : orgIds)
		{
			// Orgs that already have a group with this short name are skipped, so running create
			// again adds no second default group.
			if (groups.existsByShortName(SHORT_NAME, orgId, connection))
			{
				continue;
			}
			try
			{
				// The title entry is created first because its ID is needed for both the
				// translations and the group.
				Long titleId = texts.createEntry(connection).getId();
				for (String language : LANGUAGES)
				{
					// One translation is saved per entry of LANGUAGES; the group's own name below
					// uses the message for the null language.
					translations.saveTranslation(titleId, language, messages.getMessage("mail.group.default.title", language), connection);
				}
				EMailGroup group = new EMailGroup();
				group.setOrgId(orgId);
				group.setName(messages.getMessage("mail.group.default.title", null));
				group.setShortName(SHORT_NAME);
				group.setDefaultGroup(Boolean.TRUE);
				group.setTitleTranslationId(titleId);
				groups.insert(group, orgId, connection);
			}
			catch (QueryException e)
			{
				// The first failing org ends the loop, so later orgs in the array are not
				// processed.
				throw new ConfigException("Cannot create the default email group of org " + orgId + ": " + e.getMessage(), e);
			}
		}
	}
}
