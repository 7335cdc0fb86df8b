/*
 * Declares the portfolio data access: loading portfolios as maps with optional steps and documents
 * under sets of PortfolioFilter, saving steps, links, owner changes, history, and per-user counts.
 * The two default counters only delegate, countStartedWorkflows to getDocumentCount and
 * countPendingPortfolios to getStepCount, so an implementation supplies just the latter two.
 */
package welroren.secsignersigg;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowHistory;

public interface WorkflowPortfolioDao {

    /**
     * withSteps and withDocs are boxed here and in loadPortfoliosMap, so null can be passed,
     * unlike the primitive withSteps of loadPortfolioMapFiltered.
     */
    Map<String, Object> loadPortfolioMap(Long portfolioId,
                                         Boolean withSteps,
                                         Boolean withDocs,
                                         Set<PortfolioFilter<?>> lineOfBusiness)
            throws SQLException, PortalException, ConfigException;

    /**
     * Takes the filter set first, the reverse of loadPortfolioMap's argument order.
     */
    Map<String, Object> loadPortfoliosMap(Set<PortfolioFilter<?>> lineOfBusiness,
                                          Boolean withSteps,
                                          Boolean withDocs)
            throws SQLException, PortalException, ConfigException;

    Map<String, Object> loadPortfolioMapFiltered(Long portfolioId,
                                                 boolean withSteps,
                                                 Set<PortfolioFilter<?>> queryFields)
            throws PortalException, SQLException, ConfigException;

    /**
     * The user ID must not be null.
     */
    long getStepCount(@NotNull Long userIdId) throws PortalException, SQLException, ConfigException;

    /**
     * Like getStepCount, declared for a non-null user ID.
     */
    long getDocumentCount(@NotNull Long userIdId) throws PortalException, SQLException, ConfigException;

    /**
     * Checks the steps before the portfolio starts: each has signers and a document they see.
     */
    void savePortfolioSteps(Long portfolioId,
                            List<WorkflPfStep> portfolioSteps,
                            List<WorkflDocument> documents)
            throws SQLException, PortalException, ConfigException;

    /**
     * Checks that no signer acts twice where the org's workflow config (of the org ID) forbids it.
     */
    void savePortfolioStepsWithId(Long portfolioId,
                                  List<WorkflPfStep> portfolioSteps,
                                  List<WorkflDocument> documents,
                                  Long orgId)
            throws SQLException, PortalException, ConfigException;

    void updatePortfolioLink(Long portfolioId,
                             Long userId,
                             Long parentPortfolioId)
            throws SQLException, PortalException, ConfigException;

    WorkflPortfolio getPortfolio(Long portfolioId)
            throws PortalException;

    /**
     * Takes a set of IDs, so duplicates are already collapsed before the call.
     */
    Map<String, Object> loadPortfoliosById(Set<Long> portfolioIds)
            throws PortalException, ConfigException, SQLException;

    WorkflPortfolio loadPortfolio(Long portfolioId, boolean fullDetails)
            throws SQLException, PortalException;

    /**
     * Returns a comparator-style int for two documents judged against the given portfolio; all
     * three arguments must be non-null.
     */
    int compareDocuments(@NotNull WorkflPortfolio pf,
                         @NotNull WorkflDocument o1,
                         @NotNull WorkflDocument o2)
            throws ConfigException, SQLException;

    void assignToCollection(List<WorkflPortfolio> portfolios)
            throws SQLException, PortalException, ConfigException;

    /**
     * The Consumer of Callable<Void> lets the implementation hand follow-up work to the caller,
     * which decides when each Callable runs; only the step is not declared non-null.
     */
    WorkflowHistory recordHistory(@NotNull WorkflPortfolio pf,
                                  WorkflPfStep s,
                                  @NotNull PortfolioStatus status,
                                  @NotNull Consumer<Callable<Void>> afterCrud)
            throws PortalException, ConfigException, SQLException;

    WorkflPortfolio changeOwner(@NotNull WorkflPortfolio portfolio, Long nextUserId, PortfolioStatus newStatus)
            throws PortalException, ConfigException, SQLException;

    /**
     * Declares only SQLException and ConfigException, so no PortalException reaches callers from
     * it.
     */
    void applyStep(WorkflPortfolio portfolio, WorkflPfStep step, PortfolioStatus status)
            throws SQLException, ConfigException;

    Map<String, Object> mergePortfolioData(WorkflPortfolio portfolio, Map<String, Object> portfolioData)
            throws ConfigException, SQLException, PortalException;

    void storePortfolioData(WorkflPortfolio portfolio, Map<String, Object> portfolioData)
            throws SQLException, PortalException, ConfigException;

    Map<String, Object> getPortfolioInfo(Long portfolioId, Long userId)
            throws SQLException, PortalException, ConfigException;

    Map<String, Object> getPortfolioDetails(Long portfolioId, Long userId)
            throws PortalException, SQLException, ConfigException;

    /**
     * Manager and observer lookups take the same workflow and portfolio ID pair and both return a
     * list of maps.
     */
    List<Map<String, Object>> getPortfolioManagers(Long workflowId, Long portfolioId)
            throws SQLException, PortalException, ConfigException;

    List<Map<String, Object>> getPortfolioObservers(Long workflowId, Long portfolioId)
            throws SQLException, PortalException, ConfigException;

    boolean isConfigured(WorkflPortfolio portfolio,
                         Long userId,
                         WorkflowConf userSettings)
            throws ConfigException, SQLException, PortalException;

    /**
     * The number of workflows the user started (the dashboard's split view of them): his list, as
     * {@link #getDocumentCount} counts it.
     */
    default long countStartedWorkflows(Long userIdId) throws PortalException, SQLException, ConfigException {
        // Inherits getDocumentCount's non-null requirement even though this parameter carries no
        // annotation; a null ID is passed on unchanged.
        return getDocumentCount(userIdId);
    }

    /**
     * The number of portfolios waiting for the user (the dashboard's sign requests): those he must
     * sign now, as {@link #getStepCount} counts them for his list.
     */
    default long countPendingPortfolios(Long userIdId) throws PortalException, SQLException, ConfigException {
        // Same delegation to getStepCount, with the same non-null requirement.
        return getStepCount(userIdId);
    }
}
