package welroren.secsignersigg;

import java.io.File;
import java.util.Properties;
import java.util.TreeMap;

/**
 * <p>The server's settings, read from its settings file (Java properties) at start.
 *
 * <p>Typed getters read the keys the server knows; a key that is not set gives the getter's
 * default.
 */
public class DefaultConfigValues
{
	/** The directory of the server's files (keys, database, temporary files). */
	public static final String DATA_DIRECTORY = "secsignidportal.datadirectory";
	/** The directory of temporary files; "tmp" below the data directory unless set. */
	public static final String TEMP_DIRECTORY = "secsignidportal.tempdirectory";
	/** The log level, a java.util.logging level name. */
	public static final String LOG_LEVEL = "secsignidportal.loglevel";
	/** The JDBC URL of the database; an H2 file "welroren" in the data directory unless set. */
	public static final String DATABASE_URL = "secsignidportal.database.url";
	/** The SMTP sign condition an org gets by default; none unless set. */
	public static final String DEFAULT_SIGN_CONDITION = "secsignidportal.smtp.sign.defaultcondition";
	/** Whether that default condition is mandatory; false unless set. */
	public static final String SIGN_CONDITION_MANDATORY = "secsignidportal.smtp.sign.conditionmandatory";
	/** The URL of the timestamp server for signature timestamps; none unless set. */
	public static final String OVERSIG_TIMESTAMP_SERVER_URL = "oversig.timestampserver.url";
	/** The address of the Stripe API (payments); https://api.stripe.com unless set. */
	public static final String STRIPE_API_URL = "secsignidportal.stripe.api.url";
	/** The portal's public base URL, which relative return addresses (e.g. of a payment) start with. */
	public static final String PORTAL_BASE_URL = "secsignidportal.baseurl";
	/** SMS provider defaults, taken into the database once when it has no SMS provider settings. */
	public static final String SMS_WEBSMS_ACCESS_TOKEN = "secsignidportal.sms.websms.accesstoken";
	public static final String SMS_NEXMO_API_KEY = "secsignidportal.sms.nexmo.apikey";
	public static final String SMS_NEXMO_REQ_SIG_SECRET = "secsignidportal.sms.nexmo.reqsigsecret";
	public static final String SMS_SENDER_NAME_OR_NUMBER = "secsignidportal.sms.sendernameornumber";
	/** The port of the HTTP listener of the REST resources; 8080 unless set, 0 for any free port. */
	public static final String HTTP_PORT = "secsignidportal.http.port";

	/** The host of the SMTP server the server's mails are sent through; localhost unless set. */
	public static final String MAIL_SMTP_HOST = "secsignidportal.mail.smtp.host";
	/** The port of that SMTP server; 25 unless set. */
	public static final String MAIL_SMTP_PORT = "secsignidportal.mail.smtp.port";
	/** The user name for the SMTP server; none (no login) unless set. */
	public static final String MAIL_SMTP_USER = "secsignidportal.mail.smtp.user";
	/** The password for the SMTP server. */
	public static final String MAIL_SMTP_PASSWORD = "secsignidportal.mail.smtp.password";
	/** Whether the SMTP connection is switched to TLS (STARTTLS); false unless set. */
	public static final String MAIL_SMTP_STARTTLS = "secsignidportal.mail.smtp.starttls";
	/** The default sender address of the server's mails; none unless set. */
	public static final String MAIL_SENDER_ADDRESS = "secsignidportal.mail.sender";
	/** The label of the SecPKI partition on the Luna HSM and its crypto officer's password. */
	public static final String LUNA_PARTITION_LABEL = "secsignidportal.hsm.luna.partitionlabel";
	public static final String LUNA_PASSWORD = "secsignidportal.hsm.luna.password";
	/** The Utimaco HSM's address (port@host), and the user and password to log on with. */
	public static final String UTIMACO_HOST = "secsignidportal.hsm.utimaco.host";
	public static final String UTIMACO_USER = "secsignidportal.hsm.utimaco.user";
	public static final String UTIMACO_PASSWORD = "secsignidportal.hsm.utimaco.password";
	/** The URL of the ID server's API (SecPKI API: auth sessions, profiles); none unless set. */
	public static final String ID_SERVER_URL = "secsignidportal.idserver.url";
	/** Whether uploaded documents of the types below are converted to PDF. */
	public static final String DOCUMENT_CONVERSION = "secsignidportal.documentconversion.enabled";
	/** The file types (extensions, comma separated) uploads of which are converted to PDF. */
	public static final String CONVERTIBLE_FILE_TYPES = "secsignidportal.documentconversion.filetypes";
	/** Whether the form fields of a PDF may be locked when its last signature is made. */
	public static final String FORMS_READ_ONLY = "secsignidportal.forms.readonly";
	/** The file suffix of detached (CAdES) signatures. */
	public static final String SIGNATURE_FILE_SUFFIX = "secsignidportal.signaturefile.suffix";
	/** The signature portal pages offer the form editor (forms in documents). */
	public static final String FORM_EDITOR = "secsignidportal.formeditor.enabled";
	/** The signature portal pages offer the extended forms (Form+). */
	public static final String FORM_PLUS = "secsignidportal.formplus.enabled";

	private final Properties properties;

	public DefaultConfigValues(Properties properties)
	{
		// Takes a copy, so later changes to the caller's Properties do not show here. putAll takes
		// only the entries, not the defaults chained to the given Properties.
		this.properties = new Properties();
		this.properties.putAll(properties);
	}

	public String getProperty(String key)
	{
		String value = properties.getProperty(key);
		// Values are trimmed, keys are not.
		return value == null ? null : value.trim();
	}

	public String getProperty(String key, String defaultValue)
	{
		String value = getProperty(key);
		// A key that is set but blank counts as unset, so the default applies.
		return value == null || value.isEmpty() ? defaultValue : value;
	}

	/**
	 * @throws NumberFormatException if the value is set but not a number
	 */
	public int getIntProperty(String key, int defaultValue)
	{
		String value = getProperty(key);
		// "8 080" or "8080x" throws; only a blank or missing value falls back to the default.
		return value == null || value.isEmpty() ? defaultValue : Integer.parseInt(value);
	}

	public boolean getBooleanProperty(String key, boolean defaultValue)
	{
		String value = getProperty(key);
		// Anything other than "true" in any case is false, so "yes" gives false, not the default.
		return value == null || value.isEmpty() ? defaultValue : Boolean.parseBoolean(value);
	}

	/**
	 * The settings sorted by key, with the values of keys naming a password, secret, token or key
	 * masked, for the log.
	 */
	public TreeMap<String, String> describe()
	{
		TreeMap<String, String> sorted = new TreeMap<>();
		for (String key : properties.stringPropertyNames())
		{
			String lower = key.toLowerCase();
			// The match is on the key name. "sms.nexmo.apikey" and "pinauth.key" end with key,
			// "accesstoken" contains token and "keypassword" contains password, so all are masked.
			// "keyfile" matches none of these and shows its path.
			boolean hidden = lower.contains("password") || lower.contains("secret") || lower.contains("token") || lower.endsWith("key");
			// Unmasked values are logged trimmed, as the getters return them.
			sorted.put(key, hidden ? "****" : getProperty(key));
		}
		return sorted;
	}

	/** Portal document service: delete all stored documents when their file key is lost. */
	public static final String PORTAL_DELETE_ALL = "secsignidportal.transferredfiles.deleteall";
	/** Where documents are stored: 2 files in the data directory, 3 S3. */
	public static final String PORTAL_STORAGE_TYPE = "secsignidportal.storagetype";
	/** Where desktop client uploads go while they are sent: 3 S3, else a temporary file. */
	public static final String PORTAL_UPLOAD_STORAGE_MODE = "secsignidportal.uploadstoragemode";
	public static final String PORTAL_FOLDER_CACHE_SIZE = "secsignidportal.cache.folders.size";
	public static final String PORTAL_DOCUMENT_CACHE_SIZE = "secsignidportal.cache.documents.size";
	public static final String PORTAL_DOCUMENT_CACHE_LIFETIME = "secsignidportal.cache.documents.lifetime";
	public static final String PORTAL_FREE_QUOTA_MB = "secsignidportal.quota.free.mb";
	public static final String PORTAL_PREMIUM_QUOTA_MB = "secsignidportal.quota.premium.mb";
	public static final String PORTAL_FREE_MAX_UPLOAD_MB = "secsignidportal.upload.free.maxmb";
	public static final String PORTAL_PREMIUM_MAX_UPLOAD_MB = "secsignidportal.upload.premium.maxmb";
	public static final String PORTAL_FREE_MAX_DOWNLOAD_MB = "secsignidportal.download.free.maxmb";
	public static final String PORTAL_PREMIUM_MAX_DOWNLOAD_MB = "secsignidportal.download.premium.maxmb";
	public static final String PORTAL_CLEANUP_INTERVAL = "secsignidportal.cleanup.interval";
	public static final String PORTAL_CLEANUP_AGE = "secsignidportal.cleanup.age";

	public boolean isDeleteAllEnabled()
	{
		return getBooleanProperty(PORTAL_DELETE_ALL, false);
	}

	public int getStorageType()
	{
		// 2 means files in the data directory, 3 means S3.
		return getIntProperty(PORTAL_STORAGE_TYPE, 2);
	}

	public int getUploadStorageMode()
	{
		// Only 3 means S3; the default 2 means a temporary file.
		return getIntProperty(PORTAL_UPLOAD_STORAGE_MODE, 2);
	}

	public int getFolderCacheSize()
	{
		return getIntProperty(PORTAL_FOLDER_CACHE_SIZE, 1000);
	}

	public int getDocumentCacheSize()
	{
		return getIntProperty(PORTAL_DOCUMENT_CACHE_SIZE, 1000);
	}

	/** In seconds. */
	public int getDocumentCacheLifetime()
	{
		return getIntProperty(PORTAL_DOCUMENT_CACHE_LIFETIME, 300);
	}

	public int getFreeQuotaMb()
	{
		return getIntProperty(PORTAL_FREE_QUOTA_MB, 100);
	}

	public int getPremiumQuotaMb()
	{
		return getIntProperty(PORTAL_PREMIUM_QUOTA_MB, 10000);
	}

	public int getFreeMaxUploadMb()
	{
		return getIntProperty(PORTAL_FREE_MAX_UPLOAD_MB, 20);
	}

	public int getPremiumMaxUploadMb()
	{
		return getIntProperty(PORTAL_PREMIUM_MAX_UPLOAD_MB, 1000);
	}

	public int getFreeMaxDownloadMb()
	{
		return getIntProperty(PORTAL_FREE_MAX_DOWNLOAD_MB, 100);
	}

	public int getPremiumMaxDownloadMb()
	{
		return getIntProperty(PORTAL_PREMIUM_MAX_DOWNLOAD_MB, 10000);
	}

	/** In seconds: how often pending uploads and downloads are cleaned up. */
	public int getCleanupInterval()
	{
		return getIntProperty(PORTAL_CLEANUP_INTERVAL, 600);
	}

	/** In seconds: the age after which a pending upload or download is dropped. */
	public int getCleanupAge()
	{
		return getIntProperty(PORTAL_CLEANUP_AGE, 3600);
	}

	public String getDataDirectory()
	{
		// A relative "data" is resolved against the working directory.
		return getProperty(DATA_DIRECTORY, "data");
	}

	/** The server's id among several serving the same database (e.g. in history entries). */
	public static final String SERVER_ID = "secsignidportal.serverid";

	/**
	 * The setting {@value #SERVER_ID}; the host's name unless set.
	 */
	public String getServerId()
	{
		String id = getProperty(SERVER_ID);
		// Only a missing key falls back to the host name; a blank value gives an empty id.
		if (id != null)
		{
			return id;
		}
		try
		{
			return java.net.InetAddress.getLocalHost().getHostName();
		}
		catch (java.net.UnknownHostException e)
		{
			// If the host name cannot be resolved, the id is "localhost".
			return "localhost";
		}
	}

	/**
	 * The directory the server stores documents in as files (the storage directory of its
	 * container factory), or null where it keeps them in the database.
	 */
	public String getDocumentDirectory()
	{
		// Taken from the container factory, not from these settings; with no factory the result is
		// null.
		ContainerFactory factory = ContextHolder.getContainerFactory();
		return factory == null ? null : factory.getStorageDirectory().getAbsolutePath();
	}

	public String getTempDirectory()
	{
		// If neither key is set, this is "tmp" below "data", e.g. data/tmp.
		return getProperty(TEMP_DIRECTORY, new File(getDataDirectory(), "tmp").getPath());
	}

	public String getWebSmsAccessToken()
	{
		return getProperty(SMS_WEBSMS_ACCESS_TOKEN);
	}

	public String getNexmoApiKey()
	{
		return getProperty(SMS_NEXMO_API_KEY);
	}

	public String getNexmoReqSigSecret()
	{
		return getProperty(SMS_NEXMO_REQ_SIG_SECRET);
	}

	public String getSenderNameOrNmbr()
	{
		return getProperty(SMS_SENDER_NAME_OR_NUMBER);
	}

	public int getHttpPort()
	{
		return getIntProperty(HTTP_PORT, 8080);
	}

	public String getDatabaseUrl()
	{
		// If unset, this is an H2 file named welroren, its path made absolute against the working
		// directory at the time of the call.
		return getProperty(DATABASE_URL, "jdbc:h2:" + new File(getDataDirectory(), "welroren").getAbsolutePath());
	}

	public String getDefaultSignCondition()
	{
		return getProperty(DEFAULT_SIGN_CONDITION);
	}

	public boolean isSignConditionMandatory()
	{
		return getBooleanProperty(SIGN_CONDITION_MANDATORY, false);
	}

	public String getDefaultSenderAddress()
	{
		return getProperty(MAIL_SENDER_ADDRESS);
	}

	public String getOversigTimeStampServerUrl()
	{
		return getProperty(OVERSIG_TIMESTAMP_SERVER_URL);
	}

	/** Whether a request without an org is served for the org its client certificate belongs to (else for the server's first org). */
	public static final String ORG_FROM_CERTIFICATE = "secsignidportal.orgfromcertificate";

	public boolean isOrgFromCertificate()
	{
		return getBooleanProperty(ORG_FROM_CERTIFICATE, false);
	}

	/** The time stamp server's HTTP user and password (basic authentication); none unless set. */
	public static final String OVERSIG_TIMESTAMP_SERVER_HTTP_USER = "oversig.timestampserver.http.username";
	public static final String OVERSIG_TIMESTAMP_SERVER_HTTP_PASSWORD = "oversig.timestampserver.http.password";
	/** The PKCS #12 file of the key the server authenticates with at the time stamp server, and its password. */
	public static final String OVERSIG_TIMESTAMP_SERVER_KEY_FILE = "oversig.timestampserver.keyfile";
	public static final String OVERSIG_TIMESTAMP_SERVER_KEY_PASSWORD = "oversig.timestampserver.keypassword";
	/** Whether time stamp requests are signed with that key (else it authenticates the TLS connection); false unless set. */
	public static final String OVERSIG_TIMESTAMP_SERVER_SIGN_REQUEST = "oversig.timestampserver.signrequest";
	/** The most time stamp requests a day; no limit (-1) unless set. */
	public static final String OVERSIG_TIMESTAMP_MAX_PER_DAY = "oversig.timestampserver.maxrequestsperday";
	/** How far (seconds) a time stamp's time may lie ahead of the server's clock; 60 unless set. */
	public static final String OVERSIG_TIMESTAMP_FUTURE_TOLERANCE = "oversig.timestampserver.futuretimetolerance";
	/** The TLS versions of connections to time stamp servers, as minor numbers (3 = TLS 1.2, 4 = TLS 1.3). */
	public static final String TLS_MIN_VERSION_MINOR = "oversig.timestampserver.tlsminversionminor";
	public static final String TLS_MAX_VERSION_MINOR = "oversig.timestampserver.tlsmaxversionminor";
	/** How long (seconds) an OCSP response fetched online is reused in signature checks; 0 (not) unless set. */
	public static final String OCSP_CACHE_TIME_LIMIT = "secappserver.ocsp.cachetimelimit";
	/** Whether evidence records given with a verified signature are imported into the hash tree archive; false unless set. */
	public static final String IMPORT_EVIDENCE_RECORDS = "secappserver.hasharchive.importevidencerecords";
	/** A former option of the hash tree archive, no longer supported. */
	public static final String BUILD_TREE_AT_VERIFY = "secappserver.hasharchive.buildtreeatverify";
	/** Whether a hash over all signatures of a verification request is put into the hash tree archive; false unless set. */
	public static final String HASH_ALL_SIGNATURES = "secappserver.hasharchive.hashallsignatures";
	/** The server's language (reports, messages) where a request names none; en unless set. */
	public static final String LANGUAGE = "secsignidportal.language";
	/** Signature creation products no longer suitable: "name=yyyy-MM-dd" (the date from which on), comma separated. */
	public static final String UNSUITABLE_PRODUCTS = "secappserver.unsuitableproducts";

	public String getOversigTimeStampServerHttpUsername()
	{
		return getProperty(OVERSIG_TIMESTAMP_SERVER_HTTP_USER);
	}

	public String getOversigTimeStampServerHttpPassword()
	{
		return getProperty(OVERSIG_TIMESTAMP_SERVER_HTTP_PASSWORD);
	}

	public String getOversigTimeStampServerKeyFilename()
	{
		return getProperty(OVERSIG_TIMESTAMP_SERVER_KEY_FILE);
	}

	public String getOversigTimestampServerKeyPassword()
	{
		return getProperty(OVERSIG_TIMESTAMP_SERVER_KEY_PASSWORD);
	}

	public boolean isOversigTimeStampServerSignReq()
	{
		return getBooleanProperty(OVERSIG_TIMESTAMP_SERVER_SIGN_REQUEST, false);
	}

	public int getTimestampSendRequestsMaxPerDay()
	{
		// -1 means no limit.
		return getIntProperty(OVERSIG_TIMESTAMP_MAX_PER_DAY, -1);
	}

	public int getOversigTSPServerFutureTimetolerance()
	{
		return getIntProperty(OVERSIG_TIMESTAMP_FUTURE_TOLERANCE, 60);
	}

	public int getOcspCacheTimeLimit()
	{
		// 0 means an OCSP response fetched online is not reused.
		return getIntProperty(OCSP_CACHE_TIME_LIMIT, 0);
	}

	public boolean isImportEvidenceRecords()
	{
		return getBooleanProperty(IMPORT_EVIDENCE_RECORDS, false);
	}

	/**
	 * Whether the former option {@link #BUILD_TREE_AT_VERIFY} is left unset, as it must be.
	 */
	public boolean isBuildTreeAtVerifyUnset()
	{
		// Only a missing key counts as unset; a blank value counts as set here, unlike in the
		// getters with a default.
		return getProperty(BUILD_TREE_AT_VERIFY) == null;
	}

	public boolean isHashAllSignatures()
	{
		return getBooleanProperty(HASH_ALL_SIGNATURES, false);
	}

	public String getLanguage()
	{
		return getProperty(LANGUAGE, "en");
	}

	public String getUnsuitableProducts()
	{
		return getProperty(UNSUITABLE_PRODUCTS);
	}

	public String getLunaPartitionLabel()
	{
		return getProperty(LUNA_PARTITION_LABEL);
	}

	public String getLunaPassword()
	{
		return getProperty(LUNA_PASSWORD);
	}

	public String getUtimacoHost()
	{
		return getProperty(UTIMACO_HOST);
	}

	public String getUtimacoUser()
	{
		return getProperty(UTIMACO_USER);
	}

	public String getUtimacoPassword()
	{
		return getProperty(UTIMACO_PASSWORD);
	}

	/** The application PIN credentials the portal shows the ID server with each request; none unless set. */
	public static final String ID_SERVER_PIN_AUTH_ID = "secsignidportal.idserver.pinauth.id";
	public static final String ID_SERVER_PIN_AUTH_KEY = "secsignidportal.idserver.pinauth.key";
	public static final String ID_SERVER_PIN_AUTH_SECRET = "secsignidportal.idserver.pinauth.secret";

	public String getPinAuthId()
	{
		return getProperty(ID_SERVER_PIN_AUTH_ID);
	}

	public String getPinAuthKey()
	{
		return getProperty(ID_SERVER_PIN_AUTH_KEY);
	}

	public String getPinAuthSecret()
	{
		return getProperty(ID_SERVER_PIN_AUTH_SECRET);
	}

	/**
	 * Whether uploaded documents are converted to PDF (where the workflow config allows it); off
	 * unless set.
	 */
	public boolean isDocumentConversionEnabled()
	{
		// parseBoolean of null is false, so a missing or blank value means off.
		return Boolean.parseBoolean(getProperty(DOCUMENT_CONVERSION));
	}

	/**
	 * The file types converted to PDF: text and images unless set otherwise.
	 */
	public String[] getConvertibleFileTypes()
	{
		String types = getProperty(CONVERTIBLE_FILE_TYPES);
		// Whitespace around commas is dropped: "txt, pdf" gives ["txt", "pdf"]. A blank value
		// gives one empty type.
		return (types == null ? "txt,png,jpg,jpeg" : types).split("\\s*,\\s*");
	}

	/**
	 * Whether a PDF's form fields may be locked with its last signature; off unless set.
	 */
	public boolean isFormsReadOnlyEnabled()
	{
		return Boolean.parseBoolean(getProperty(FORMS_READ_ONLY));
	}

	/**
	 * The file suffix of the detached signature files (the index of the suffix, 0 for the first of
	 * a comma separated list): ".p7s" unless set.
	 */
	public String getSignatureFileSuffix(int index)
	{
		String suffixes = getProperty(SIGNATURE_FILE_SUFFIX);
		String[] list = (suffixes == null ? ".p7s" : suffixes).split("\\s*,\\s*");
		// The index is clamped to the last suffix: with ".p7s,.pkcs7", index 5 gives ".pkcs7", and
		// the default gives ".p7s" for any index. A negative index throws
		// ArrayIndexOutOfBoundsException.
		return list[Math.min(index, list.length - 1)];
	}

	public boolean isFormEditorEnabled()
	{
		return getBooleanProperty(FORM_EDITOR, false);
	}

	public boolean isFormPlusEnabled()
	{
		return getBooleanProperty(FORM_PLUS, false);
	}
}
