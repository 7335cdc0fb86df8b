package welroren.secsignersigg;

import welroren.user.bo.UserStatusType;

/**
 * Dao for the UserStatusType business object class.
 */
public class UserStatusTypeDao extends BaseDao<UserStatusType>
{

  /**
   * Create a new UserStatusTypeDao
   * @param requestContext RequestContext.
   * @param dbContext DbContext.
   */
  public UserStatusTypeDao(RequestContext requestContext, DbContext dbContext)
  {
    // Only newEntity is added; all queries come from BaseDao.
    super(requestContext, dbContext);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected UserStatusType newEntity()
  {
    // Gives BaseDao an empty UserStatusType to fill from query results.
    return new UserStatusType();
  }

}
