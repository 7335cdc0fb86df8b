/*
 * Changes a SecSign ID's mobile phone number, marks it verified and then emails the user about the
 * new number. execute first updates the profile through ProfileFactory and requires an update
 * count of exactly 1. Only after that does it send the notification mail, so a failed update sends
 * no mail. Either failure surfaces as an AuthException with code 10.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;

/**
 * Session action to change the mobile phone number and mark it as verified after
 * a 2-factor authentication.
 */
public class ChangeMobilePhoneNumberAction implements SessionAction
{

  /**
   * The new mobile phone number to update.
   */
  private String mobilePhoneNumber;

  /**
   * Create the action to change a mobile phone number of the SecSign ID.
   * @param mobilePhoneNumber The new mobile phone number.
   */
  public ChangeMobilePhoneNumberAction(String mobilePhoneNumber)
  {
    this.mobilePhoneNumber = mobilePhoneNumber;
  }

  @Override
  public String getDescription()
  {
    return "Change Mobile Phone Number";
  }

  @Override
  public void execute(final SecSignID secSignId,
                      final RequestContext requestContext,
                      final EmailValidator emailValidator,
                      final Connection connection) throws AuthException
  {
    Log.info("Updating mobile phone number for SecSign ID " + secSignId.getSecSignId() +
        " as the change phone number 2FA auth session was successfully authenticated.");
    try
    {
      ProfileFactory profileFactory = new ProfileFactory(requestContext, null);

      IdProfile idProfileToUpdate = new IdProfile();
      idProfileToUpdate.setMobilPhoneNr(mobilePhoneNumber);
      idProfileToUpdate.setMobilPhoneNrVerifd(Boolean.TRUE);

      UserId userId = emailValidator.getUserId(secSignId, connection);
      IdProfile idProfile = new IdProfile();
      idProfile.setSecSignId(secSignId);
      idProfile.setUserIdId(userId.getId());
      // The first profile carries only the new number and the verified flag. The second carries
      // the SecSign ID and the user id looked up through emailValidator. Both go to update
      // together.
      final long updateCount = profileFactory.update(idProfileToUpdate, idProfile, connection);
      if (updateCount != 1)
      {
        // Zero (no matching profile) and more than one both land here. The catch below rewraps
        // this exception, so its message ends up prefixed with the generic update failure text.
        throw new AuthException("Could not update the mobile phone number because the idprofile update count was " + updateCount, 10);
      }
    }
    catch (Exception e)
    {
      throw new AuthException("Could not update the mobile phone number: " + e.getMessage(), 10, e);
    }

    Log.info("Sending Email Notification about changed mobile phone number to user.");
    try {
      EmailSender.create(59, secSignId.getLanguage())
        .setRecipient(secSignId)
        .setVariable("SECSIGNID", secSignId.getSecSignId())
        .setVariable("USER_NAME", secSignId.getSecSignId())
        .setVariable("MOBILE_PHONE_NUMBER", mobilePhoneNumber)
        .send(connection);
    } catch (AuthException | ConfigException e) {
      throw new AuthException("Could not send mobile phone change confirmation mail: " + e.getMessage(), 10, e);
    }
  }
}
