package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.UsrGrpExtGrpMap;
import welroren.user.bo.UserGroup;

/**
 * Dao class for UsrGrpExtGrpMap objects.
 */
public class UsrGrpExtGrpMapDao extends AbstractLinkDao<UsrGrpExtGrpMap>
{

  /**
   * Creates a new UsrGrpExtGrpMapDao object.
   *
   * @param requestContext Request context.
   * @param dbContext DB context.
   */
  public UsrGrpExtGrpMapDao(RequestContext requestContext, DbContext dbContext)
  {
    // AbstractLinkDao is used because each row links one local group to one external group.
    super(requestContext, dbContext);
  }

  /** {@inheritDoc} */
  @Override
  protected UsrGrpExtGrpMap newEntity()
  {
    return new UsrGrpExtGrpMap();
  }

  /**
   * Creates a mapping between an external user group and a local user group.
   *
   * @param localUserGroupId The id of the local user group.
   * @param extUserGroupId The id of the external user group.
   * @param dbConn database connection.
   *
   * @throws ConfigException if any of the parameters are not set or if one of the given ids cannot be found.
   */
  public void createMapping(Long localUserGroupId, Long extUserGroupId, Connection dbConn) throws ConfigException, SQLException
  {
    // Both ids are checked before any lookup so the error names the missing side.
    if (localUserGroupId == null)
      throw new ConfigException("Cannot create mapping between local usergroup and external user group. Local usergroup id is null.");

    if (extUserGroupId == null)
      throw new ConfigException("Cannot create mapping between local usergroup and external user group. External usergroup id is null.");

    UserGroupDao2 userGroupDao = new UserGroupDao2(requestContext, dbContext);

    UserGroup userGroup = userGroupDao.findById(localUserGroupId, dbConn);

    if (userGroup == null)
      throw new ConfigException("Cannot create mapping between local usergroup and external user group. Local usergroup with id '"
                                + localUserGroupId + "' not found.");

    ExtUserGroupDao extUserGroupDao = new ExtUserGroupDao(requestContext, dbContext);
    ExtUserGroup extUserGroup = (ExtUserGroup) extUserGroupDao.findById(extUserGroupId, dbConn);

    if (extUserGroup == null)
      throw new ConfigException("Cannot create mapping between local usergroup and external user group. External usergroup with id '"
                                + extUserGroupId + "' not found.");

    // Mapping is allowed only within one org; a local group with no org can never be mapped.
    if (userGroup.getOrgId() == null || !userGroup.getOrgId().equals(extUserGroup.getOrgId()))
      throw new ConfigException("Cannot create mapping between local usergroup and external user group. The org of local usergroup is different than the org of the external usergroup.");


    UsrGrpExtGrpMap usrGrpExtGrpMap = new UsrGrpExtGrpMap();
    usrGrpExtGrpMap.setExtUserGroupId(extUserGroupId);
    usrGrpExtGrpMap.setUserGroupId(localUserGroupId);

    try
    {
      // No duplicate check is done; any constraint violation comes back as a QueryException.
      insert(usrGrpExtGrpMap, dbConn);
    }
    catch (QueryException e)
    {
      throw new ConfigException("Cannot insert mapping between local usergroup and external user group: " + e.getMessage(), e);
    }
  }

  /**
   * Return the usergroup mappings with the given external usergroup id.
   *
   * @param extUserGroupId The external usergroup id
   * @param dbConnection database connection
   * @return A (non-null) list of UsrGrpExtGrpMap entries.
   */
  @NotNull
  public List<UsrGrpExtGrpMap> getMappingsByExtGroupId(Long extUserGroupId, Connection dbConnection)
    throws ConfigException, SQLException
  {
    if (extUserGroupId == null)
      throw new ConfigException("Cannot get mappings between local usergroup and external user group. External usergroup id is null.");

    UsrGrpExtGrpMap match = new UsrGrpExtGrpMap();
    match.setExtUserGroupId(extUserGroupId);
    List<UsrGrpExtGrpMap> usrGrpExtGrpMapList = find(match, dbConnection);

    return usrGrpExtGrpMapList;
  }


  /**
   * Returns all local user group ids which are mapped to the given external user group id or null if there are no mappings found.
   *
   * @param extUserGroupId the external user group id to which all its mapped local user group ids should be returned.
   * @param dbConnection database connection.
   * @return All local user group ids which are mapped to the given external user group id or null if there are no mappings found.
   * @throws ConfigException if any of the given parameters is null.
   */
  public List<Long> getLocalUserGroupIds(Long extUserGroupId, Connection dbConnection) throws ConfigException, SQLException
  {
    List<UsrGrpExtGrpMap> usrGrpExtGrpMapList = getMappingsByExtGroupId(extUserGroupId, dbConnection);

    // Returns null rather than an empty list when there are no mappings; callers must check for
    // null.
    if(usrGrpExtGrpMapList.isEmpty())
      return null;

    List<Long> localUserGroupIds = usrGrpExtGrpMapList.stream().map(UsrGrpExtGrpMap::getUserGroupId).collect(Collectors.toList());

    return localUserGroupIds;
  }


  /**
   * Returns all external user group ids which are mapped to the given local user group id or null if there are no mappings found.
   *
   * @param localUserGroupId The local user group id to which all its mapped external user group ids should be returned.
   * @param dbConnection database connection.
   * @return All external user group ids which are mapped to the given local user group id or null if there are no mappings found.
   * @throws ConfigException if any of the given parameters is null.
   * @throws SQLException database exception.
   */
  public List<Long> getExtUserGroupIds(Long localUserGroupId, Connection dbConnection) throws ConfigException, SQLException
  {
    List<UsrGrpExtGrpMap> usrGrpExtGrpMapList = getMappingsByLocalGroupId(localUserGroupId, dbConnection);

    if(usrGrpExtGrpMapList.isEmpty())
      return null;

    List<Long> extUserGroupIds = usrGrpExtGrpMapList.stream().map(UsrGrpExtGrpMap::getExtUserGroupId).collect(Collectors.toList());

    return extUserGroupIds;
  }


  /**
   * Returns the usergroup mappings with the given local usergroup id.
   *
   * @param localUserGroupId The local usergroup id.
   * @param dbConnection database connection.
   * @return A (non-null) list of UsrGrpExtGrpMap entries.
   */
  @NotNull
  public List<UsrGrpExtGrpMap> getMappingsByLocalGroupId(Long localUserGroupId, Connection dbConnection)
    throws ConfigException, SQLException
  {
    if (localUserGroupId == null)
      throw new ConfigException("Cannot get mappings between local usergroup and external user group. Local usergroup id is null.");

    UsrGrpExtGrpMap match = new UsrGrpExtGrpMap();
    match.setUserGroupId(localUserGroupId);
    List<UsrGrpExtGrpMap> usrGrpExtGrpMapList = find(match, dbConnection);

    return usrGrpExtGrpMapList;
  }

  /**
   * Returns all usergroup mappings.
   *
   * @param dbConnection database connection.
   * @return A (non-null) list of UsrGrpExtGrpMap entries.
   */
  @NotNull
  public List<UsrGrpExtGrpMap> getAllMappings(Connection dbConnection) throws SQLException
  {
    List<UsrGrpExtGrpMap> list = find(newEntity(), dbConnection);
    // Guards against findAll returning null so the @NotNull contract holds.
    return list != null ? list : Collections.emptyList();
  }


  /**
   * Returns the usergroup mappings whose local and external usergroups both belong to the given orgId.
   *
   * @param orgId The OrgId for which all its localUserGroup -> extUserGroup links should be returned.
   * @param dbConnection database connection.
   * @return A (non-null) list of UsrGrpExtGrpMap entries.
   */
  @NotNull
  public List<UsrGrpExtGrpMap> getMappingsByOrgId(@NotNull Long orgId, Connection dbConnection)
  throws SQLException
  {
    Objects.requireNonNull(orgId, "Cannot retrieve UsrGrpExtGrpMap entries. Given orgID must not be null.");
    List<UsrGrpExtGrpMap> usrGrpExtGrpMapList = getAllMappings(dbConnection);
    List<UsrGrpExtGrpMap> usrGrpExtGrpMapByOrgIdList;
    // These DAOs are built with a null dbContext; the lookups use the connection passed in.
    UserGroupDao2 userGroupDao = new UserGroupDao2(requestContext, null);
    ExtUserGroupDao extUserGroupDao = new ExtUserGroupDao(requestContext, null);
    UserGroup userGroupHelper;
    ExtUserGroup extUserGroupHelper;

    try {
      usrGrpExtGrpMapByOrgIdList = new ArrayList<>();
      for(UsrGrpExtGrpMap usrGrpExtGrpMap : usrGrpExtGrpMapList) {
        // Two lookups run for every mapping across all orgs, so cost grows with the total number
        // of mappings.
        userGroupHelper = userGroupDao.findById(usrGrpExtGrpMap.getUserGroupId(), dbConnection);
        extUserGroupHelper = (ExtUserGroup) extUserGroupDao.findById(usrGrpExtGrpMap.getExtUserGroupId(), dbConnection);
        // A mapping whose group no longer exists gives a null helper and is skipped.
        if(userGroupHelper != null && extUserGroupHelper != null
           && userGroupHelper.getOrgId().equals(orgId) && extUserGroupHelper.getOrgId().equals(orgId))
          usrGrpExtGrpMapByOrgIdList.add(usrGrpExtGrpMap);
      }
    } catch (SQLException e) {
      throw new SQLException("Error while retrieving UsrGrpExtGrpMap entries associated with orgID " + orgId + '.', e);
    }

    return usrGrpExtGrpMapByOrgIdList;
  }


  /**
   * Returns a list of local usergroups that are mapped to the given external usergroup.
   *
   * @param extUserGroupId External usergroup id.
   * @param orgId The organisation for which the mapped usergroups should be retrieved.
   * @param dbConnection Database connection.
   * @return A list of local usergroups matching the given parameters.
   * @throws ConfigException A parameter is null or the query cannot be built.
   * @throws SQLException Database problem.
   */
  @NotNull
  public List<UserGroup> getMappedLocalUserGroups(Long extUserGroupId, Long orgId, Connection dbConnection)
    throws ConfigException, SQLException
  {
    if (orgId == null)
      throw new ConfigException("Cannot get mapped local user groups. OrgId is null.");

    if (extUserGroupId == null)
      throw new ConfigException("Cannot get mapped local user groups. External usergroup id is null.");

    UsrGrpExtGrpMap selectList1 = new UsrGrpExtGrpMap();
    // The 1 only picks userGroupId as the nested select's column; the value is not used as a
    // filter.
    selectList1.setUserGroupId(1L);

    UsrGrpExtGrpMap usrGrpExtGrpMap = new UsrGrpExtGrpMap();
    usrGrpExtGrpMap.setExtUserGroupId(extUserGroupId);
    usrGrpExtGrpMap.setTableName("UsrGrpExtGrpMap");
    usrGrpExtGrpMap.setSelectPattern(selectList1);


    UserGroup match = new UserGroup();
    match.setOrgId(orgId);
    try
    {
      // Operator 12 limits the org's local groups to ids returned by the nested mapping select.
      match.addCondition("userGroupId", BaseConfig.IN, usrGrpExtGrpMap);
    }
    catch (QueryException e)
    {
      throw new ConfigException("Cannot get mapped usergroups for ext group id '" + extUserGroupId
                                + "' in org with ID '" + orgId + "': " + e.getMessage(), e);
    }


    UserGroupDao2 localUserGroupDao = new UserGroupDao2(requestContext, dbContext);
    return localUserGroupDao.find(match, dbConnection);
  }


  /**
   * Returns a list of external user groups that are mapped to the given local user group.
   *
   * @param localUserGrpId The local user group id.
   * @param orgId The organisation for which the mapped usergroups should be retrieved.
   * @param dbConnection Database connection.
   * @return A list of external user groups matching the given parameters.
   * @throws ConfigException A parameter is null or the query cannot be built.
   * @throws SQLException Database problem.
   */
  public List<ExtUserGroup> getMappedExtUserGroups(Long localUserGrpId, Long orgId, Connection dbConnection)
    throws ConfigException, SQLException
  {
    if (orgId == null)
      throw new ConfigException("Cannot get mapped external user groups. OrgId is null.");

    if (localUserGrpId == null)
      throw new ConfigException("Cannot get mapped external user groups. Local usergroup id is null.");

    UsrGrpExtGrpMap selectList1 = new UsrGrpExtGrpMap();
    // Marks extUserGroupId as the selected column; the value 1 is not matched.
    selectList1.setExtUserGroupId(1L);

    UsrGrpExtGrpMap usrGrpExtGrpMap = new UsrGrpExtGrpMap();
    usrGrpExtGrpMap.setUserGroupId(localUserGrpId);
    usrGrpExtGrpMap.setTableName("UsrGrpExtGrpMap");
    usrGrpExtGrpMap.setSelectPattern(selectList1);


    ExtUserGroup match = new ExtUserGroup();
    match.setOrgId(orgId);
    try
    {
      // Same subquery form as getMappedLocalUserGroups, with the two sides swapped.
      match.addCondition("extUserGroupId", BaseConfig.IN, usrGrpExtGrpMap);
    }
    catch (QueryException e)
    {
      throw new ConfigException("Cannot get mapped usergroups for local user group id '" + localUserGrpId
                                + "' in org with ID '" + orgId + "': " + e.getMessage(), e);
    }


    ExtUserGroupDao extUserGroupDao = new ExtUserGroupDao(requestContext, dbContext);
    return extUserGroupDao.find(match, dbConnection);
  }

  /**
   * Delete mappings for the given external user group id.
   *
   * @param extUserGroupId The external user group id to which the mappings should be removed.
   * @param dbConnection database connection.
   * @throws ConfigException if the external user group is null.
   */
  public void deleteMappingsByExtGroupId(Long extUserGroupId, Connection dbConnection)
    throws ConfigException, SQLException
  {
    if (extUserGroupId == null)
      throw new ConfigException("Cannot delete mapping between local usergroup and external user group. External usergroup id is null.");

    UsrGrpExtGrpMap match = new UsrGrpExtGrpMap();
    match.setExtUserGroupId(extUserGroupId);
    // No match means zero rows deleted and a log line saying 0, not an error.
    long cnt = delete(match, dbConnection);

    Log.info("Deleted " + cnt + " mappings for external usergroup id with ID '" + extUserGroupId + "'.");
  }


  /**
   * Delete the mapping between the given external user group id and the given local user group id.
   *
   * @param extUserGroupId The external user group id to which the mappings should be removed.
   * @param localUserGroupId The local user group id.
   * @param dbConnection database connection.
   * @throws ConfigException if the external user group is null.
   */
  public void deleteMapping(Long extUserGroupId, Long localUserGroupId, Connection dbConnection)
  throws ConfigException, SQLException
  {
    if (extUserGroupId == null)
      throw new ConfigException("Cannot delete mapping between local usergroup and external user group. External usergroup id is null.");

    UsrGrpExtGrpMap match = new UsrGrpExtGrpMap();
    match.setExtUserGroupId(extUserGroupId);
    // localUserGroupId is not null-checked; if it is null, that filter may be dropped and every
    // mapping of the external group deleted.
    match.setUserGroupId(localUserGroupId);
    long cnt = delete(match, dbConnection);

    Log.info("Deleted " + cnt + " mappings for external usergroup id with ID '" + extUserGroupId + "'.");
  }


  /**
   * Delete mappings for the given local user group id.
   *
   * @param localUserGroupId The local user group id to which the mappings should be removed.
   * @param dbConnection database connection.
   * @throws ConfigException if the local user group id is null.
   */
  public void deleteMappingsByLocalGroupId(Long localUserGroupId, Connection dbConnection)
  throws ConfigException, SQLException
  {
    if (localUserGroupId == null)
      throw new ConfigException("Cannot delete mapping between local usergroup and external user group. Local usergroup id is null.");

    UsrGrpExtGrpMap match = new UsrGrpExtGrpMap();
    // Removes every external mapping of this local group in every org.
    match.setUserGroupId(localUserGroupId);
    long cnt = delete(match, dbConnection);

    Log.info("Deleted " + cnt + " mappings for local usergroup id with ID '" + localUserGroupId + "'.");
  }

}
