package welroren.secsignersigg;

import welroren.user.bo.UserReminderType;

/**
 * Dao for the UserReminderType business object class.
 */
public class UserReminderTypeDao extends BaseDao<UserReminderType>
{
  /**
   * Create a new UserReminderTypeDao
   * @param requestContext RequestContext.
   * @param dbContext DbContext.
   */
  public UserReminderTypeDao(RequestContext requestContext, DbContext dbContext)
  {
    // Only newEntity is added; queries come from BaseDao.
    super(requestContext, dbContext);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected UserReminderType newEntity()
  {
    // Gives BaseDao an empty UserReminderType to fill from query results.
    return new UserReminderType();
  }

}
