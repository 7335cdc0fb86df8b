package welroren.secsignersigg;

import welroren.user.bo.WorksFor;

/**
 * Dao for WorksFor (usergroup membership) businessobjects.
 *
 * @see WorksFor
 */
public class WorksForDao extends AbstractLinkDao<WorksFor>
{
  /**
   * Create a new WorksForDao.
   * @param requestContext RequestContext.
   * @param dbContext DbContext.
   */
  public WorksForDao(RequestContext requestContext, DbContext dbContext)
  {
    // Only newEntity is added; link handling comes from AbstractLinkDao.
    super(requestContext, dbContext);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  protected WorksFor newEntity()
  {
    // Gives the DAO an empty WorksFor to fill from query results.
    return new WorksFor();
  }

}
