/*
 * Declares step execution, validation and data operations on a workflow portfolio. Methods that
 * change steps take a Consumer of Callable<Void>, through which the implementation hands Callables
 * to the caller, which decides when they run.
 */
package welroren.secsignersigg;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

public interface WorkflowPortfolioService {

    /**
     * executeStepWithFlag adds ignoreRotationLog and declares the portfolio non-null; otherwise
     * both take the same arguments.
     */
    void executeStep(WorkflPortfolio pf, WorkflPfStep s,
                     Map<String, Object> procureData, @NotNull Consumer<Callable<Void>> afterCommit)
            throws ConfigException, SQLException, PortalException;

    void executeStepWithFlag(@NotNull WorkflPortfolio pf, WorkflPfStep s, boolean ignoreRotationLog,
                             Map<String, Object> procureData, @NotNull Consumer<Callable<Void>> afterCommit)
            throws ConfigException, SQLException, PortalException;

    /**
     * filterItems declares no checked exceptions and may return a narrower list type, while
     * resolveItems can throw and is declared to return a non-null List of DocumentRecord.
     */
    List<? extends DocumentRecord> filterItems(List<? extends DocumentRecord> uploadedItems);

    @NotNull
    List<DocumentRecord> resolveItems(List<? extends DocumentRecord> items)
            throws ConfigException, SQLException, PortalException;

    boolean checkEnabled() throws PortalException;

    Map<String, Object> buildPortfolioData(@NotNull WorkflPortfolio pf, Map<String, Object> portfolioData);

    Map<String, Object> getPortfolioInfo(@NotNull WorkflPortfolio portfolio);

    Map<String, Object> getLocalizedInfo(@NotNull WorkflPortfolio pf, @NotNull Locale localizer)
            throws ConfigException;

    /**
     * isUpdatable, isValid and isSubmittable share one signature shape; only isSubmittable marks
     * the portfolio non-null.
     */
    boolean isUpdatable(WorkflPortfolio pf, Map<String, Object> portfolioData)
            throws ConfigException, SQLException, PortalException;

    boolean isValid(WorkflPortfolio pf, Map<String, Object> data)
            throws ConfigException, SQLException, PortalException;

    boolean isSubmittable(@NotNull WorkflPortfolio pf, Map<String, Object> data)
            throws ConfigException, SQLException, PortalException;

    void processStep(@NotNull WorkflPortfolio pf, @NotNull WorkflPfStep step,
                     @NotNull Consumer<Callable<Void>> afterCommit)
            throws PortalException, ConfigException, SQLException;

    void rollbackStep(@NotNull WorkflPortfolio pf, @NotNull WorkflPfStep s,
                      @NotNull Consumer<Callable<Void>> afterCommit)
            throws PortalException, ConfigException, SQLException;

    /**
     * Declared never to return null, whatever the filter flag.
     */
    @NotNull
    Map<String, Object> getStateData(@NotNull WorkflPortfolio pf, boolean filter)
            throws ConfigException, SQLException;

    void updateStep(@NotNull WorkflPortfolio pf, @NotNull WorkflPfStep s, Map<String, Object> data)
            throws SQLException, PortalException, ConfigException;

    /**
     * Both the portfolio and the role ID must be non-null.
     */
    void assignPortfolio(@NotNull WorkflPortfolio pf, @NotNull Long roleId)
            throws SQLException, ConfigException;

    /**
     * Unlike the map-based methods, this one takes the portfolio data as a single String.
     */
    void updateField(@NotNull WorkflPortfolio pf, String portfolioData)
            throws SQLException, PortalException, ConfigException;

}
