/*
 * Each action names itself through getDescription and does its work in execute against the given
 * database connection, signalling failure with AuthException.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.mobile.bo.SecSignID;

public interface SessionAction
{
  String getDescription();

  void execute(final SecSignID secSignId,
               final RequestContext requestContext,
               final EmailValidator emailValidator,
               final Connection connection) throws AuthException;
}
