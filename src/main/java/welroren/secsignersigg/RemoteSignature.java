package welroren.secsignersigg;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import welroren.secpki.bo.RemSigProvAccnt;

/**
 * The remote signature resource, {@code /rest/signatureportal/v1/RemoteSignature}.
 * <ul>
 * <li>POST starts a remote signature of stored workflow documents (ids "documentid") with the
 * workflow action "chosenactiontype" at the org's remote signature provider "remotesigprovid"
 * (none: the first that serves the action), under the user's stored provider account. It needs
 * the right of the action (RemoteSignature.&lt;kind&gt;.Signature) and the workflow config's leave
 * for it, which without the signing licence is not given (493).</li>
 * <li>GET .../&lt;signature process id&gt; checks the process.</li>
 * </ul>
 */
public class RemoteSignature extends RemoteSignatureBase {

  /**
   * This resource accepts the inherited load and store actions.
   */
  @Override
  protected Set<Integer> getAllowedActions() {
    return loadStoreActions;
  }

  @Override
  protected void load(RequestContext context, Connection connection)
      throws SQLException, ConfigException, PortalException {
    try {
      // The first path parameter is the signature process id from GET .../<id>. The check result
      // becomes the response body.
      result = checkSignatureProcess(getParam(0), context, connection);
    } catch (AciException | ParseException | ParameterException e) {
      // Checked exceptions from the check become one portal error that names the process id.
      throw wrapException("Cannot check the remote signature process '" + getParam(0) + "'", e);
    }
  }

  /**
   * POST checks the permission, then the workflow config's leave, then builds one DocumentHash per
   * id and starts the signature.
   */
  @Override
  protected void handlePost(RequestContext context, Connection connection)
      throws SQLException, ConfigException, PortalException {
    // A missing or non-numeric chosenactiontype throws NumberFormatException before any permission
    // check is made.
    final int action = Integer.parseInt(getParam("chosenactiontype"));
    // The permission is checked first, so a user without the right never reaches the workflow
    // config check and its 493.
    accessChecker.checkPermission(AnnotationTypeUtil.getPermission(action));
    if (!getSignatureCheck(getOrgId(), context, connection).isActionAllowed(action)) {
      throw new PortalException("Cannot sign documents. The action '" + AnnotationTypeUtil.getActionName(action)
          + "' is not allowed by workflow config.", 493);
    }
    // Each id gets its own container with the chosen action and an empty SignatureProfile. A
    // non-numeric id throws NumberFormatException from Long.valueOf.
    final List<DocumentHash> documents = new ArrayList<>();
    for (String id : getListParam("documentid")) {
      DocumentHash document = new DocumentHash();
      document.setDocumentDbId(Long.valueOf(id));
      document.setActionTypeId(action);
      document.setSignatureProfile(new SignatureProfile());
      documents.add(document);
    }
    // The account is a query example with only the user id set. The lookup's fallback supplier
    // yields null, and startRemoteSignature rejects a null account with 412 unless the action is a
    // seal or the provider is Swisscom or CSC.
    final RemSigProvAccnt account = new RemSigProvAccnt();
    account.setUserIdId(getCurrentUserId());
    try {
      // Signature images are not created and no identity profile is passed. The request body is
      // the parameter map that chosenactiontype is read from again.
      result = startRemoteSignature(context, connection, getLongParam("remotesigprovid"),
          BaseDao.firstOrDefault(new RemoteSigAccountDao(context, getSessionContext()).find(account, connection),
              "remote signature accounts of user " + getCurrentUserId(), getOrgId(), () -> null),
          false, getBody(), documents, null);
    } catch (AciException | ParseException | IOException | ParameterException e) {
      // Every checked failure of the start is wrapped into one portal error.
      throw wrapException("Cannot start the remote signature", e);
    }
  }
}
