/*
 * Answers read-only REST requests for mobile devices, limited to devices linked through SecSignID
 * to the requesting user and organization. load chooses by request mode: mode 1 returns the
 * details of one device, and any other mode returns a filtered list of up to 50 devices with an
 * optional total count. Each mode first checks its own access right. load stores the map it builds
 * in result, and renderPage picks the details or list template with the same mode test. Both
 * queries add the same join on secSignIdId with user and organization conditions.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.MobileDeviceType;
import welroren.mobile.bo.SecSignID;

/**
 * This class handles all rest operations for accessing mobile devices.<br>
 * <b>only</b> GET is supported!
 */
public class MobileDeviceHandler extends AbstractRestHandler {

  @Override
  protected Set<Integer> getAllowedActions() {
    return allowedValues;
  }

  @Override
  protected void load(RequestContext theContext, Connection theConnection) throws PortalException {
    // request mode 1: a single device is addressed by its id
    if (getRequestMode() == 1) {
      // A caller without this right gets a 403 naming the user, before any query runs.
      if (!AccessChecker2.hasAccess("welroren.secsignid.rest.v2.Device.getDetails", theContext, theConnection)) {
        throw new PortalException("User '" + AccessChecker2.getUserName() + "' is not allowed to get details of mobile devices", 403);
      }

      try {
        result = getDeviceDetails(theContext, theConnection);
      } catch(SQLException|ConfigException|SdeException e) {
        throw new PortalException("Can't get mobile device details", 500, e);
      }
    }
    else {
      if (!AccessChecker2.hasAccess("welroren.secsignid.rest.v2.Device.getList", theContext, theConnection)) {
        throw new PortalException("User '" + AccessChecker2.getUserName() + "' is not allowed to get list of mobile devices", 403);
      }

      try {
        // This catch also covers PortalException, so a 400 for an unparsable date reaches the
        // client as this 500, with the 400 as its cause.
        result = getDeviceList(theContext, theConnection);
      } catch(QueryException|SQLException|PortalException e) {
        throw new PortalException("Can't get mobile device list", 500, e);
      }
    }
  }

  @Override
  protected void handlePost(RequestContext theContext, Connection theConnection) throws PortalException {
    // only GET is supported
    throw unsupportedOperation();
  }

  @Override
  protected void handleDelete(RequestContext theContext, Connection theConnection) throws PortalException {
    // only GET is supported
    throw unsupportedOperation();
  }

  @Override
  public StringBuilder renderPage() {
    if (getRequestMode() == 1) {
      return buildDetailsPage();
    }
    // In list mode the result map is rendered under the key "mobiledevices".
    return buildListPage(result, "mobiledevices", true);
  }

  /**
   * Create a list of mobile devices.
   *
   * @return A map to build a JSON response.
   */
  private final Map<String, Object> getDeviceList(RequestContext theContext, Connection theConnection) throws PortalException, SQLException, QueryException {
    Log.debug("Get the list of Mobile Devices");
    MobileDevice filter = new MobileDevice();

    // database fields
    filter.setDeviceModel(getParam("deviceModel"));
    filter.setSavedInTEE(getBooleanParam("savedInTEE"));
    filter.setMobileDeviceTypeId(getLongParam("mobileDeviceTypeId"));
    filter.setOsVersion(getParam("osVersion"));
    filter.setAppBuild(getLongParam("appBuild"));

    Date beginDate = null;
    final String beginDateText = getParam("dateCreatedBegin");
    if (null != beginDateText) {
      try {
        beginDate = parseDate(beginDateText);
      } catch(ParseException e) {
        throw new PortalException("Could not parse the specified dateCreatedBegin date to filter mobile devices", 400, e);
      }
    }

    Date endDate = null;
    final String endDateText = getParam("dateCreatedEnd");
    if (null != endDateText) {
      try {
        endDate = parseDate(endDateText);
      } catch(ParseException e) {
        throw new PortalException("Could not parse the specified dateCreatedEnd date to filter mobile devices", 400, e);
      }
    }

    // Both dates give BETWEEN, an end date alone gives LE, a begin date alone gives GE, and with
    // neither there is no date condition.
    if (null != endDate) {
      if (null != beginDate) {
        filter.addCondition("dateCreated", BaseConfig.BETWEEN, beginDate, endDate);
      } else {
        filter.addCondition("dateCreated", BaseConfig.LE, endDate);
      }
    } else if (null != beginDate) {
      filter.addCondition("dateCreated", BaseConfig.GE, beginDate);
    }

    // Newest devices come first, which decides which 50 rows fall on each page.
    filter.setOrderBy("A.dateCreated DESC");

    // add a join with SecSignID based on the organizationID
    SecSignID orgIdFilter = new SecSignID();
    // set the ID of the requesting user
    orgIdFilter.setUserIdId(getCurrentUserId());

    // additionally: check for a given username
    orgIdFilter.setSecSignId(getParam("userName"));
    // and check for organization ID
    final SecSignID parentSession = new SecSignID();
    parentSession.setOrgId(getOrgId());
    orgIdFilter.addCondition(parentSession);
    // The nested SecSignID condition restricts results to the current user and organization,
    // joined on secSignIdId.
    filter.addJoin(orgIdFilter, new String[] { "secSignIdId" }, new String[] { "secSignIdId" });

    // set default rows
    final Long startIndex = getOffset();
    // The page size is fixed at 50 and the offset defaults to 0; for example, an offset of 100
    // returns the 101st to 150th devices.
    final Long maxLength = 50L;

    filter.setLimit(maxLength);
    if (null != startIndex) {
      filter.setOffset(startIndex);
    } else {
      filter.setOffset(0L);
    }

    final MobileDeviceDao dao = DaoFactory.getDao(MobileDeviceDao.class);

    // query all matching mobile devices
    final List<MobileDevice> allDevices = dao.find(filter, theConnection);

    final Map<String, Object> ret = new LinkedHashMap<>();
    for (MobileDevice currentDevice : allDevices) {
      Map<String, Object> q = toMap(currentDevice);
      // Keyed by device id as text; the LinkedHashMap keeps the query's date order.
      ret.put(currentDevice.getId().toString(), q);
    }

    // reduce the result limit in order to reuse the filter for the counter
    filter.setLimit(0L);
    filter.setOrderBy((String) null);
    filter.setOffset(0L);

    // The count query always runs, but its results are added only when a count is requested, and
    // then resultListStartIndex may be null.
    final long overallResultCount = dao.count(filter, theConnection);
    if (isCountRequested()) {
      ret.put("overallResultCount", overallResultCount);
      ret.put("resultListMaxLen", maxLength);
      ret.put("resultListStartIndex", startIndex);
    }
    return ret;
  }

  private final Map<String, Object> getDeviceDetails(RequestContext theContext, Connection theConnection) throws SQLException, PortalException, ConfigException, SdeException {
    // The device id comes from the first positional parameter, and a missing id throws a
    // NullPointerException.
    final Long deviceId = getLongParam(0);
    Objects.requireNonNull(deviceId, "Mobile Device ID is null");

    final MobileDeviceDao dao = DaoFactory.getDao(MobileDeviceDao.class);

    // find the mobile device with the given id
    MobileDevice example = new MobileDevice();
    example.setId(deviceId);

    // add a join with SecSignID based on the organizationID
    SecSignID orgIdFilter = new SecSignID();
    // set the ID of the requesting user
    orgIdFilter.setUserIdId(getCurrentUserId());

    // and check for organization ID
    final SecSignID parentSession = new SecSignID();
    parentSession.setOrgId(getOrgId());
    orgIdFilter.addCondition(parentSession);
    example.addJoin(orgIdFilter, new String[] { "secSignIdId" }, new String[] { "secSignIdId" });

    final List<MobileDevice> items = dao.find(example, theConnection);
    // The join means a device of another user or organization is also reported as "Unknown ID",
    // and so is a match on more than one row.
    if (items.size() != 1) {
      Log.warn("The id " + deviceId + " is not found");
      throw new PortalException("Unknown ID", 400);
    }

    final Map<String, Object> ret = toMap(items.get(0));

    final SecSignIdDao2 secSignIdDao = DaoFactory.getDao(SecSignIdDao2.class);
    // The owner is read separately to report its SecSignID as the username.
    final SecSignID user = secSignIdDao.findById(items.get(0).getSecSignIdId(), theConnection);
    ret.put("username", user.getSecSignId());
    // The device type and public key type ids are converted through intValue, and the language
    // falls back to an empty string when no id is set.
    ret.put("mobiledevicetype", MobileDeviceType.fromValue(items.get(0).getMobileDeviceTypeId().intValue()));
    ret.put("publickeytype", PublicKeyTypeMapper.map(items.get(0).getPublicKeyType().intValue()));
    if (items.get(0).getLanguageId() != null) {
      ret.put("language", LanguageMapper.toTag(items.get(0).getLanguageId().intValue()));
    } else {
      ret.put("language", "");
    }

    return ret;
  }

  private final StringBuilder buildDetailsPage() {
    StringBuilder builder = loadPattern("pattern/pattern_mobiledevice_details.html");
    StringUtils.replaceJson(builder, toJson(result), true);
    return builder;
  }
}
