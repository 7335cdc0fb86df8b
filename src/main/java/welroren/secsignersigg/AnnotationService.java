package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import welroren.bo.SigAnnotation;
import welroren.bo.SigImg;
import welroren.workflow.bo.WorkflowContext;

/**
 * <p>Reads the signature annotation settings of an org by type, through the config inheritance
 * (a tenant may see its parent org's settings). A failure to read them is a
 * {@link ServiceStateException}.
 */
@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class AnnotationService
{
	@Inject
	private Connection connection;

	@Inject
	private OrgConfigInheritance inheritance;

	/**
	 * The org's annotation settings of the type; null if it has none.
	 */
	public SigAnnotation getAnnotation(int type, Long orgId)
	{
		SigAnnotation pattern = new SigAnnotation();
		pattern.setType(type);
		try
		{
			return inheritance.getConfigByPattern(orgId, ConfigType.SIGNATURE_ANNOTATION_CONFIG, pattern, connection);
		}
		catch (SQLException | ConfigException | PortalException e)
		{
			// Checked failures become the unchecked ServiceStateException, so callers such as
			// AnnotationSettingsBuilder declare no throws for them.
			throw new ServiceStateException("Cannot read the annotation settings of type " + type + " for org " + orgId + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The annotation settings of the type for the workflow context: those of the context's org,
	 * or of the given org when there is no context or it names no org.
	 */
	public SigAnnotation getAnnotationForContext(int type, WorkflowContext context, Long orgId)
	{
		// A context whose org id is null falls back to the given org instead of passing null on.
		return getAnnotation(type, context != null && context.getOrgId() != null ? context.getOrgId() : orgId);
	}

	/**
	 * The images of the org's annotation settings of the type, named "backgroundimage" and
	 * "signericon"; only the images set are given, none when the org has no such settings.
	 */
	public Map<String, SigImg> getAnnotations(int type, Long orgId)
	{
		// LinkedHashMap keeps the background image ahead of the signer icon when iterating.
		Map<String, SigImg> images = new LinkedHashMap<>();
		SigAnnotation annotation = getAnnotation(type, orgId);
		if (annotation != null)
		{
			putImage(images, "backgroundimage", annotation.getBackgroundImage());
			putImage(images, "signericon", annotation.getSignerIcon());
		}
		return images;
	}

	private static void putImage(Map<String, SigImg> images, String name, byte[] image)
	{
		// Only null is skipped: callers see only the keys that have bytes, and an empty array is
		// still added.
		if (image != null)
		{
			SigImg sigImg = new SigImg();
			sigImg.setName(name);
			sigImg.setImage(image);
			images.put(name, sigImg);
		}
	}

	/**
	 * The size the annotation settings give a signature (points).
	 */
	public static SigPosSize getSize(SigAnnotation annotation)
	{
		// A missing width or height counts as 0. The annotation itself must not be null.
		return new SigPosSize(annotation.getWidth() == null ? 0 : annotation.getWidth(), annotation.getHeight() == null ? 0 : annotation.getHeight());
	}
}
