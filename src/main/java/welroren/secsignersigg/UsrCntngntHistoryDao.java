package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.user.bo.UsrCntngntHistry;

/**
 * Dao for usercontingent history.
 */
public class UsrCntngntHistoryDao extends BaseDao<UsrCntngntHistry>
{
  /**
   * Constructor.
   * @param requestContext Request context.
   * @param dbContext Database context.
   */
  public UsrCntngntHistoryDao(RequestContext requestContext, DbContext dbContext)
  {
    // Only newEntity is added; querying comes from BaseDao.
    super(requestContext, dbContext);
  }

  @Override
  protected UsrCntngntHistry newEntity()
  {
    return new UsrCntngntHistry();
  }

  /**
   * Gets the user contingent history for the given user contingent id and optional user id.
   * The result will be sorted by the date created descending.
   * @param userContingentId the user contingent id. Must not be null.
   * @param userId an optional user id.
   * @param dbConn a database connection.
   * @return list of usercontingent history entries for the given user contingent id and optional user id.
   * @throws SQLException
   */
  public List<UsrCntngntHistry> getHistory(Long userContingentId, Long userId, Connection dbConn) throws SQLException
  {
    // A null contingent id would drop the filter and return history across all contingents.
    if(userContingentId == null) throw new IllegalArgumentException("userContingentId is null");
    UsrCntngntHistry historyPattern = new UsrCntngntHistry();
    historyPattern.setUserContingentId(userContingentId);
    // A null userId is left unset, so all users of the contingent match.
    historyPattern.setUserIdID(userId);
    historyPattern.setOrderBy("dateCreated desc");
    return find(historyPattern, dbConn);
  }
}
