package welroren.secsignersigg;

/**
 * <p>The REST method permissions ("welroren.secsignid.rest.&lt;v&gt;.&lt;Resource&gt;.&lt;method&gt;")
 * that dashboard sections are shown for as a group: a group's section stays when the session
 * holds all of them.
 */
public final class PortalConstants
{
	/** The signature settings: annotations, certificate and remote signature configurations. */
	public static final String[] SIGNATURE_CONFIG_PERMISSIONS = {
		"welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationList",
		"welroren.secsignid.rest.v1.CertificateConfig.getCertificateConfiguration",
		"welroren.secsignid.rest.v1.RemoteSignatureConfiguration.getRemoteSignatureConfiguration" };

	/** The workflow dashboard of the signature portal: starting workflows and listing the unstarted. */
	public static final String[] WORKFLOW_DASHBOARD_PERMISSIONS = {
		"welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflow",
		"welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getUnstartedWorkflowList" };

	/** The server settings: user and profile configurations. */
	public static final String[] SERVER_CONFIG_PERMISSIONS = {
		"welroren.secsignid.rest.v1.UserConfiguration.getUserConfiguration",
		"welroren.secsignid.rest.v1.UserProfileConfiguration.getProfileConfiguration" };

	/** Reading the sign and the seal configurations. */
	public static final String[] SIGN_OR_SEAL_CONFIG_PERMISSIONS = {
		"welroren.secsignid.rest.v1.SignConfig.getSignConfigList",
		"welroren.secsignid.rest.v1.SealConfig.getSealConfigList" };

	/** Making workflow templates: the template dashboard is shown for it even without templates. */
	public static final String TEMPLATE_PERMISSION = "welroren.secsignid.rest.signatureportal.v1.SPTemplate.createWorkflowTemplate";

	/** Reading the details of the SecSign IDs a registration authority administers. */
	public static final String SECSIGNID_DETAILS_PERMISSION = "welroren.secsignid.rest.v1.SecSignId.getUserDetailsForRegistAuthAdmin";

	/**
	 * Not instantiable; the class only holds permission names. They must equal the session's
	 * permission strings exactly, because a section stays only when the session holds every name
	 * of its group.
	 */
	private PortalConstants()
	{
	}
}
