package welroren.secsignersigg;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collections;

/**
 * <p>The server's context: its settings and the resources that every request shares. One is
 * made at start ({@link ServerMain}) and installed; {@link #current()} returns it from any thread.
 */
public class RequestContext
{
	/**
	 * Volatile so that a context installed by the starting thread is seen by every request thread
	 * without locking.
	 */
	private static volatile RequestContext current;

	private static final SecureRandom RANDOM = new SecureRandom();

	private final DefaultConfigValues configuration;

	private final MessageSource messageSource = new MessageSource();

	/** The settings each org holds between requests. */
	private final OrgCache<OrgContext> orgContexts = new OrgCache<>();

	/** The server installs no licence: nothing is licensed. */
	private final LicenceConfig licence;

	/** The client of the ID server, made on first use. */
	private welroren.secpki.api.SecPKIApiIntern secPkiApi;

	/** The service of the auth sessions (the ID server's), made on first use. */
	private AuthService authService;

	private final SessionManager sessionManager = new SessionManager();

	public RequestContext(DefaultConfigValues configuration)
	{
		this.configuration = configuration;
		// The licence is built with an empty set of licensed features.
		this.licence = new LicenceConfig(Collections.emptySet(), configuration.getUnsuitableProducts());
	}

	/**
	 * Makes the context the one that {@link #current()} returns.
	 */
	public static void install(RequestContext context)
	{
		current = context;
	}

	/**
	 * @throws IllegalStateException if the server has not installed its context
	 */
	public static RequestContext current()
	{
		// Read once into a local, so the null check and the return see the same context even if
		// install runs in between.
		RequestContext context = current;
		if (context == null)
		{
			throw new IllegalStateException("The server's request context is not installed. Was the server started?");
		}
		return context;
	}

	/**
	 * The server's source of secure random numbers.
	 */
	public static SecureRandom secureRandom()
	{
		return RANDOM;
	}

	public DefaultConfigValues getConfiguration()
	{
		return configuration;
	}

	/**
	 * The server's settings, as {@link #getConfiguration()}.
	 */
	public DefaultConfigValues getServerConfig()
	{
		return getConfiguration();
	}

	public DefaultConfigValues getConfig()
	{
		return configuration;
	}

	public DefaultConfigValues getDefaults()
	{
		return configuration;
	}

	/**
	 * The server's own org: the top-level org with the lowest id (the first one created), or
	 * null while there is none.
	 *
	 * @throws SQLException if the orgs cannot be read
	 */
	public Long getCurrentOrgId(Connection connection) throws SQLException
	{
		Long first = null;
		// Reads all orgs on every call; nothing here is cached.
		for (welroren.bo.Org org : new OrgHierarchy(this, null).loadAll(connection).values())
		{
			// Top-level means no parent. The lowest id wins, so the result stays the same as later
			// top-level orgs are added.
			if (org.getParentId() == null && (first == null || org.getId() < first))
			{
				first = org.getId();
			}
		}
		return first;
	}

	/**
	 * Whether the org may manage the server's orgs (list and read all of them): only the server's
	 * own org ({@link #getCurrentOrgId}) may.
	 */
	public boolean canManageOrgs(Long orgId, Connection connection) throws SQLException
	{
		// A null org id may never manage orgs.
		return orgId != null && orgId.equals(getCurrentOrgId(connection));
	}

	/**
	 * Makes a new org known to the running server: its settings, with its configuration read.
	 */
	public void addOrg(welroren.bo.Org org, Connection connection) throws SQLException
	{
		getOrgContext(org.getId()).initConfig(connection);
	}

	/**
	 * The name of the org, or null for an unknown org.
	 */
	public String getOrgName(Long orgId, Connection connection) throws SQLException
	{
		welroren.bo.Org org = orgId == null ? null : DaoFactory.getDao(OrgHierarchy.class).findById(orgId, connection);
		return org == null ? null : org.getName();
	}

	/**
	 * The settings the server holds for the org; made empty on first use.
	 */
	public OrgContext getOrgContext(Long orgId)
	{
		// Locked on the cache so that two first requests for one org cannot each make an
		// OrgContext and keep different settings.
		synchronized (orgContexts)
		{
			return orgContexts.getOrCompute(orgId, id -> new OrgContext(id));
		}
	}

	/**
	 * Tells that an org's SMTP sign settings were stored and taken into its org context.
	 */
	public void notifySmtpSignChanged()
	{
		Log.info("The SMTP sign settings changed.");
	}

	/**
	 * Tells that an org's SMTP signature check settings were stored and taken into its org context.
	 */
	public void notifySmtpCheckChanged()
	{
		Log.info("The SMTP signature check settings changed.");
	}

	/**
	 * Tells that an org's SMTP mail admin settings were stored and taken into its org context.
	 */
	public void notifyMailAdminChanged()
	{
		Log.info("The SMTP mail admin settings changed.");
	}

	/**
	 * The client of the ID server at the URL of the settings ({@value DefaultConfigValues#ID_SERVER_URL}),
	 * or null when the settings name none.
	 */
	public welroren.secpki.api.SecPKIApiIntern getSecPkiApi()
	{
		// The URL is read on every call, but the client is made only once, from the trimmed URL. A
		// null or blank URL makes none and returns null, and the next call tries again.
		String url = configuration.getProperty(DefaultConfigValues.ID_SERVER_URL);
		synchronized (this)
		{
			if (secPkiApi == null && url != null && !url.isBlank())
			{
				secPkiApi = new welroren.secpki.api.SecPKIApiIntern(url.trim());
			}
			return secPkiApi;
		}
	}

	/**
	 * The service of the auth sessions of SecSign IDs: the ID server's, through its client
	 * ({@link #getSecPkiApi()}).
	 *
	 * @throws ConfigException if the settings name no ID server
	 */
	public synchronized AuthService getAuthService() throws ConfigException
	{
		// Synchronized, so that all callers share one service.
		if (authService == null)
		{
			authService = new RemoteAuthService(this);
		}
		return authService;
	}

	/**
	 * The server's sessions.
	 */
	public SessionManager getSessionManager()
	{
		return sessionManager;
	}

	/**
	 * The features the installed licence grants.
	 */
	public LicenceConfig getLicence()
	{
		return licence;
	}

	/**
	 * The id of the server's configuration (the settings rows it uses): its own org's id, as
	 * {@link #getCurrentOrgId}.
	 *
	 * @throws ConfigException if the orgs cannot be read
	 */
	public Long getConfigurationId(Connection connection) throws ConfigException
	{
		try
		{
			return getCurrentOrgId(connection);
		}
		catch (SQLException e)
		{
			throw new ConfigException("Cannot read the server's configuration id: " + e.getMessage(), e);
		}
	}

	/**
	 * The service telling the lock states of SecSign IDs.
	 */
	public welroren.secsignerext.SecSignIdLockService getSecSignIdService()
	{
		return new welroren.secsignerext.SecSignIdLockService(this);
	}

	/**
	 * The texts for the users of the organization (the same for every organization).
	 */
	public MessageSource getMessageSource(Long orgId)
	{
		return messageSource;
	}

	/**
	 * The theme of the org's mails.
	 */
	public ThemeConfig getTheme(Long orgId)
	{
		return new ThemeConfig(this, orgId);
	}

	/**
	 * The org's stored settings (OrgConfig); an empty one for the org if none is stored.
	 *
	 * @throws IllegalStateException if the database cannot be read
	 */
	public welroren.bo.OrgConfig getOrgConfig(Long orgId, Connection connection)
	{
		welroren.bo.OrgConfig pattern = new welroren.bo.OrgConfig();
		pattern.setOrgId(orgId);
		try
		{
			// The anonymous subclass only supplies the entity to fill. The pattern selects rows by
			// the org id set on it.
			java.util.List<welroren.bo.OrgConfig> found = new BaseDao<welroren.bo.OrgConfig>(this, null)
			{
				@Override
				protected welroren.bo.OrgConfig newEntity()
				{
					return new welroren.bo.OrgConfig();
				}
			}.find(pattern, connection);
			// With several rows, the first found is used. With none, the unstored pattern comes
			// back carrying only the org id.
			return found.isEmpty() ? pattern : found.get(0);
		}
		catch (SQLException e)
		{
			throw new IllegalStateException("Cannot read the settings of org " + orgId + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The mail texts in the language of the id (see {@link LanguageMapper}); English for an
	 * unknown or missing id.
	 */
	public welroren.secsignerext.EmailAssetStore forLanguage(Long languageId)
	{
		return new welroren.secsignerext.EmailAssetStore(languageId == null ? null : LanguageMapper.toTag(languageId.intValue()));
	}

	/**
	 * Opens a connection to the server's database (the settings' JDBC URL). It does not commit
	 * each statement: its user commits or rolls back, and closes it.
	 */
	public ConnectionWrapper openConnection() throws SQLException
	{
		Connection connection = DriverManager.getConnection(configuration.getDatabaseUrl());
		// Auto-commit is off, so nothing is stored until the caller commits.
		connection.setAutoCommit(false);
		return ConnectionWrapper.wrap(connection);
	}

	public void commit(Connection connection) throws SQLException
	{
		connection.commit();
	}

	/**
	 * Rolls back the work that failed with the cause; a failing rollback is logged.
	 */
	public void rollback(Connection connection, Exception cause)
	{
		// The cause must not be null: its message is read before anything else. A null connection,
		// when opening it failed, is only logged.
		Log.error(cause, "Rolling back after: " + cause.getMessage());
		try
		{
			if (connection != null)
			{
				connection.rollback();
			}
		}
		catch (SQLException e)
		{
			Log.error(e, "Cannot roll back");
		}
	}

	/**
	 * Rolls back the work that failed with the cause, logging the message first.
	 */
	public void rollback(Connection connection, String message, Exception cause)
	{
		Log.error(message);
		rollback(connection, cause);
	}

	/** The server's validator of certificates against the trusted CAs' certificates, built on first use. */
	private volatile CertificateListValidator certificateValidator;

	/**
	 * Rebuilds the server's certificate validator from the certificates of all trusted CAs, after
	 * they changed.
	 */
	public void reinitCertificateValidator(Connection connection) throws SQLException
	{
		TrustedCAIssuers issuers = DaoFactory.getDao(TrustedCACertsDao.class).loadIssuers(connection, false, null);
		// The trusted CAs changed, so the chain validator is dropped. The next getChainValidator
		// then rebuilds it from the new certificates.
		certificateValidator = new CertificateListValidator(issuers == null ? Collections.emptyList() : issuers.getCertificates());
		chainValidator = null;
	}

	/**
	 * The server's certificate validator against the trusted CAs' certificates, built on first use.
	 */
	public CertificateValidator getCertificateValidator(Connection connection) throws SQLException
	{
		// No lock: two first callers may each build a validator from the same rows, and the last
		// assignment stays.
		if (certificateValidator == null)
		{
			reinitCertificateValidator(connection);
		}
		return certificateValidator;
	}

	/** The server's validator of signers' certificates against the trusted CAs (signatures), built on first use. */
	private volatile ChainValidator chainValidator;

	/**
	 * The server's validator of the certificates of signatures against the trusted CAs' certificates,
	 * built on first use and anew after the trusted CAs changed ({@link #reinitCertificateValidator}).
	 */
	public ChainValidator getChainValidator(Connection connection) throws ConfigException
	{
		if (chainValidator == null)
		{
			try
			{
				TrustedCAIssuers issuers = DaoFactory.getDao(TrustedCACertsDao.class).loadIssuers(connection, false, null);
				java.util.Map<String, X509Cert> certificates = new java.util.LinkedHashMap<>();
				// Certificates are kept in load order, since the map is a LinkedHashMap.
				for (byte[] certificate : null == issuers ? Collections.<byte[]>emptyList() : issuers.getCertificates())
				{
					X509Cert cert = new X509Cert(certificate);
					// The running count keeps CAs with equal subject names apart: two "CN=A"
					// become "CN=A#0" and "CN=A#1". Without it, the second would replace the
					// first.
					certificates.put(cert.getSubject().getDistinguishedName() + "#" + certificates.size(), cert);
				}
				chainValidator = new ChainValidator(new TrustAnchors(certificates, null, null));
			}
			catch (SQLException | java.security.cert.CertificateException e)
			{
				// On failure chainValidator stays null, so the next call tries again.
				throw new ConfigException(302, "The certificates of the trusted CAs cannot be read: " + e.getMessage(), e);
			}
		}
		return chainValidator;
	}

	/** The factory of the server's sign units, made on first use. */
	private SignUnitFactory signUnitFactory;

	public synchronized SignUnitFactory getSignUnitFactory()
	{
		if (signUnitFactory == null)
		{
			signUnitFactory = new SignUnitFactory(this);
		}
		return signUnitFactory;
	}

	/**
	 * A source of random bytes over the server's secure random number generator (see
	 * {@link #secureRandom()}), e.g. for the nonces of time stamp requests.
	 *
	 * @throws ConfigException if the generator fails
	 */
	public static RandomSource randomSource() throws ConfigException
	{
		return new RandomSource(RANDOM);
	}

	/** The lowest TLS version of the server's connections to time stamp servers, as its minor number (3 = TLS 1.2). */
	public int getTlsMinVersionMinor()
	{
		return configuration.getIntProperty(DefaultConfigValues.TLS_MIN_VERSION_MINOR, 3);
	}

	/** The highest TLS version of those connections (4 = TLS 1.3). */
	public int getTlsMaxVersionMinor()
	{
		return configuration.getIntProperty(DefaultConfigValues.TLS_MAX_VERSION_MINOR, 4);
	}

	/**
	 * Closes the connection if there is one; a failing close is logged.
	 */
	public void close(Connection connection)
	{
		try
		{
			if (connection != null)
			{
				connection.close();
			}
		}
		catch (SQLException e)
		{
			Log.error(e, "Cannot close the connection");
		}
	}

	/**
	 * Whether the org is the server's own org (see {@link #getCurrentOrgId(Connection)}).
	 *
	 * @throws SQLException if the orgs cannot be read
	 */
	public boolean isFirstOrg(Long orgId, Connection connection) throws SQLException
	{
		// A null org id is never the server's own org.
		return orgId != null && orgId.equals(getCurrentOrgId(connection));
	}
}
