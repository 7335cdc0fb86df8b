/*
 * Fills the signature editor page for a workflow preset. It derives action flags, permission state
 * and the signer approval type from the preset's action type and the workflow configuration. After
 * the editor base population has run, it adds signer fields, a directory or LDAP server name and
 * the preset id to params.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

public class PresetWorkflowPage extends SignatureEditorPage {

    public PresetWorkflowPage() {
    }

    @Override
    protected void populateData(RequestContext ctx, Connection connection) throws SQLException, ConfigException,
            PortalException {

        // Only request mode 1 is accepted; any other mode fails before any data is loaded.
        if (getRequestMode() != 1) {
            throw invalidIdCount();
        }

        super.populateData(ctx, connection);

        // The preset is loaded by the first id parameter.
        final WorkflowPreset preset = WorkflowPresetBo.load(getParam(0), true, session, ctx, connection);

        final WorkflowConf workflowConf = loadWorkflowConf(params, ctx, connection);

        // The preset's action type drives the flags: 1 sets the simple-action flag, 21 sets the
        // action-21 flag, and AnnotationTypeUtil decides which types are qualified.
        int signatureEditorMode = preset.getActionType().intValue();
        this.hasQualifiedAction = AnnotationTypeUtil.isQualifiedSignature(signatureEditorMode);
        this.hasSimpleAction = 1 == signatureEditorMode;
        this.hasAction21 = 21 == signatureEditorMode;
        params.put("singlesignpage", signatureValidatorOnly);
        params.put("wrklfactiontype", signatureEditorMode);
        String explicit = AnnotationTypeUtil.getPermission(signatureEditorMode);

        // Action types without a dedicated permission are always allowed.
        if (explicit != null) {
            params.put("explicitrightsforaction", session.hasPermission(explicit, ctx, connection));
        } else {
            params.put("explicitrightsforaction", Boolean.TRUE);
        }

        Long stepSigType = null;

        // Only signing actions with signer approval enabled get a specific type, checked in the
        // order mobile phone (2), OTP (3), LDAP (5). Example: with only OTP enabled the type is 3.
        if (AnnotationTypeUtil.isSigning(signatureEditorMode)) {
            if (workflowConf.isSignerApprovalEnabled()) {
                if (workflowConf.isMobilePhoneApproval()) {
                    stepSigType = Long.valueOf(2L);
                } else if (workflowConf.isOtpApproval()) {
                    stepSigType = Long.valueOf(3L);
                } else if (workflowConf.isLdapApproval()) {
                    stepSigType = Long.valueOf(5L);
                }
            }
        }

        // Default approval type when no other one is configured
        if (stepSigType == null) {
            stepSigType = Long.valueOf(1L);
        }

        params.put("sigappovaltype", stepSigType);
        params.put("accesstype", null);

        final WorkflStepSigner dummySigner = loadSigner(ctx, connection);

        putSignerFields(dummySigner, params);

        String extLdapDir = resolveDirectory(getDirectoryName(), connection);

        // With LDAP approval, the session's LDAP server name replaces the resolved directory, but
        // only when the session has both an LDAP directory and a server.
        if (stepSigType.intValue() == 5) {
            if (session.getLdapDir() != null && session.getLdapServer() != null) {
                extLdapDir = session.getLdapServer().getName();
            }
        }

        params.put("extldapdirorservicename", extLdapDir);
        params.put("presetId", preset.getId());

    }
}
