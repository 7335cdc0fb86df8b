/*
 * Fills the workflow template editor page, either for an existing template named by tid or for a
 * new one. It resolves the context name, checks the matching permissions, adds feature flags and
 * then runs the shared base population.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowContext;

/**
 * Provides the workflow template portal page.
 *
 */
public class TemplateWorkflowPage extends SignaturePortalPage {


    public TemplateWorkflowPage() {

    }

    @Override
    protected void populateData(RequestContext ctx, Connection connection) throws SQLException, ConfigException,
            PortalException {
        // A numeric Context is replaced by that context's name; other values are used as given,
        // and an absent one yields null.
        if (hasParam(new String[]{"Context"})) {
            final String input = getParam("Context");
            String value = input;
            if (StringUtils.isNumeric(input)) {
                final Long id = Long.parseLong(input);
                final WorkflowContext ctxObj = loadContext(id, ctx, connection);
                value = ctxObj.getName();
            }
            params.put("contextwf", value);
        } else {
            params.put("contextwf", null);
        }

        final String templateId = getParam(new String[]{"tid"});
        // A tid that is not a number makes Long.valueOf throw NumberFormatException before any
        // access check.
        if (templateId != null) {
            // An existing template is accessed.
            final Long id = Long.valueOf(templateId);
            checkAccess(id, "welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate", true,
                    false, true, ctx, connection);
            final Workflow template = loadWorkflow(id, ctx, connection);
            // The template's own context, when it has one, overrides the value from the Context
            // parameter.
            if (template.getContextId() != null) {
                final WorkflowContext wfContext = loadContext(template.getContextId(), ctx, connection);
                if (wfContext != null) {
                    params.put("contextwf", wfContext.getName());
                }
            }
        } else {
            // A new template is added.
            final String[] requiredRights = new String[]{
                    "welroren.secsignid.rest.signatureportal.v1.SPTemplate.createWorkflowTemplate",
                    "welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate"
            };
            // Adding a template needs both the create and the update permissions.
            verifyAccess(requiredRights, ctx, connection);
        }

        putFeatureFlags(params, ctx, session, connection);

        super.populateData(ctx, connection);

    }

    @Override
    public StringBuilder renderHtml() {
        return buildPage("signatureportal/signatureportal_template.html");
    }

}
