package welroren.secsignersigg;

import java.util.Arrays;
import java.util.List;

/**
 * <p>Hands out the server's services, built and wired by the {@link DependencyResolver}.
 *
 * <p>Two registries serve the resolver: the application registry, shared by all threads, and the
 * request registry of the current thread, which holds the request's own objects (its database
 * connection, its session) and the request-scoped services built for it. A thread that serves a
 * request calls {@link #initThread()} first, then registers the request's objects.
 */
public final class ServiceLocator
{
	/** The packages whose @Service classes the resolver finds. */
	private static final List<String> SERVICE_PACKAGES = Arrays.asList("welroren");

	/**
	 * The only instance; the constructor is private, so every caller, including the static
	 * getService, shares one application registry and one set of per-thread request registries.
	 */
	private static final ServiceLocator INSTANCE = new ServiceLocator();

	/**
	 * Shared by all threads; no method of this class registers into it.
	 */
	private final ServiceRegistry applicationRegistry = new ServiceRegistry();

	/**
	 * Static and built once, so getLayoutAnalyzer hands every thread and request the same
	 * analyzer.
	 */
	private static final LayoutAnalyzer LAYOUT_ANALYZER = new LayoutAnalyzer();

	/**
	 * Static as well, so every request sees one signature field cache.
	 */
	private static final SignatureFieldCache SIGNATURE_FIELDS = new SignatureFieldCache();

	/**
	 * Each thread sees only its own registry, which stays null until initThread runs there. A
	 * pooled thread keeps its last request's registry until the next initThread replaces it.
	 */
	private final ThreadLocal<ServiceRegistry> requestRegistry = new ThreadLocal<>();

	/**
	 * Created with the locator, so all requests share this one collection manager;
	 * getCollectionManager never builds another.
	 */
	private final CollectionManager collectionManager = new CollectionManager();

	/**
	 * Shared by all requests in the same way; getNotificationQueue always returns this queue.
	 */
	private final NotificationQueue notificationQueue = new NotificationQueue();

	private ServiceLocator()
	{
	}

	public static ServiceLocator getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Gives the current thread a new, empty request registry (the request-scoped dependency
	 * registry); services and objects of an earlier request on this thread are dropped.
	 */
	public void initThread()
	{
		// The old registry is replaced, not emptied, so nothing registered for the previous
		// request on this thread can be found afterwards.
		requestRegistry.set(new ServiceRegistry());
	}

	/**
	 * Registers an object of the current request, e.g. its java.sql.Connection.
	 *
	 * @throws IllegalStateException if {@link #initThread()} was not called on this thread
	 */
	public <T> void register(Class<T> c, T o)
	{
		ServiceRegistry registry = requestRegistry.get();
		// Registering without a registry fails at once, while findRegistered answers null in the
		// same situation.
		if (registry == null)
		{
			throw new IllegalStateException("No request registry on this thread. Was initThread called?");
		}
		registry.register(c, o);
	}

	/**
	 * The object of the type registered for the current request (e.g. its session), or null if
	 * none is; nothing is built.
	 */
	public <T> T findRegistered(Class<T> c)
	{
		ServiceRegistry registry = requestRegistry.get();
		// Null both when the thread has no registry and when nothing of the type was registered; a
		// caller cannot tell the two cases apart.
		return registry == null ? null : registry.get(c);
	}

	/**
	 * Returns a resolver over the application registry and this thread's request registry.
	 *
	 * @throws PortalException if the thread has no request registry
	 */
	public DependencyResolver getResolver() throws PortalException
	{
		// A new resolver is built on every call and reads the request registry at that moment, so
		// it always works with the calling thread's registry. The application registry comes first
		// in its list.
		return new DependencyResolver(SERVICE_PACKAGES, Arrays.asList(applicationRegistry, requestRegistry.get()), false);
	}

	/**
	 * The workflow service of the current request.
	 */
	public WorkflowService getWorkflowService() throws PortalException
	{
		// Wraps the ConfigException of getService in a PortalException with the same message and
		// the original as cause. The other getters that declare PortalException do the same.
		try
		{
			return getService(WorkflowService.class);
		}
		catch (ConfigException e)
		{
			throw new PortalException(e.getMessage(), e);
		}
	}

	/**
	 * The signature annotation settings service of the current request.
	 */
	public SigAnnotationService getSigAnnotationService() throws ConfigException
	{
		return getService(SigAnnotationService.class);
	}

	/**
	 * The seal service of the current request.
	 */
	public SealService getSealService() throws ConfigException
	{
		return getService(SealService.class);
	}

	/**
	 * The org settings service of the current request.
	 */
	public OrgSettingsService getOrgSettingsService() throws ConfigException
	{
		return getService(OrgSettingsService.class);
	}

	/**
	 * The visibility service of the current request.
	 */
	public VisibilityService getVisibilityService() throws ConfigException
	{
		return getService(VisibilityService.class);
	}

	/**
	 * The workflow config service of the current request.
	 */
	public WorkflowConfigService getWorkflowConfigService() throws PortalException
	{
		try
		{
			return getService(WorkflowConfigService.class);
		}
		catch (ConfigException e)
		{
			throw new PortalException(e.getMessage(), e);
		}
	}

	/**
	 * The contact directory group service of the current request.
	 */
	public ContactDirectoryGroupService getContactDirGroupService() throws PortalException
	{
		try
		{
			return getService(ContactDirectoryGroupService.class);
		}
		catch (ConfigException e)
		{
			throw new PortalException(e.getMessage(), e);
		}
	}

	/**
	 * The SMS provider settings service of the current request.
	 */
	public SmsProviderConfigManager getSmsService() throws PortalException
	{
		try
		{
			return getService(SmsProviderConfigManager.class);
		}
		catch (ConfigException e)
		{
			throw new PortalException(e.getMessage(), e);
		}
	}

	/**
	 * The style sheets of the email themes, of the current request.
	 */
	public EmailThemeCssGenerator getEmailStyles() throws PortalException
	{
		try
		{
			return getService(EmailThemeCssGenerator.class);
		}
		catch (ConfigException e)
		{
			throw new PortalException(e.getMessage(), e);
		}
	}

	/**
	 * The Stripe settings service of the current request.
	 */
	public StripeService getStripeService() throws ConfigException
	{
		return getService(StripeService.class);
	}

	/**
	 * The tenant configuration service (config inheritance of tenants) of the current request.
	 */
	public TenantConfigManager getOrgInheritanceService() throws ConfigException
	{
		return getService(TenantConfigManager.class);
	}

	/**
	 * The SecSign ID lookup service of the current request.
	 */
	public SecSignIdService2 getSecSignIdService() throws ConfigException
	{
		return getService(SecSignIdService2.class);
	}

	/**
	 * The user contingent service of the current request.
	 */
	public ContingentService getContingentService() throws ConfigException
	{
		return getService(ContingentService.class);
	}

	/**
	 * The sign-up configuration service of the current request.
	 */
	public SignUpConfigManager getSignUpConfigManager() throws ConfigException
	{
		return getService(SignUpConfigManager.class);
	}

	/**
	 * The server's cached data of the orgs' tenants.
	 */
	public TenantCache getTenantCache()
	{
		// Each call builds a new TenantCache; the locator holds no instance of it.
		return new TenantCache();
	}

	/**
	 * The contact directory feature of the orgs, for the current request.
	 */
	public ContactDirectoryFeature getContactDirectoryFeatures() throws ConfigException
	{
		return getService(ContactDirectoryFeature.class);
	}

	/**
	 * The contact directory service of the current request.
	 */
	public ContactDirectoryService getContactDirectoryService() throws ConfigException
	{
		return getService(ContactDirectoryService.class);
	}

	/**
	 * The contact directory repository of the current request.
	 */
	public ContactDirectoryRepository getContactDirectoriesRepository() throws ConfigException
	{
		return getService(ContactDirectoryRepository.class);
	}

	/**
	 * The user configuration service of the current request.
	 */
	public UserConfigService2 getUserConfigService() throws ConfigException
	{
		return getService(UserConfigService2.class);
	}

	/**
	 * The server's analysis of page layouts (signature blocks).
	 */
	public LayoutAnalyzer getLayoutAnalyzer()
	{
		return LAYOUT_ANALYZER;
	}

	/**
	 * The server's cache of the virtual signature fields found in documents.
	 */
	public SignatureFieldCache getSignatureFieldCache()
	{
		return SIGNATURE_FIELDS;
	}

	/**
	 * The remote signature provider service of the current request.
	 */
	public ProviderService getRemoteSigProviderService() throws ConfigException
	{
		return getService(ProviderService.class);
	}

	/**
	 * The portfolio service of the current request.
	 */
	public WorkflowPortfolioDao getPortfolioService() throws ConfigException
	{
		return getService(WorkflowPortfolioDao.class);
	}

	/**
	 * The portfolio history service of the current request.
	 */
	public WorkflowHistoryService getHistoryService() throws ConfigException
	{
		return getService(WorkflowHistoryService.class);
	}

	/**
	 * The server's collections of portfolios.
	 */
	public CollectionManager getCollectionManager()
	{
		return collectionManager;
	}

	/**
	 * The service recording the portfolios users read, of the current request.
	 */
	public PortfolioReadService getPortfolioReadService() throws ConfigException
	{
		return getService(PortfolioReadService.class);
	}

	/**
	 * The audit trail of the current request's user.
	 */
	public AuditService getAuditService() throws ConfigException
	{
		return getService(AuditService.class);
	}

	/**
	 * The workflow preset service of the current request.
	 */
	public PresetService getPresetService() throws ConfigException
	{
		return getService(PresetService.class);
	}

	/**
	 * The portfolio step service of the current request.
	 */
	public PortfolioStepService getStepService() throws ConfigException
	{
		return getService(PortfolioStepService.class);
	}

	/**
	 * The resubmission service of the current request.
	 */
	public ResubmitService getResubmitService() throws ConfigException
	{
		return getService(ResubmitService.class);
	}

	/**
	 * The policies of handing out signed documents.
	 */
	public DownloadPolicies downloadPolicies()
	{
		// A new DownloadPolicies on every call; getDownloadEncryptionPolicy returns the same kind
		// of fresh object.
		return new DownloadPolicies();
	}

	/**
	 * The check whether a user may still sign in a portfolio.
	 */
	public SignerAccess signerAccess()
	{
		return new SignerAccess();
	}

	/**
	 * Returns the service of the given type, built and wired for the current request.
	 *
	 * @throws ConfigException if the service cannot be resolved
	 */
	public static <T> T getService(Class<T> c) throws ConfigException
	{
		try
		{
			// Static, so it needs no getInstance call; it always resolves through INSTANCE and the
			// calling thread's request registry.
			return INSTANCE.getResolver().getService(c);
		}
		catch (PortalException | DependencyException e)
		{
			// Both resolver failures become one ConfigException whose message names the simple
			// type, e.g. "Cannot get the service SealService: " followed by the cause's message.
			throw new ConfigException("Cannot get the service " + c.getSimpleName() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The workflow template documents of the current request.
	 */
	public TemplateDocumentService getTemplateDocumentService() throws ConfigException
	{
		return getService(TemplateDocumentService.class);
	}

	/**
	 * The forms of PDF documents of the current request.
	 */
	public FormPdfRenderer getFormPdfRenderer()
	{
		// Built anew on each call, like the other getters here that use new instead of getService;
		// such objects are not wired by the resolver.
		return new FormPdfRenderer();
	}

	/**
	 * Which workflow actions the users and groups of an org may perform.
	 */
	public ActionPermissions getActionPermissions() throws ConfigException
	{
		return getService(ActionPermissions.class);
	}

	/**
	 * The cached current steps of portfolios.
	 */
	public StepCache getStepCache()
	{
		return new StepCache();
	}

	/**
	 * The portfolio metadata service of the current request.
	 */
	public PortfolioMetaDataApi getMetadataService() throws ConfigException
	{
		return getService(PortfolioMetaDataApi.class);
	}

	/**
	 * The managers and observers of portfolios, of the current request.
	 */
	public PortfolioHandlerService getPortfolioHandlerService() throws ConfigException
	{
		return getService(PortfolioHandlerService.class);
	}

	/**
	 * The signer notifications held back until their portfolio runs.
	 */
	public NotificationQueue getNotificationQueue()
	{
		return notificationQueue;
	}

	/**
	 * The policy whether portfolio downloads are encrypted.
	 */
	public DownloadPolicies getDownloadEncryptionPolicy()
	{
		return downloadPolicies();
	}

	/**
	 * The filler of the workflow documents' form fields of the current request.
	 */
	public DocumentTemplateFiller getTemplateFiller() throws ConfigException
	{
		return getService(DocumentTemplateFiller.class);
	}

	/**
	 * The mapper of a placeholder's signer to signer parameters.
	 */
	public PlaceholderMapper getPlaceholderMapper()
	{
		return new PlaceholderMapper();
	}

	/**
	 * The loader of the session user's step signers of the current request.
	 */
	public SignerService getSignerService() throws ConfigException
	{
		return getService(SignerService.class);
	}

	/**
	 * The user group service of the current request.
	 */
	public UserGroupService getUserGroupService() throws ConfigException
	{
		return getService(UserGroupService.class);
	}

	/**
	 * The users' profiles (and names) of the current request.
	 */
	public IdProfileService getUserService() throws ConfigException
	{
		return getService(IdProfileService.class);
	}

	/**
	 * The workflow configurations of the current request.
	 */
	public WorkflowConfigService getWorkflowCfgService() throws ConfigException
	{
		// Returns the same service type as getWorkflowConfigService, but lets the ConfigException
		// through instead of wrapping it in a PortalException.
		return getService(WorkflowConfigService.class);
	}

	/**
	 * The permalink settings of workflow templates of the current request.
	 */
	public PermalinkConfService getPermalinkConfService() throws ConfigException
	{
		return getService(PermalinkConfService.class);
	}

	/**
	 * The action types of workflow actions of the current request.
	 */
	public ActionResolver getActionResolver() throws ConfigException
	{
		return getService(ActionResolver.class);
	}

	/**
	 * The digests of stored documents.
	 */
	public DigestService getDigestService()
	{
		return new DigestService();
	}
}
