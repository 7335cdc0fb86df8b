package welroren.secsignersigg;

/**
 * <p>An entity that assigns a user or a group (local, generic or contact directory group) to a
 * workflow or portfolio, e.g. a manager or an observer.
 */
public interface UserAssignment
{
	/**
	 * There is one id per kind of assignee: a user id, or a local, generic or contact directory
	 * group.
	 */
	void setUserIdId(Long userIdId);

	void setUserGroupId(Long userGroupId);

	void setGenericUserGroupId(Long genericUserGroupId);

	void setContactDirGroupId(Long contactDirGroupId);

	Long getUserIdId();

	Long getUserGroupId();

	Long getGenericUserGroupId();

	Long getContactDirGroupId();
}
