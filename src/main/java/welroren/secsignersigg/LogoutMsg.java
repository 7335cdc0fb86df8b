/*
 * Logout message adding no fields to the base header; the caller picks type and version.
 */
package welroren.secsignersigg;

public class LogoutMsg extends AsnMessage
{
  public LogoutMsg(int msgType, int msgVersion)
  {
    super(msgType, msgVersion);
  }

  @Override
  public String getTypeName()
  {
    return "LogoutMsg";
  }
}
