package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.SecSignID;
import welroren.workflow.bo.WorkflStepSigner;

/**
 * <p>Loads the step signers of workflow templates that the session's user is.
 */
@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class SignerService
{
	@Inject
	private RequestContext requestContext;
	@Inject
	private Connection connection;

	/**
	 * Copies the template step signer with the id (as the REST path names it) into the given
	 * signer.
	 *
	 * @throws PortalException (404) if there is no such signer, (403) if the user is not that
	 *         signer (a signer is named by his user's id)
	 */
	public WorkflStepSigner loadSigner(String signerId, SecSignID user, WorkflStepSigner into) throws PortalException
	{
		WorkflStepSigner signer;
		try
		{
			// Only an all-digit id reaches the lookup. Null, or an id like "12a", gives the 404
			// below instead of a query error.
			signer = signerId == null || !signerId.matches("\\d+") ? null
				: new WorkflStepSignerDao(requestContext, null).findById(Long.valueOf(signerId), connection);
		}
		catch (SQLException e)
		{
			throw new PortalException("Cannot read the step signer " + signerId + ": " + e.getMessage(), e);
		}
		if (signer == null)
		{
			throw AbstractRestHandler.notFoundException("Step signer", signerId);
		}
		// The user's id is compared with the id the signer names. A missing user gives 403.
		if (user == null || !user.getUserIdId().equals(signer.getSecSignIdId()))
		{
			throw new PortalException("The step signer " + signerId + " is not the session's user.", 403);
		}
		// The copy is made only after both checks pass, so into stays untouched on any exception.
		BaseDao.copyFields(signer, into, false);
		return into;
	}
}
