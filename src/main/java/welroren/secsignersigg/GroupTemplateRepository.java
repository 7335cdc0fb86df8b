package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import welroren.user.bo.GroupTemplate;
import welroren.user.bo.UserGroup;

/**
 * DAO for the group templates.
 */
public class GroupTemplateRepository extends BaseDao<GroupTemplate>
{
	public GroupTemplateRepository(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected GroupTemplate newEntity()
	{
		return new GroupTemplate();
	}

	/**
	 * The template with the id if it belongs to the org, else null (also for a null id).
	 */
	public GroupTemplate findTemplate(Long templateId, Long orgId, Connection connection) throws SQLException
	{
		if (templateId == null)
		{
			return null;
		}
		GroupTemplate pattern = newEntity();
		pattern.setId(templateId);
		// With the org in the pattern, another org's template comes back null, just like a missing
		// one.
		pattern.setOrgId(orgId);
		List<GroupTemplate> found = find(pattern, connection);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * Keeps in the template only the ids of user groups that exist.
	 */
	public void loadGroups(GroupTemplate template, Connection connection) throws SQLException, ConfigException
	{
		// Ids that no longer belong to an existing user group are dropped from the template.
		UserGroup groups = new UserGroup();
		try
		{
			groups.addCondition(groups.getIdFieldName(), BaseConfig.IN, template.getUserGroupIdsList());
		}
		catch (QueryException e)
		{
			throw new ConfigException("Cannot load the user groups of group template " + template.getId() + ": " + e.getMessage(), e);
		}
		List<UserGroup> found = new UserGroupDao2(requestContext, dbContext).find(groups, connection);
		// The list is rewritten in query order; e.g. "3,7,9" with 7 gone becomes "3,9". If none
		// are found, it becomes an empty string.
		template.setUserGroupIds(found.stream().map(g -> String.valueOf(g.getId())).collect(Collectors.joining(",")));
	}
}
