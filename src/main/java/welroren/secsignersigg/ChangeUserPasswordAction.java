/*
 * Sets a new password for a SecSign ID's user through SecSignIdDao2.updatePassword on the caller's
 * connection. Any exception from building the DAO or from the update becomes an AuthException with
 * code 10 that carries the cause and its message.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.mobile.bo.SecSignID;

/**
 * Session action to update the user password after a 2-factor authentication.
 */
public class ChangeUserPasswordAction implements SessionAction
{

  /**
   * The new password to set for the user.
   */
  private String newPassword;

  public ChangeUserPasswordAction(String newPassword)
  {
    this.newPassword = newPassword;
  }

  @Override
  public String getDescription()
  {
    return "Change User Password";
  }

  @Override
  public void execute(final SecSignID secSignId,
                      final RequestContext requestContext,
                      final EmailValidator emailValidator,
                      final Connection connection) throws AuthException
  {
    Log.info("Updating user password for SecSign ID " + secSignId.getSecSignId() +
        " as the password reset 2FA auth session was successfully authenticated.");
    try
    {
      SecSignIdDao2 secSignIdDao2 = new SecSignIdDao2(requestContext, null);
      // The password is passed on as received from the constructor; no null or empty check happens
      // here.
      secSignIdDao2.updatePassword(secSignId, newPassword, connection);
    }
    catch (Exception e)
    {
      throw new AuthException("Could not update the user password: " + e.getMessage(), 10, e);
    }
  }
}
