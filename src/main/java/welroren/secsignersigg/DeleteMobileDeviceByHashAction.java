/*
 * Deletes the mobile devices of a SecSign ID whose device hash matches a given hash string.
 * execute parses the string with FingerprintFormatter and looks up the matching devices for the
 * ID's numeric id. It fails when none match, and otherwise logs and deletes each device by id on
 * the given connection. A delete failure stops the loop at once, after earlier devices in the list
 * were already deleted.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.MobileDeviceType;
import welroren.mobile.bo.SecSignID;

/**
 * This action deletes all mobile devices that match the given device hash.
 */
public class DeleteMobileDeviceByHashAction implements SessionAction
{

  private String deviceHash;

  public DeleteMobileDeviceByHashAction(String deviceHash)
  {
    this.deviceHash = deviceHash;
  }

  @Override
  public String getDescription()
  {
    return "Delete Mobile Device by Hash";
  }

  @Override
  public void execute(final SecSignID secSignId,
                      final RequestContext requestContext,
                      final EmailValidator emailValidator,
                      final Connection connection) throws AuthException
  {
    MobileDeviceDao mobileDeviceDao = new MobileDeviceDao(requestContext, null);
    List<MobileDevice> mobileDevicesToDelete;
    try
    {
      mobileDevicesToDelete = mobileDeviceDao.findByDeviceHash(secSignId.getId(), FingerprintFormatter.parse(deviceHash),
          connection);
    }
    catch (AuthException e)
    {
      // Only AuthException is caught here; the wrapper keeps the cause but not its message.
      throw new AuthException("Can't check device hash", 10, e);
    }
    // An empty result is treated as an error, not a no-op, so the caller learns that the hash
    // matched nothing.
    if (mobileDevicesToDelete.isEmpty())
    {
      throw new AuthException("There are no mobile devices to delete with the DeviceHash " +
          deviceHash, 10);
    }
    else
    {
      Log.info("Deleting " + mobileDevicesToDelete.size() + " MobileDevices with deviceHash " + deviceHash +
          " of SecSign ID " + secSignId.getSecSignId());
      for (MobileDevice mobileDeviceToDelete : mobileDevicesToDelete)
      {
        // Each device's details are logged before its row is deleted, so the log keeps a record of
        // what was removed.
        Log.info("Deleting Mobile Device with ID=" + mobileDeviceToDelete.getId() +
            " DateCreated=" + mobileDeviceToDelete.getDateCreated() +
            " Type=" + MobileDeviceType.getName(mobileDeviceToDelete.getMobileDeviceTypeId().intValue()) +
            " DeviceIndex=" + mobileDeviceToDelete.getDeviceIndex() +
            " DeviceName=" + mobileDeviceToDelete.getDeviceName() +
            " KeyID=" + mobileDeviceToDelete.getKeyId() +
            " DeviceModel=" + mobileDeviceToDelete.getDeviceModel() +
            " OSVersion=" + mobileDeviceToDelete.getOsVersion() +
            " AppBuild=" + mobileDeviceToDelete.getAppBuild() +
            " CreatedByApp=" + mobileDeviceToDelete.getCreatedByApp());
        try
        {
          mobileDeviceDao.delete(mobileDeviceToDelete.getId(), connection);
        }
        catch (ConfigException | SQLException e)
        {
          throw new AuthException("Can't delete MobileDevice with id " + mobileDeviceToDelete.getId(), 10, e);
        }
      }
    }
  }
}
