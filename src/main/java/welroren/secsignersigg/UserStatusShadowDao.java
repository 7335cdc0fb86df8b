package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserStatus;
import welroren.user.bo.UserStatusShadow;

/**
 * Dao for UserStatusShadow.
 */
public class UserStatusShadowDao extends BaseDao<UserStatusShadow>
{


  /**
   * Create a new UserStatusShadowDao.
   * @param requestContext RequestContext.
   * @param dbContext DbContext.
   */
  public UserStatusShadowDao(RequestContext requestContext, DbContext dbContext)
  {
    super(requestContext, dbContext);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  protected UserStatusShadow newEntity()
  {
    return new UserStatusShadow();
  }

  /**
   * Creates a UserStatusShadow based on the given UserStatus and copies the userIdId from the user status.
   * The created date is set to the current date.
   *
   * @param userStatus User status to create shadow from.
   * @return A UserStatusShadow reflecting the given user status.
   */
  public UserStatusShadow createShadow(UserStatus userStatus)
  {
      // copyProperties fills the shadow from the status; userIdId is then set again explicitly so
      // it always matches the source.
      UserStatusShadow userStatusShadow = copyProperties(userStatus, newEntity());

      userStatusShadow.setUserIdId(userStatus.getUserIdId());
      // The shadow creation time is the moment of this call, not the status change date.
      userStatusShadow.setShadowDateCreated(new Date());

      return userStatusShadow;
  }

  /**
   * Retrieve all UserStatusShadow entries by org. The secSignId and affectedSecSignId fields
   * of the UserStatusShadow entries will be filled with SecSignID entries.
   * @param orgId The organization id to find all entries for.
   * @param dbConnection The database connection to use.
   * @return A list of UserStatusShadow entries.
   * @throws SQLException The database connection is faulty.
   * @throws ConfigException No org id is given as parameter or the SecSignID query cannot be built.
   */
  @NotNull
  public List<UserStatusShadow> getShadowsByOrgId(Long orgId,
      Connection dbConnection) throws SQLException, ConfigException
  {
    // A null org would remove the only filter and match shadows of every org, so it is rejected.
    if (orgId == null)
      throw new ConfigException("Cannot get userstatus shadow entries. OrgId is null.");

    UserStatusShadow matchUserShadowShadow = new UserStatusShadow();
    matchUserShadowShadow.setShadowOrgId(orgId);

    List<UserStatusShadow> shadows = find(matchUserShadowShadow,
        dbConnection);

    // The SecSignID lookups below run only when there are shadows to enrich.
    if (!shadows.isEmpty())
    {
      //Create map of the SecSignIDs that created the shadow entries
      UserStatusShadow userSelectListPattern = new UserStatusShadow();
      // The -1 only marks shadowCreatedBy as the column returned by the nested select; the value
      // itself is not matched.
      userSelectListPattern.setShadowCreatedBy(-1L);

      UserStatusShadow userPattern = new UserStatusShadow();
      userPattern.setShadowOrgId(orgId);
      userPattern.setSelectPattern(userSelectListPattern);
      // The nested select reads UserStatusShadow rows of this org, so the SecSignIDs found are
      // those of the creators.
      userPattern.setTableName("UserStatusShadow");

      SecSignID secSignID = new SecSignID();
      secSignID.setOrgId(orgId);
      try
      {
        // Operator 12 links UserIdId to the nested select's result column, which amounts to an
        // IN-subquery.
        secSignID.addCondition("UserIdId", BaseConfig.IN, userPattern);
      }
      catch (QueryException e)
      {
        throw new ConfigException("Cannot get SecSignID from database: " + e.getMessage(), e);
      }

      // Both lookups share one DAO and run on the caller's connection.
      SecSignIdDao2 secSignIdDao = new SecSignIdDao2(requestContext, dbContext);
      List<SecSignID> secSignIDs = secSignIdDao.find(secSignID, dbConnection);
      HashMap<Long, SecSignID> createdByMap = new HashMap<>();
      for (SecSignID sid : secSignIDs)
      {
        // If one user has several SecSignIDs, the last one found overwrites the earlier ones in
        // the map.
        createdByMap.put(sid.getUserIdId(), sid);
      }

      UserStatusShadow userSelectListPattern2 = new UserStatusShadow();
      // The second nested select returns the affected userIdId instead of the creator.
      userSelectListPattern2.setUserIdId(-1L);

      UserStatusShadow userPattern2 = new UserStatusShadow();
      userPattern2.setShadowOrgId(orgId);
      userPattern2.setSelectPattern(userSelectListPattern2);
      userPattern2.setTableName("UserStatusShadow");

      SecSignID secSignID2 = new SecSignID();
      secSignID2.setOrgId(orgId);
      try
      {
        secSignID2.addCondition("UserIdId", BaseConfig.IN, userPattern2);
      }
      catch (QueryException e)
      {
        throw new ConfigException("Cannot get SecSignID from database: " + e.getMessage(), e);
      }

      List<SecSignID> secSignIDs2 = secSignIdDao.find(secSignID2, dbConnection);
      HashMap<Long, SecSignID> userIdMap = new HashMap<>();
      for (SecSignID sid : secSignIDs2)
      {
        userIdMap.put(sid.getUserIdId(), sid);
      }

      //fill up UserStatusShadow objects with SecSignIdentifiers
      for (UserStatusShadow userShadowShadow : shadows)
      {
        // A shadow whose creator or affected user has no SecSignID gets null for that field.
        userShadowShadow.setSecSignId(createdByMap.get(userShadowShadow.getShadowCreatedBy()));
        userShadowShadow.setAffectedSecSignId(userIdMap.get(userShadowShadow.getUserIdId()));
      }
    }

    // An empty list is returned as is; the result is never null.
    return shadows;
  }

  /**
   * Retrieve all UserStatusShadow entries for userIdId and orgId.
   * @param userIdId Id of the SecSignId that was modified/deleted.
   * @param orgId Org id to search in.
   * @param dbConnection Database connection.
   * @return The UserStatusShadow entries found.
   * @throws ConfigException A parameter is null.
   * @throws SQLException Database problems encountered.
   */
  @NotNull
  public List<UserStatusShadow> getShadowsByUserIdAndOrgId(Long userIdId, Long orgId, Connection dbConnection) throws ConfigException, SQLException
  {
    if (orgId == null)
      throw new ConfigException("Cannot get user status shadow entries. OrgId is null.");

    if (userIdId == null)
      throw new ConfigException("Cannot get user status shadow entries. UserIdId is null.");

    // Both ids are required, so this query never widens to a whole org or to every org.
    UserStatusShadow shadow = new UserStatusShadow();
    shadow.setUserIdId(userIdId);
    shadow.setShadowOrgId(orgId);
    List<UserStatusShadow> entries = find(shadow, dbConnection);
    return entries;
  }

  /**
   * Retrieve one UserStatusShadow entry for userIdId and orgId.
   * @param userIdId Id of the SecSignId that was modified/deleted.
   * @param orgId Org id to search in.
   * @param dbConnection Database connection.
   * @return The first UserStatusShadow entry found or null if there is none.
   * @throws ConfigException A parameter is null.
   * @throws SQLException Database problems encountered.
   */
  public UserStatusShadow getShadowByUserIdAndOrgId(Long userIdId, Long orgId, Connection dbConnection) throws ConfigException, SQLException
  {
    // Null checks are done in getShadowsByUserIdAndOrgId; if there are several matches, which one
    // comes first is set by find's ordering.
    List<UserStatusShadow> entries = getShadowsByUserIdAndOrgId(userIdId, orgId, dbConnection);
    if (entries.isEmpty())
      return null;

    return entries.get(0);
  }

  /**
   * Delete all shadows by org id.
   * @param orgId Org id.
   * @param dbConnection database connection.
   * @return Number of deleted entries.
   * @throws ConfigException The org id is null.
   * @throws SQLException Database problems encountered.
   */
  public long deleteShadowsByOrgId(Long orgId, Connection dbConnection) throws ConfigException, SQLException
  {
    if (orgId == null)
      throw new ConfigException("Cannot delete shadow entries for user status. OrgId is null.");

    // Only the org is matched, so every shadow of that org is deleted.
    UserStatusShadow shadow = new UserStatusShadow();
    shadow.setShadowOrgId(orgId);

    return delete(shadow, dbConnection);
  }

  /**
   * Delete UserStatusShadow entries by userIdId and orgId.
   * @param userIdId User id id.
   * @param orgId Org id.
   * @param dbConnection database connection
   * @return Number of deleted entries.
   * @throws ConfigException A parameter is null.
   * @throws SQLException Database problems encountered.
   */
  public long deleteShadowsByUserIdAndOrgId(Long userIdId, Long orgId, Connection dbConnection) throws ConfigException, SQLException
  {
    if (orgId == null)
      throw new ConfigException("Cannot delete user status shadow entries. OrgId is null.");

    if (userIdId == null)
      throw new ConfigException("Cannot delete user status shadow entries. UserIdId is null.");

    // Both filters are set, so only this user's shadows in this org are removed.
    UserStatusShadow shadow = new UserStatusShadow();
    shadow.setUserIdId(userIdId);
    shadow.setShadowOrgId(orgId);
    return delete(shadow, dbConnection);
  }
}
