/*
 * Builds the workflow page for a portfolio, a workflow template or a fresh start, and checks
 * access for whichever of these the request names. populateData reconciles each id from its short
 * and capitalised parameter, checks permissions, runs the base population, and then fills params
 * with the context name, ids, mode flags and feature flags. The three mode fields it sets are read
 * afterwards by renderHtml to decide which marked sections of the workflow template remain.
 * renderHtml therefore relies on populateData having run first; otherwise all three modes are
 * false.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowContext;

/**
 * Provides the workflow portal page.
 */
public class PortfolioWorkflowPage extends SignaturePortalPage {

    /**
     * Permissions checked by verifyAccess when the request names neither a portfolio nor a
     * template.
     */
    private static final String[] WORKFLOW_ACTIONS = new String[]{
            "welroren.secsignid.rest.signatureportal.v1.SPTemplate.useWorkflowTemplate",
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflow"
    };

    /**
     * Set in populateData from the Edit parameter and forced on for a resubmission; read by
     * renderHtml.
     */
    protected boolean editMode;
    /**
     * True for a draft or absent portfolio unless a bulk-sign edit or a resubmission clears it;
     * published inverted as portfoliostarted.
     */
    protected boolean startMode;
    /**
     * Set true only when the loaded portfolio was cloned from another one.
     */
    protected boolean resubmissionMode;

    /**
     * Collects the params for resubmitting a cloned portfolio: pid and oldpid first, then whatever
     * the resubmit service builds, which can overwrite those two keys. A config, SQL or portal
     * failure is only logged, so the caller still gets at least pid and oldpid.
     */
    protected Map<String, Object> buildResubmissionParams(@NotNull final WorkflPortfolio portfolio, final RequestContext ctx) {
        Objects.requireNonNull(portfolio, "Given portfolio must not be null.");

        final Map<String, Object> result = new HashMap<>();

        result.put("pid", portfolio.getId());
        result.put("oldpid", portfolio.getClonedFrom());

        try {
            result.putAll(ServiceLocator.getInstance().getResubmitService().buildParams(portfolio, false));
        } catch (ConfigException | SQLException | PortalException e) {
            Log.logError("Error while gathering information for portfolio resubmission: " + e.getMessage());
        }

        return result;
    }

    @Override
    protected void populateData(RequestContext ctx, Connection connection) throws SQLException, ConfigException,
            PortalException {

        // Short ids; each may be replaced below by the capitalised parameter of the same meaning.
        String templateId = getParam(new String[]{"tid"});
        String portfolioId = getParam(new String[]{"pid"});
        String portfolioStepId = getParam(new String[]{"sid"});
        String workflowId = getParam(new String[]{"wfid"});

        // Worked case: pid=5 with Portfolio=7 raises a 409 conflict, while an absent pid with
        // Portfolio=7 makes portfolioId "7". The same rule holds for the template, workflow and
        // step ids below.
        if (hasParam(new String[]{"Portfolio"})) {
            final String requPortfolioId = getParam("Portfolio");
            if (StringUtils.hasText(portfolioId) && !portfolioId.equals(requPortfolioId)) {
                throw new PortalException("The portfolio id parameter in url does not match the get parameter in " +
                        "query.", 409);
            }
            portfolioId = requPortfolioId;
        }
        if (hasParam(new String[]{"Template"})) {
            final String requTemplateId = getParam("Template");
            // The Template value is compared with the template id before it
            // replaces the template id.
            if (StringUtils.hasText(templateId) && !templateId.equals(requTemplateId)) {
                throw new PortalException("The workflow template id parameter in url does not match the get parameter " +
                        "in query.", 409);
            }
            templateId = requTemplateId;
        }
        if (hasParam(new String[]{"Workflow"})) {
            final String requWorkflowId = getParam("Workflow");
            if (StringUtils.hasText(workflowId) && !workflowId.equals(requWorkflowId)) {
                throw new PortalException("The workflow id parameter in url does not match the get parameter in " +
                        "query.", 409);
            }
            workflowId = requWorkflowId;
        }
        if (hasParam(new String[]{"WorkflowStep"})) {
            final String requPortfolioStepId = getParam("WorkflowStep");
            if (StringUtils.hasText(portfolioStepId) && !portfolioStepId.equals(requPortfolioStepId)) {
                throw new PortalException("The workflow step id parameter in url does not match the get parameter in " +
                        "query.", 409);
            }
            portfolioStepId = requPortfolioStepId;
        }

        WorkflPortfolio portfolio = null;
        // A portfolio takes precedence over a template, and each branch performs its own access
        // check; with neither, the generic workflow actions are required.
        if (StringUtils.hasText(portfolioId)) {

            portfolio = loadPortfolio(Long.valueOf(portfolioId), ctx, connection);
            // A given workflow id must match the portfolio's own; if none was given, it is taken
            // from the portfolio when the portfolio has one.
            if (workflowId != null) {
                if (!workflowId.equals(portfolio.getWorkflowId().toString())) {
                    throw new PortalException("The workflow id parameter in url does not match the workflow id of the " +
                            "portfolio.", 409);
                }
            } else {
                if (portfolio.getWorkflowId() != null) {
                    workflowId = portfolio.getWorkflowId().toString();
                }
            }
            // The portfolio must pass the update check, and when a step id is present the step
            // must also pass the step-update check.
            checkPortfolioAccess(portfolio, null, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio." +
                            "updatePortfolio", false, true, ctx,
                    connection);
            if (StringUtils.hasText(portfolioStepId)) {
                checkPortfolioAccess(portfolio, Long.valueOf(portfolioStepId), "welroren.secsignid.rest" +
                        ".signatureportal.v1.SPWorkflowStep.updateWorkflowStepPortfolio", false, true, ctx, connection);
            }

        } else if (StringUtils.hasText(templateId)) {
            checkAccess(Long.valueOf(templateId), "welroren.secsignid.rest.signatureportal.v1.SPTemplate" +
                    ".useWorkflowTemplate", false, true, true, ctx, connection);
        } else {
            verifyAccess(WORKFLOW_ACTIONS, ctx, connection);
        }

        // The base population runs only after the access checks above have passed.
        super.populateData(ctx, connection);

        // A numeric Context is treated as a context id and replaced by that context's name; any
        // other value is passed through as is, and an absent one yields null.
        if (hasParam(new String[]{"Context"})) {
            final String input = getParam("Context");
            String value = input;
            if (StringUtils.isNumeric(input)) {
                final Long id = Long.parseLong(input);
                final WorkflowContext ctxObj = loadContext(id, ctx, connection);
                value = ctxObj.getName();
            }
            this.params.put("contextwf", value);
        } else {
            this.params.put("contextwf", null);
        }

        // A template with a context overrides the contextwf value set from the Context parameter.
        if (StringUtils.hasText(templateId)) {
            final Workflow template = loadWorkflow(Long.valueOf(templateId), ctx, connection);
            if (template != null && template.getContextId() != null) {
                final WorkflowContext wfContext = loadContext(template.getContextId(), ctx, connection);
                if (wfContext != null) {
                    params.put("contextwf", wfContext.getName());
                }
            }
        }

        // The reconciled ids are published, not the raw short parameters.
        params.put("wfid", workflowId);
        params.put("tid", templateId);
        params.put("pid", portfolioId);
        params.put("sid", portfolioStepId);

        editMode = hasParam(new String[]{"Edit"});
        // Example: a draft portfolio, or no portfolio at all, starts in start mode; an existing
        // non-draft portfolio does not.
        startMode = PortfolioNameBo.isDraft(portfolio) || portfolio == null;

        // Editing a bulk-sign portfolio turns start mode off.
        if (portfolio != null) {
            if (portfolio.getBulkSignProcessId() != null) {
                if (editMode) {
                    startMode = false;
                }
            }
        }
        // A portfolio cloned from another is treated as a resubmission: its extra params are
        // merged, and it is shown in edit mode but never in start mode.
        if (portfolio != null) {
            if (portfolio.getClonedFrom() != null) {
                params.putAll(buildResubmissionParams(portfolio, ctx));
                // Edit-mode always on when resubmission is activated!
                this.editMode = true;
                this.resubmissionMode = true;
                startMode = false;
            }
        }

        params.put("editmode", editMode);
        params.put("markedforresubmission", resubmissionMode);
        params.put("portfoliostarted", !startMode);

        // The bulk-sign flag is only published when a portfolio was loaded; otherwise the key is
        // absent.
        if (portfolio != null) {
            params.put("isbulksignportfolio", portfolio.getBulkSignProcessId() != null);
        }

        // Feature flags are written again after all other params, using the same keys as the base
        // population.
        putFeatureFlags(params, ctx, session, connection);

    }

    @Override
    public StringBuilder renderHtml() {
        // Mode flags choose which marked sections survive. Outside start mode the start section is
        // dropped, and when not editing the edit section is dropped. A resubmission drops the edit
        // section too and keeps the resubmission section, which every other case removes.
        final StringBuilder sb = buildPage("signatureportal/signatureportal_workflow.html");
        if (!startMode) {
            StringUtils.removeMarker(sb, "%workflow-start-mode%");
        }
        if (!editMode) {
            StringUtils.removeMarker(sb, "%workflow-edit-mode%");
        }
        if (resubmissionMode) {
            StringUtils.removeMarker(sb, "%workflow-edit-mode%");
        } else {
            StringUtils.removeMarker(sb, "%workflow-resubmission-mode%");
        }
        return sb;
    }

}
