package welroren.secsignersigg;

import welroren.user.bo.UserGroup;

/**
 * CRUD operations for user groups.
 */
public interface UserGroupService extends CrudService<UserGroup> {

	/**
	 * The user group with the id, or null.
	 *
	 * @throws PortalException if it cannot be read
	 */
	default UserGroup getGroup(Long id, RequestContext context) throws PortalException
	{
		try
		{
			return id == null ? null : findById(id);
		}
		catch (CrudException e)
		{
			throw new PortalException("Cannot read the user group " + id + ": " + e.getMessage(), e);
		}
	}
}
