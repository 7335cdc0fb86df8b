package welroren.secsignersigg;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowStep;

/**
 * Read and write access to portfolio steps, their signers, document access and annotations, and
 * the workflow templates they come from.
 */
public interface PortfolioStepService {

	WorkflowStep getWorkflowStep(@NotNull Long workflowStepId) throws SQLException, PortalException;

	/**
	 * Looks up the portfolio step that belongs to the given workflow and workflow template step
	 * pair.
	 */
	WorkflPfStep getPortfolioStep(@NotNull Long workflowId, @NotNull Long workflowStepId) throws SQLException, PortalException;

	WorkflPfStep findPortfolioStep(@NotNull Long portfolioStepId) throws PortalException;

	/**
	 * The flag controls whether documents and signers are loaded together with the step.
	 */
	WorkflPfStep loadPortfolioStep(@NotNull Long portfolioStepId, boolean documentsAndSigners)
			throws SQLException, PortalException;

	/**
	 * Builds a key/value view of a step; each boolean flag adds one more part of the data to the
	 * result.
	 */
	Map<String, Object> buildStepInfo(WorkflPfStep step, WorkflPortfolio portfolio, boolean incSigner,
			boolean incDocAccess, boolean incDocAnnots, boolean resolveSignerInfo, boolean mockContactPerson)
			throws PortalException, SQLException, ConfigException;

	/**
	 * With recursive set, the search may go beyond the step directly linked to the action.
	 */
	WorkflPfStep findStepByAction(WorkflPortfolio portfolio, Long actionId, boolean recursive)
			throws PortalException, SQLException, ConfigException;

	WflPfStepSigner createStepSigner(WorkflPortfolio portfolio, WorkflPfStep step, Long actionId)
			throws SQLException, ConfigException;

	/**
	 * A new step of a portfolio whose signers join as it runs, for the user as its signer.
	 */
	WorkflPfStep createStep(WorkflPortfolio portfolio, Long userIdId, boolean blocked) throws SQLException, ConfigException, PortalException;

	Map<String, Object> getStepDetails(WorkflPfStep pfStep, WorkflPortfolio portfolio)
			throws PortalException, SQLException, ConfigException;

	boolean isSignerAllowed(WorkflPortfolio portfolio, Long contactPersonId, WorkflPfStep step)
			throws SQLException, ConfigException;

	boolean isStepFinished(WorkflPfStep step) throws ConfigException, SQLException;

	/**
	 * With createIfNotFound set, a missing signer is created rather than returned as absent.
	 */
	WflPfStepSigner getStepSigner(WorkflPortfolio portfolio, WorkflPfStep step, boolean createIfNotFound)
			throws PortalException, ConfigException, SQLException;

	WflPfStepSigner findStepSigner(WorkflPfStep step) throws ConfigException, SQLException;

	List<Map<String, Object>> getStepSignerDetails(WorkflPfStep step, WorkflPortfolio portfolio)
			throws PortalException, SQLException, ConfigException;

	List<WflPfStepSigner> getStepSigners(WorkflPfStep step, Long orgId) throws ConfigException, SQLException;

	Map<Long, List<WflPfDocSigAnnot>> getDocSigAnnotations(WorkflPortfolio portfolio, WorkflPfStep step) throws SQLException;

	WorkflPfDocAccess getDocAccess(Long workflPortfolioId, WorkflPfStep step) throws PortalException, SQLException;
	
	/**
	 * Retrieve all {@link WflPfStepSigner} from database which are linked with the
	 * corresponding WorkflPfStepId and which match the signerIds.
	 * @param workflPortfolioStepId the StepId
	 * @param signerIds the signer id
	 * @return a List of all {@link WflPfStepSigner} which match the parameters, (possibly empty)
	 * @throws SQLException if something went wrong during database communication
	 * @throws ConfigException if the db dao throws a ConfigException
	 */
	@NotNull List<WflPfStepSigner> findSignersByIds(Long workflPortfolioStepId, Long signerIds) throws ConfigException, SQLException;

	/**
	 * Carries document records from the previous step over to the next step and returns the
	 * resulting document list.
	 */
	List<? extends DocumentRecord> transferStepData(WorkflPortfolio portfolio, List<? extends DocumentRecord> stepDocs,
			WorkflPfStep prevStep, WorkflPfStep nextStep) throws SQLException, ConfigException;

	List<Long> getStepIds(@NotNull Long workflPortfolioId) throws SQLException, PortalException;

	/**
	 * Retrieves a List of all IDs of the signers of the given step
	 * @param stepId - The step ID to get signers of.
	 * @return - A List of the {@link WorkflStepSigner} IDs from the given step ID, (may be empty)
	 * @throws SQLException - If any error with the DB occurs.
	 */
	@NotNull List<Long> getSignerIds(@NotNull Long stepId) throws SQLException;

	/**
	 * Maps a template signer ID back to the ID of the step it belongs to; the result is never
	 * null.
	 */
	@NotNull Long getSignerStepId(@NotNull Long workflStepSignerId) throws SQLException;

	@NotNull Map<String, Object> getSignerInfo(WorkflStepSigner signerTemplate);

	/**
	 * Returns the step that follows the given one within the same portfolio.
	 */
	WorkflPfStep getNextStep(WorkflPortfolio portfolio, WorkflPfStep step) throws PortalException, ConfigException, SQLException;

	List<Long> getPortfolioIds(Long workflowId) throws ConfigException, SQLException;

	/**
	 * Like findStepByAction, but also narrows the match to the given signer.
	 */
	WorkflPfStep findStepByActionAndSigner(WorkflPortfolio portfolio, Long actionId, Long signerId, boolean recursive)
			throws SQLException, PortalException, ConfigException;

	WorkflPfStep getStepByAction(WorkflPortfolio portfolio, Long actionId) throws SQLException, PortalException, ConfigException;

	WorkflPfStep loadStepForAction(WorkflPortfolio portfolio, Long actionId, boolean recure)
			throws SQLException, PortalException, ConfigException;

	List<WorkflPfStep> getPortfolioSteps(Long portfolioId) throws ConfigException, SQLException;

	/**
	 * Returns the signer templates of a template step; the list is never null.
	 */
	@NotNull List<WorkflStepSigner> getStepSignerTemplates(@NotNull WorkflowStep workflowStep) throws PortalException;

	/**
	 * The step of the portfolio the user is to process: in an ordered portfolio its current step,
	 * in an unordered one the first open step; with includeProcessed also a finished one. Null if
	 * the user is no signer of such a step.
	 */
	WorkflPfStep findCurrentStep(WorkflPortfolio portfolio, Long userIdId, boolean includeProcessed)
			throws SQLException, PortalException, ConfigException;

	/**
	 * The action type (see AnnotationTypeUtil) of the workflow action a step requires.
	 */
	Long getActionType(Long requirementId) throws SQLException;

	/**
	 * The documents of the list that both steps may sign.
	 */
	List<WorkflDocument> findSharedDocuments(WorkflPortfolio portfolio, List<WorkflDocument> documents, WorkflPfStep step,
			WorkflPfStep otherStep) throws SQLException;

	/**
	 * The step the user sees the portfolio in: the given one, else the portfolio's current step
	 * for a manager's view, else the user's own current step; null for none.
	 */
	WorkflPfStep getAccessibleStep(WorkflPortfolio portfolio, Long stepId, Long userIdId, boolean managerView)
			throws SQLException, PortalException, ConfigException;

	/**
	 * The IDs of the documents the step's signers may sign.
	 */
	@NotNull List<Long> getSignableDocumentIds(Long stepId) throws SQLException;

	/**
	 * The IDs of the portfolio's finished steps, in their order.
	 */
	@NotNull List<Long> getProcessedSteps(Long portfolioId) throws SQLException;

	/**
	 * Whether the step is the one the user is to process now.
	 */
	boolean isCurrentSigner(WorkflPortfolio portfolio, Long userIdId, WorkflPfStep step)
			throws SQLException, PortalException, ConfigException;

}
