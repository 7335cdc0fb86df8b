/*
 * Handles the return to the portal from a signature process and shows its status page.
 * populateData requires an authenticated session, finds the process named by the
 * "SignatureProcess" parameter and puts its id and portfolio id into pageData. For a concrete
 * SignatureProcess it applies fail or cancel requests and copies redirect parameters into the
 * process, and getViewHtml then renders the status template.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;

public class SignatureProcessPage extends SignaturePortalPage {

  @SuppressWarnings("unchecked")
  @Override
  protected void populateData(RequestContext requestContext, Connection conn) throws SQLException, ConfigException, PortalException {
    super.populateData(requestContext, conn);

    if (!isAuthenticated()) {
      throw createAuthException();
    }

    String sigProcessId = getParam("SignatureProcess");
    SignatureProcessBase sigProcess = RemoteSignatureBase.findSignatureProcess(session, sigProcessId, false);

    if (sigProcess == null) {
      throw new PortalException("Signature process with ID '" + sigProcessId + "' not found.", 404);
    }
    pageData.put("sigprocessid", sigProcessId);
    pageData.put("portfolioid", sigProcess.getPrimaryId());

    if (sigProcess instanceof SignatureProcess) {
      SignatureProcess realProcess = (SignatureProcess) sigProcess;

      // Failing takes precedence: when both parameters are sent, only NOK_ERROR is set, and either
      // one marks the process completed.
      if (hasParam("FailSigProcess")) {
        realProcess.setStatus(ProcessStatus.NOK_ERROR);
        realProcess.setCompleted(true);
      } else {
        if (hasParam("CancelSigProcess")) {
          realProcess.setStatus(ProcessStatus.CANCELLED);
          realProcess.setCompleted(true);
        }
      }

      // The uppercase "Code" and "RefId" parameters feed the signature result, while the
      // attachment check below reads lowercase "code".
      if (realProcess.getSignatureResult() != null) {
        realProcess.getSignatureResult().setAuthCode(getParam("Code"));
        realProcess.getSignatureResult().setState(getParam("RefId"));
      }

      // A process with an attachment cannot continue without the authorization code, so a missing
      // code is rejected with a 400.
      if (realProcess.getAttachment() != null) {
        Optional<String> authorizationCode = Optional.ofNullable(getParam("code"));
        if (!authorizationCode.isPresent()) {
          throw new PortalException("OAuth authorization code missing in HTTP redirect from a cloud signature consortium API provider.", 400);
        }
        realProcess.getAttachment().setAuthorization(authorizationCode.get());
      }
    }
  }

  @Override
  public StringBuilder getViewHtml() {
    return buildPage(new String[] { "signatureportal/signatureportal_signatureprocess_status.html" });
  }

}
