package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.secsignersigg.ConfigException;
import welroren.secsignersigg.DbContext;
import welroren.secsignersigg.Module;
import welroren.secsignersigg.RequestContext;
import welroren.secsignersigg.Scope;
import welroren.secsignersigg.Service;
import welroren.secsignersigg.StepSignerLoader;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflStepSigner;

/**
 * The signers of portfolio steps, as the portfolio views read them.
 */
@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class WorkflowSignerService {

	private final StepSignerLoader signers;

	/**
	 * The service of the current request, as the services are resolved.
	 */
	public WorkflowSignerService() {
		// Usable only while a request and a database context are current.
		this(RequestContext.current(), DbContext.current());
	}

	public WorkflowSignerService(RequestContext requestContext, DbContext dbContext) {
		signers = new StepSignerLoader(requestContext, dbContext);
	}

	/**
	 * The signers of the portfolio's step.
	 *
	 * @throws ConfigException if they cannot be read
	 */
	public List<WorkflStepSigner> findSigners(Long portfolioId, Long stepId, Connection connection) throws ConfigException {
		try {
			// Returned as a new list, so callers may change it without touching what the loader
			// gave. Note that the loader takes the step before the portfolio.
			return new ArrayList<>(signers.findByStep(stepId, portfolioId, connection));
		} catch (SQLException e) {
			// The SQLException is wrapped with both IDs in the message. The cause is kept.
			throw new ConfigException("Cannot read the signers of step " + stepId + " of portfolio " + portfolioId + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The step signer with the ID; null for no ID or an unknown one.
	 */
	public WflPfStepSigner resolveSignerId(Long signerId, Connection connection) throws SQLException {
		// Unlike findSigners, a SQLException passes through unwrapped.
		return signers.findById(signerId, connection);
	}
}
