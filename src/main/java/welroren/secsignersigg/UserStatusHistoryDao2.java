package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import welroren.user.bo.UserStatus;
import welroren.user.bo.UserStatusHistory;

/**
 * Dao for the UserStatusHistory business object class.
 */
public class UserStatusHistoryDao2 extends BaseDao<UserStatusHistory>
{
  /**
   * Create a new UserStatusHistoryDao
   * @param requestContext RequestContext.
   * @param dbContext DbContext.
   */
  public UserStatusHistoryDao2(RequestContext requestContext, DbContext dbContext)
  {
    super(requestContext, dbContext);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  protected UserStatusHistory newEntity()
  {
    return new UserStatusHistory();
  }


  /**
   * Get the last active status for the given user.
   *
   * @param dbConn Database connection to use.
   * @param userId The user to get the status for.
   * @return The last active status of the given user or null, if there is none.
   * @throws SQLException
   */
  public UserStatus getLastActiveUserStatus(Connection dbConn, Long userId) throws SQLException
  {
    // Rejecting a null id here gives a clearer message than the same check inside
    // getLastUserStatusOfType would.
    Objects.requireNonNull(userId, "UserID is null in getLastActiveUserStatus");

    // Status type 1 is the one this method treats as "active"; any other type should go through
    // getLastUserStatusOfType directly.
    return getLastUserStatusOfType(1, dbConn, userId);
  }


  /**
   * Get the last user status of the given type.
   *
   * @param statusType Type of the user status to get.
   * @param dbConn Database connection to use.
   * @param userId The user to get the last status of the given type for.
   * @return The audited user status of the given type of the given user or null if there is none.
   * @throws SQLException
   */
  public UserStatus getLastUserStatusOfType(int statusType, Connection dbConn, Long userId) throws SQLException
  {
    Objects.requireNonNull(userId, "UserID is null in getLastUserStatusOfType");

    // The pattern object doubles as the query: set fields become match conditions, sort order and
    // row limit shape the result.
    UserStatusHistory userStatusPattern = new UserStatusHistory();
    userStatusPattern.setUserIdId(userId);
    userStatusPattern.setUserStatusTypeId((long)statusType);
    // Sorting newest first and capping at one row makes the single result the latest status change
    // of this type.
    userStatusPattern.setOrderBy("statusChangeDate DESC");
    userStatusPattern.setLimit(1L);

    List<UserStatusHistory> userStatuses = find(userStatusPattern, dbConn);

    if (!userStatuses.isEmpty())
    {
      UserStatusHistory userStatusAudit = userStatuses.get(0);
      // Only properties that UserStatusHistory and UserStatus share are carried over to a fresh
      // UserStatus.
      return copyProperties(userStatusAudit, new UserStatus());
    }

    // A user with no history rows of this type yields null, not an exception.
    return null;
  }


  /**
   * Get the first status of type <i>statusType</i> that was set after <i>timestamp</i>
   * for the given user.
   *
   * @param statusType Type of the user status.
   * @param timestamp Timestamp when the status was set.
   * @param dbConn Database connection to use.
   * @param userId User to get the user status for.
   * @return The first status of type <i>statusType</i> that was set after <i>timestamp</i>
   * for the given user or null, if there is none.
   * @throws QueryException
   */
  public UserStatus getFirstUserStatusOfTypeAfter(int statusType, Date timestamp,
                                                  Connection dbConn, Long userId)
    throws SQLException, QueryException, ConditionException, SdeException
  {
    Objects.requireNonNull(userId, "UserID is null in getFirstUserStatusOfTypeAfter");

    UserStatusHistory userStatusHistoryPattern = new UserStatusHistory();
    userStatusHistoryPattern.setUserIdId(userId);
    userStatusHistoryPattern.setUserStatusTypeId((long)statusType);

    // Ascending order makes element 0 the earliest change that passes the timestamp condition.
    userStatusHistoryPattern.setOrderBy("statusChangeDate ASC");
    // Operator code 6 sets how statusChangeDate is compared with timestamp; the "after" semantics
    // rest on that code.
    userStatusHistoryPattern.addCondition("statusChangeDate", BaseConfig.GT, timestamp);

    // No row limit is set here, so every matching row is loaded even though only the first is
    // used.
    List<UserStatusHistory> userStatusesHistory = find(userStatusHistoryPattern, dbConn);

    if (!userStatusesHistory.isEmpty())
    {
      UserStatusHistory userStatusAudit = userStatusesHistory.get(0);

      // Fields are copied one by one here rather than through copyProperties, so only these seven
      // reach the result.
      UserStatus userStatus = new UserStatus();
      userStatus.setUserIdId(userStatusAudit.getUserIdId());
      userStatus.setUserStatusTypeId(userStatusAudit.getUserStatusTypeId());
      userStatus.setStatusChangeDate(userStatusAudit.getStatusChangeDate());
      userStatus.setStatusDescription(userStatusAudit.getStatusDescription());

      userStatus.setPinErrorCount(userStatusAudit.getPinErrorCount());
      userStatus.setModifiedBy(userStatusAudit.getModifiedBy());
      userStatus.setConfirmedBy(userStatusAudit.getConfirmedBy());

      return userStatus;
    }

    return null;
  }

}
