package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.UsrCntngntPckg;

/**
 * Dao for usercontingent packages.
 */
public class UsrCntngntPckgDao extends BaseDao<UsrCntngntPckg>
{
  /**
   * Constructor.
   * @param requestContext Request context.
   * @param dbContext Database context.
   */
  public UsrCntngntPckgDao(RequestContext requestContext, DbContext dbContext)
  {
    // Only the entity factory and package queries are added here.
    super(requestContext, dbContext);
  }

  @Override
  protected UsrCntngntPckg newEntity()
  {
    return new UsrCntngntPckg();
  }

  /**
   * Get usercontingent packages for the given userContingentId.
   *
   * @param userContingentId The userContingentId of the desired packages.
   * @param dbConn The database connection to use.
   * @return The usercontingent packages for the given user contingent id.
   * @throws SQLException
   */
  public List<UsrCntngntPckg> getPackages(@NotNull Long userContingentId, Connection dbConn) throws SQLException
  {
    Objects.requireNonNull(userContingentId, "userContingentId is null");
    // dbConn is checked here too, because getPackageSignatureMaps relies on this method for both
    // checks.
    Objects.requireNonNull(dbConn, "dbConn is null");
    UsrCntngntPckg packagesMatch = new UsrCntngntPckg();
    packagesMatch.setUserContingentId(userContingentId);
    return find(packagesMatch, dbConn);
  }

  /**
   * Get usercontingent package signature configurations as maps for the given userContingentId.
   *
   * @param userContingentId The userContingentId of the desired packages.
   * @param unlimited Value used to distinguish unlimited signature configurations.
   * @param dbConn The database connection to use.
   * @return The usercontingent package signature configurations as maps for the given user contingent id.
   * @throws SQLException
   */
  @NotNull
  public List<Map<String, Object>> getPackageSignatureMaps(@NotNull Long userContingentId, String unlimited,
                                                           Connection dbConn) throws SQLException
  {
    List<UsrCntngntPckg> packages = getPackages(userContingentId, dbConn);
    List<Map<String, Object>> packageConfigs = new ArrayList<>(packages.size());
    for(UsrCntngntPckg aPckg : packages)
    {
      Map<String, Object> aPckgConfig = new HashMap<>();
      // Each "Ul" flag marks an unlimited allowance; then the count getter is not read and may be
      // null without harm.
      aPckgConfig.put("simpleSig", aPckg.getUlSimpleSig() ? unlimited : aPckg.getSimpleSig().toString());
      aPckgConfig.put("advancedSig", aPckg.getUlAdvancedSig() ? unlimited : aPckg.getAdvancedSig().toString());
      aPckgConfig.put("advancedSeal", aPckg.getUlAdvancedSeal() ? unlimited : aPckg.getAdvancedSeal().toString());
      aPckgConfig.put("qualifiedSealId", aPckg.getUlQualifiedSealId() ? unlimited : aPckg.getQualifiedSealId().toString());
      aPckgConfig.put("qualifiedSig", aPckg.getUlQualifiedSig() ? unlimited : aPckg.getQualifiedSig().toString());
      aPckgConfig.put("qualifiedSeal", aPckg.getUlQualifiedSeal() ? unlimited : aPckg.getQualifiedSeal().toString());
      aPckgConfig.put("simpleRmtSig", aPckg.getUlSimpleRmtSig() ? unlimited : aPckg.getSimpleRmtSig().toString());
      aPckgConfig.put("advancedRmtSig", aPckg.getUlAdvancedRmtSig() ? unlimited : aPckg.getAdvancedRmtSig().toString());
      aPckgConfig.put("qualifiedRmtSig", aPckg.getUlQualifiedRmtSig() ? unlimited : aPckg.getQualifiedRmtSig().toString());
      aPckgConfig.put("qualifiedRmtSeal", aPckg.getUlQualifiedRmtSeal() ? unlimited : aPckg.getQualifiedRmtSeal().toString());
      aPckgConfig.put("identification", aPckg.getUlIdentification() ? unlimited : aPckg.getIdentification().toString());
      aPckgConfig.put("sms", aPckg.getUlSms() ? unlimited : aPckg.getSms().toString());
      aPckgConfig.put("name", aPckg.getName());
      // The far-future expiry sentinel is shown as unlimited instead of its date text.
      aPckgConfig.put("notValidAfter", isNeverExpiring(aPckg.getNotValidAfter()) ? unlimited : aPckg.getNotValidAfter().toString());
      // notValidBefore has no sentinel and must be non-null.
      aPckgConfig.put("notValidBefore", aPckg.getNotValidBefore().toString());
      aPckgConfig.put("usrcntngntpckgid", aPckg.getId().toString());
      packageConfigs.add(aPckgConfig);
    }
    return packageConfigs;
  }

  /**
   * Get usercontingent packages for the given userContingentId that are valid at the current system time.
   * The usercontingent packages are sorted by <tt>notValidAfter ASC</tt>.
   *
   * @param userContingentId The userContingentId of the desired packages.
   * @param dbConn The database connection to use.
   * @return All currently valid usercontingent packages for the given user contingent id.
   * @throws SQLException
   */
  public List<UsrCntngntPckg> getValidPackages(@NotNull Long userContingentId, Connection dbConn) throws SQLException, QueryException
  {
    Objects.requireNonNull(userContingentId, "userContingentId is null");
    Objects.requireNonNull(dbConn, "dbConn is null");
    UsrCntngntPckg packagesMatch = new UsrCntngntPckg();
    packagesMatch.setUserContingentId(userContingentId);
    // Operators 9 and 7 compare validity bounds with now; both use separate new Date() calls, a
    // few milliseconds apart.
    packagesMatch.addCondition("notValidBefore", BaseConfig.LE, new Date());
    packagesMatch.addCondition("notValidAfter", BaseConfig.GE, new Date());
    // Ascending expiry makes the first package the one that expires soonest.
    packagesMatch.setOrderBy("notValidAfter ASC");
    return find(packagesMatch, dbConn);
  }

  /**
   * A notValidAfter date in the year 9999 (8099 + 1900) marks a package without expiry.
   */
  public static boolean isNeverExpiring(Date notValidAfter)
  {
    // Date.getYear counts from 1900, so 8099 means 9999; any date in that year counts, and null
    // throws.
    return notValidAfter.getYear() == 8099;
  }

  /**
   * Delete a usercontingent package.
   *
   * @param packageId The id of the desired package.
   * @param dbConn The database connection to use.
   * @throws SQLException
   */
  public void deletePackage(Long packageId, Connection dbConn) throws SQLException, ConfigException
  {
    Objects.requireNonNull(packageId, "packageId is null");
    Objects.requireNonNull(dbConn, "dbConn is null");
    UsrCntngntPckg usrCntngntPckg = new UsrCntngntPckg();
    usrCntngntPckg.setId(packageId);
    // The number of deleted rows is not returned; deleting a missing id passes silently.
    delete(usrCntngntPckg, dbConn);
  }

  /**
   * Delete all packages of a usercontingent.
   * @param userContingentId The userContingentId of the packages to delete.
   * @param conn Database connection.
   * @return number of deleted packages.
   * @throws SQLException Database problems encountered.
   * @throws ConfigException Invalid configuration encountered.
   */
  public long deletePackagesByContingentId(Long userContingentId, Connection conn) throws SQLException, ConfigException
  {
    Objects.requireNonNull(userContingentId, "userContingentId is null");
    Objects.requireNonNull(conn, "conn is null");
    UsrCntngntPckg usrCntngntPckg = new UsrCntngntPckg();
    usrCntngntPckg.setUserContingentId(userContingentId);
    // Every package of the contingent is removed in one statement.
    return delete(usrCntngntPckg, conn);
  }

}
