package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.bo.SigAnnotation;
import welroren.workflow.bo.WorkflowContext;

/**
 * <p>The signature annotation settings (SigAnnotation) an org draws its signatures of an
 * annotation type with.
 */
@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class SigAnnotationService
{
	/**
	 * Injected. This service never closes it.
	 */
	@Inject
	private Connection connection;

	/**
	 * The settings of the type in the org (of the workflow context's org where one is given); the
	 * empty settings (all defaults) if the org has none.
	 *
	 * @throws PortalException if the database fails
	 */
	public SigAnnotation getSigAnnotation(int type, WorkflowContext context, Long orgId) throws PortalException
	{
		SigAnnotation pattern = new SigAnnotation();
		// The context's org wins. orgId is used only when there is no context or the context has
		// no org.
		pattern.setOrgId(context != null && context.getOrgId() != null ? context.getOrgId() : orgId);
		pattern.setType(type);
		try
		{
			List<SigAnnotation> found = new SigAnnotationDao(RequestContext.current(), null).find(pattern, connection);
			// Only the first match is used if the org has several. No match yields defaults rather
			// than null.
			return found.isEmpty() ? new SigAnnotation() : found.get(0);
		}
		catch (SQLException e)
		{
			// The type goes into the message and the SQL cause is kept.
			throw new PortalException("Cannot read the signature annotation settings of type " + type + ": " + e.getMessage(), e);
		}
	}
}
