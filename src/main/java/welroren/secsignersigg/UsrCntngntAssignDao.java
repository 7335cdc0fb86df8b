package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UsrCntngntAssign;

/**
 * Dao for the UsrCntngntAssign (user contingent assignment) businessobject.
 */
public class UsrCntngntAssignDao extends BaseDao<UsrCntngntAssign>
{
  /**
   * Create a new UsrCntngntAssignDao.
   * @param requestContext RequestContext.
   * @param dbContext DbContext.
   */
  public UsrCntngntAssignDao(RequestContext requestContext, DbContext dbContext)
  {
    super(requestContext, dbContext);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected UsrCntngntAssign newEntity()
  {
    return new UsrCntngntAssign();
  }


  /**
   * Get a usercontingent assignment by the id of the user.
   *
   * @param userIdId Id of the user in the assignment.
   * @param dbConn Database connection to use.
   * @return The found User Contingent assignment or null if no assignment exists for the given user.
   * @throws SQLException
   */
  @Nullable
  public UsrCntngntAssign getByUserIdId(@NotNull Long userIdId, Connection dbConn) throws SQLException
  {
    Objects.requireNonNull(userIdId, "UserIdId is null");
    UsrCntngntAssign match = new UsrCntngntAssign();
    // Setter name uses the "ID" spelling that UsrCntngntAssign defines.
    match.setUserIdID(userIdId);
    List<UsrCntngntAssign> userContingentAssignments = find(match, dbConn);
    if (!userContingentAssignments.isEmpty())
    {
      // A user may belong to at most one contingent; more rows are treated as a broken invariant
      // rather than picking one.
      if (userContingentAssignments.size() > 1)
      {
        // There can be only one!
        throw new IllegalStateException("There should only be one UsrCntngntAssign object for UserIdId " + userIdId + " but there are " + userContingentAssignments.size());
      }
      else
      {
        return userContingentAssignments.get(0);
      }
    }

    return null;
  }

  /**
   * Update the confirmed flag of a user contingent assignment.
   *
   * @param usrCntngntAssignId      Id of the user contingent assignment to update.
   * @param confirmed               The new confirmed value.
   * @param conn                    Database connection.
   * @return the number of updated rows.
   * @throws SQLException
   */
  public long updateConfirmed(@NotNull Long usrCntngntAssignId, @NotNull Boolean confirmed, Connection conn)
  throws SQLException
  {
    Objects.requireNonNull(usrCntngntAssignId, "userContingentId is null");
    Objects.requireNonNull(confirmed, "confirmed is null");
    UsrCntngntAssign usrCntngntAssign = new UsrCntngntAssign();
    // The id passed in is the assignment's id, so the update matches on that row.
    usrCntngntAssign.setId(usrCntngntAssignId);
    usrCntngntAssign.setConfirmed(confirmed);
    return update(usrCntngntAssign, conn);
  }

  /**
   * Count the assignments of a user contingent by their confirmed flag.
   *
   * @param userContingentId Id of the user contingent.
   * @param confirmed        Count the confirmed (true) or the unconfirmed (false) users.
   * @param conn             Database connection.
   * @return the number of such assignments.
   * @throws SQLException
   */
  public long countConfirmed(@NotNull Long userContingentId, boolean confirmed, Connection conn) throws SQLException
  {
    Objects.requireNonNull(userContingentId, "userContingentId is null");
    UsrCntngntAssign match = new UsrCntngntAssign();
    match.setUserContingentId(userContingentId);
    match.setConfirmed(confirmed);
    return count(match, conn);
  }

  /**
   * Find the user contingent assignments matching the pattern.
   */
  public List<UsrCntngntAssign> findAssignments(UsrCntngntAssign pattern, Connection conn) throws SQLException
  {
    return find(pattern, conn);
  }

  /**
   * Delete the user contingent assignments matching the pattern.
   *
   * @return the number of deleted assignments.
   */
  public long deleteAssignment(UsrCntngntAssign pattern, Connection conn) throws SQLException, ConfigException
  {
    return delete(pattern, conn);
  }

  /**
   * Insert a user contingent assignment. A user belongs to at most one contingent: an existing
   * assignment of the user is replaced when asked for, else refused.
   *
   * @param assignment The assignment; its user and contingent must be set.
   * @param conn Database connection.
   * @param replace Whether an existing assignment of the user is removed first.
   * @throws ValidationException2 if the user or the contingent is missing
   * @throws ConfigException if the user is already assigned (and replace is false), or the row cannot be written
   * @throws SQLException
   */
  public void insertAssignment(@NotNull UsrCntngntAssign assignment, Connection conn, boolean replace)
    throws ValidationException2, ConfigException, SQLException
  {
    if (assignment.getUserIdID() == null || assignment.getUserContingentId() == null)
    {
      throw new ValidationException2(assignment, assignment.getUserIdID() == null ? "userIdID" : "userContingentId", welroren.bo.BoErrorType.VALUE_MISSING);
    }
    UsrCntngntAssign existing = getByUserIdId(assignment.getUserIdID(), conn);
    if (existing != null)
    {
      if (!replace)
      {
        throw new ConfigException("UserIdId " + assignment.getUserIdID() + " is already assigned to the user contingent " + existing.getUserContingentId());
      }
      delete(existing, conn);
    }
    try
    {
      insert(assignment, conn);
    }
    catch (QueryException e)
    {
      throw new ConfigException("Can't insert the user contingent assignment: " + e.getMessage(), e);
    }
  }

  /**
   * Get the confirmations by a user contingent id.
   *
   * @param userContingentId Id of the user contingent for which to get the confirmations.
   * @param conn Database connection.
   * @return The confirmations by the given user contingent id, and their associated userIdIds.
   * @throws SQLException
   */
  @NotNull
  public Map<String, Object> getConfirmationsByContingentId(@NotNull Long userContingentId, Connection conn)
    throws SQLException
  {
    Objects.requireNonNull(userContingentId, "userContingentId is null");
    UsrCntngntAssign match = new UsrCntngntAssign();
    match.setUserContingentId(userContingentId);
    // An empty contingent gives an empty map, not null.
    return buildConfirmationMap(find(match, conn), conn);
  }

  /**
   * Builds a Map containing the confirmation entries for the given user contingent id.
   *
   * @param userContingentAssignmentList Assigned users of the usercontingent.
   * @param dbConn Database connection.
   * @return The complete confirmation Map for the given user contingent.
   * @throws SQLException
   */
  @NotNull
  private final Map<String, Object> buildConfirmationMap(@NotNull List<UsrCntngntAssign> userContingentAssignmentList, Connection dbConn)
    throws SQLException
  {
    Map<String, Object> confirmationMap = new HashMap<>();
    SecSignIdDao2 secSignIdDao = new SecSignIdDao2(requestContext, dbContext);
    Map<String, Object> detailedConfirmationMap;

    for (UsrCntngntAssign userContingentAssignment : userContingentAssignmentList)
    {
      // One SecSignID lookup runs per assignment; a user with no SecSignID makes the next line
      // fail.
      SecSignID secSignID = secSignIdDao.findByUserIdId(userContingentAssignment.getUserIdID(), dbConn);
      detailedConfirmationMap = new HashMap<>();
      detailedConfirmationMap.put("secSignId", secSignID.getSecSignId());
      // getConfirmed must not be null here; the value is stored as the string "true" or "false".
      detailedConfirmationMap.put("confirmed", userContingentAssignment.getConfirmed().toString());
      // Keys are userIdIds as strings; each value is a map with "secSignId" and "confirmed".
      confirmationMap.put(userContingentAssignment.getUserIdID().toString(), detailedConfirmationMap);
    }
    return confirmationMap;
  }

  /**
   * Get user ids of user contingent assignments.
   *
   * @param userIdId The user id contained in the desired user contingent assignments.
   * @param dbConn Database connection.
   * @return The list of users for the given user id's user contingent assignments, or null, if the given user does not have any user contingent assignments.
   * @throws SQLException
   */
  @Nullable
  public List<Long> getUserIdsByContingentId(@NotNull Long userIdId, Connection dbConn) throws SQLException
  {
    // Stays null when the user has no assignment, so callers must tell null apart from a list.
    List<Long> userIds = null;
    UsrCntngntAssign usrCntngntAssignment = getByUserIdId(userIdId, dbConn);
    if (usrCntngntAssignment != null)
    {
      UsrCntngntAssign match = new UsrCntngntAssign();
      match.setUserContingentId(usrCntngntAssignment.getUserContingentId());
      // All assignments of the same contingent are loaded, including the given user's own.
      List<UsrCntngntAssign> confirmationList = find(match, dbConn);
      if (!confirmationList.isEmpty())
      {
        userIds = confirmationList.stream().map(UsrCntngntAssign::getUserIdID).collect(Collectors.toList());
      }
    }
    return userIds;
  }
}
