package welroren.secsignersigg;

import java.util.Locale;

import welroren.common.GeneralOptions;

/**
 * <p>The options of the desktop signer, read from its properties file with its general options:
 * how signatures are made and handed on (session, records, encryption, output file), the
 * default look of a PDF signature annotation, and the time stamp servers (numbered from 0,
 * key timestampserver.&lt;i&gt;.*; the first index without a URL ends the list). Missing keys
 * give the defaults named at each getter.
 */
public class SignOptions extends GeneralOptions
{
	/**
	 * Only "true", in any case, gives true; a missing key or any other value gives false.
	 */
	private boolean flag(String key)
	{
		return Boolean.parseBoolean(get(key));
	}

	private String server(int index, String name)
	{
		// E.g. index 0 and name "url" read key timestampserver.0.url.
		return get("timestampserver." + index + "." + name);
	}

	/** Key sign.keepsession: the card session stays open after signing, default false. */
	public boolean isKeepSession()
	{
		return flag("sign.keepsession");
	}

	/** Key sign.autofinish: the process finishes without a last confirmation, default false. */
	public boolean isAutoFinish()
	{
		return flag("sign.autofinish");
	}

	/** Key ocsp.automatic: OCSP responses are fetched for new signatures, default false. */
	public boolean isOcspAutomatic()
	{
		return flag("ocsp.automatic");
	}

	/** Key sign.collectrecords: the signed records are exported after signing, default false. */
	public boolean isCollectRecords()
	{
		return flag("sign.collectrecords");
	}

	/** Key sign.nodatanosignature: records without a document are skipped, default false. */
	public boolean isNoDataNoSignature()
	{
		return flag("sign.nodatanosignature");
	}

	/** Key pdf.annotation.check.disabled: records are not checked for annotations, default false. */
	public boolean isAnnotationCheckDisabled()
	{
		return flag("pdf.annotation.check.disabled");
	}

	/** Key language: the language of reports and texts, default the system's. */
	public String getLanguage()
	{
		String language = get("language");
		// Only a missing key falls back to the default locale's language; an empty value is
		// returned as it is.
		return null == language ? Locale.getDefault().getLanguage() : language;
	}

	/** Key encryption.aftersignature: signed records may be encrypted, default false. */
	public boolean isEncryptionAfterSignatureEnabled()
	{
		return flag("encryption.aftersignature");
	}

	/** Key encryption.mode: the content cipher of encrypted records, 0 AES-256 (default) or 1 AES-128. */
	public int getEncryptionMode()
	{
		return getInt("encryption.mode", 0);
	}

	/** Key output.file: directory (or file name stem) the signatures are saved under, default the working directory. */
	public String getOutputFile()
	{
		String out = get("output.file");
		// A missing key falls back to the JVM's working directory at the time of the call.
		return null == out ? System.getProperty("user.dir") : out;
	}

	/** Key pdf.annotation.display: a visible annotation is placed, default true. */
	public boolean getPdfDisplayAnnotation()
	{
		// Only "false", in any case, turns this off; a missing, empty or misspelled value keeps it
		// on.
		return !"false".equalsIgnoreCase(get("pdf.annotation.display"));
	}

	/** Key pdf.annotation.position: the annotation's place (page corner code), default 0. */
	public int getPdfSigPosition()
	{
		return getInt("pdf.annotation.position", 0);
	}

	/** Key pdf.annotation.formfield: the signature field the annotation goes into, or null. */
	public String getPdfSigPositionInFormField()
	{
		return get("pdf.annotation.formfield");
	}

	/** Key pdf.annotation.width, default 200 (points). */
	public int getPdfSigWidth()
	{
		return getInt("pdf.annotation.width", 200);
	}

	/** Key pdf.annotation.height, default 60 (points). */
	public int getPdfSigHeight()
	{
		return getInt("pdf.annotation.height", 60);
	}

	/** Key pdf.annotation.padding: the distance to the page's edge, default 20 (points). */
	public int getPdfSigPadding()
	{
		return getInt("pdf.annotation.padding", 20);
	}

	/** Key pdf.annotation.padding.left, default 0 (points). */
	public int getPaddingLeft()
	{
		return getInt("pdf.annotation.padding.left", 0);
	}

	/** Key pdf.annotation.padding.top, default 0 (points). */
	public int getPaddingTop()
	{
		return getInt("pdf.annotation.padding.top", 0);
	}

	/** Key pdf.annotation.padding.right, default 0 (points). */
	public int getPaddingRight()
	{
		return getInt("pdf.annotation.padding.right", 0);
	}

	/** Key pdf.annotation.padding.bottom, default 0 (points). */
	public int getPaddingBottom()
	{
		return getInt("pdf.annotation.padding.bottom", 0);
	}

	/** Key pdf.annotation.location: the signing place shown, or null. */
	public String getPdfSigLocation()
	{
		return get("pdf.annotation.location");
	}

	/** Key pdf.annotation.reason: the signing reason shown, or null. */
	public String getPdfSigReason()
	{
		return get("pdf.annotation.reason");
	}

	/** Key pdf.annotation.transparent: no background fill, default false. */
	public boolean getPdfTransparentBackground()
	{
		return flag("pdf.annotation.transparent");
	}

	/** Key pdf.annotation.showdatetime: date and time of signing are shown, default true. */
	public boolean isPdfSigShowDateTime()
	{
		// Only "false", in any case, hides the date; any other value shows it.
		return !"false".equalsIgnoreCase(get("pdf.annotation.showdatetime"));
	}

	/** Key pdf.annotation.labels: the values are shown with their labels, default true. */
	public boolean getPdfSigAnnotLabels()
	{
		// Only "false", in any case, hides the labels; any other value shows them.
		return !"false".equalsIgnoreCase(get("pdf.annotation.labels"));
	}

	/** Key pdf.annotation.fontsize, default 8 (points). */
	public int getPdfSigFontSize()
	{
		return getInt("pdf.annotation.fontsize", 8);
	}

	/** Key pdf.annotation.contactinfo: the contact information type shown, default 0 (none). */
	public int getPdfSigAnnotContactInfoTypeId()
	{
		return getInt("pdf.annotation.contactinfo", 0);
	}

	/** Key pdf.annotation.signericon: the signer's icon is shown, default false. */
	public boolean getPdfShowSignerIcon()
	{
		return flag("pdf.annotation.signericon");
	}

	/** Key pdf.annotation.signericon.path: file or URL of the signer's icon, or null. */
	public String getPdfSignerIconPath()
	{
		return get("pdf.annotation.signericon.path");
	}

	/** Key pdf.annotation.background.path: file or URL of the background image, or null. */
	public String getPdfSigBackgroundImagePath()
	{
		return get("pdf.annotation.background.path");
	}

	/** Key timestampserver.&lt;i&gt;.url, or null after the last server. */
	public String getTimestampServerUrl(int index)
	{
		return server(index, "url");
	}

	/** Key timestampserver.&lt;i&gt;.label: the name shown for the server, or null. */
	public String getTimestampServerLabel(int index)
	{
		return server(index, "label");
	}

	/** Key timestampserver.&lt;i&gt;.user: the user of HTTP basic authentication, or null. */
	public String getTimestampServerUser(int index)
	{
		return server(index, "user");
	}

	/** Key timestampserver.&lt;i&gt;.password: the password of HTTP basic authentication, or null. */
	public String getTimestampServerPassword(int index)
	{
		return server(index, "password");
	}

	/** Key timestampserver.&lt;i&gt;.certificate: the PKCS #12 file (path;password) of the TLS client key, or null. */
	public String getTimestampServerCertificate(int index)
	{
		return server(index, "certificate");
	}

	/** Key timestampserver.&lt;i&gt;.tls.min: the lowest TLS version, e.g. TLSv1.2, or null for the general one. */
	public String getTimestampServerMinTlsVersion(int index)
	{
		return server(index, "tls.min");
	}

	/** Key timestampserver.&lt;i&gt;.tls.max: the highest TLS version, or null for the general one. */
	public String getTimestampServerMaxTlsVersion(int index)
	{
		return server(index, "tls.max");
	}

	/** Key timestampserver.&lt;i&gt;.policy: the policy OID the client certificate must hold, or null. */
	public String getTimestampServerPolicyOid(int index)
	{
		return server(index, "policy");
	}

	/** Key timestampserver.&lt;i&gt;.tlsauth: the server requires TLS client authentication. */
	public boolean isTimestampServerTlsAuthRequired(int index, boolean defaultValue)
	{
		String value = server(index, "tlsauth");
		// The default applies only to a missing key; a value present but not "true", such as
		// "yes", reads as false.
		return null == value ? defaultValue : Boolean.parseBoolean(value);
	}

	/** Key timestamp.maxrequestsperday: the most time stamp requests a day, default -1 (no limit). */
	public int getTimestampSendRequestsMaxPerDay()
	{
		// -1 stands for no limit, so a limit check must treat negative values apart from zero.
		return getInt("timestamp.maxrequestsperday", -1);
	}

	/** Key tls.minversion.minor: the lowest TLS version as its minor version number (3 = TLS 1.2), default 3. */
	public int getTlsMinVersionMinor()
	{
		return getInt("tls.minversion.minor", 3);
	}

	/** Key tls.maxversion.minor: the highest TLS version as its minor version number (4 = TLS 1.3), default 4. */
	public int getTlsMaxVersionMinor()
	{
		return getInt("tls.maxversion.minor", 4);
	}

	/** Key client.archive: the signer serves the archive client, default false. */
	public boolean isArchiveClient()
	{
		return flag("client.archive");
	}

	/** Key trust.directory: the directory of the trusted certificates (DER files), or null for none. */
	public String getTrustDirectory()
	{
		return get("trust.directory");
	}

	/** Key certificatestore.directory: the directory of the known certificates of signers and CAs (DER files), or null for none. */
	public String getCertificateStoreDirectory()
	{
		return get("certificatestore.directory");
	}

	/** Key timestamp.readtimeout: how long a time stamp server may take to answer, default 30000 (milliseconds). */
	public int getTimestampReadTimeout()
	{
		return getInt("timestamp.readtimeout", 30000);
	}

	/** Key output.ask: the user is asked where each signature is saved, default true; false saves it beside its document. */
	public boolean isOutputAsk()
	{
		// Only "false", in any case, saves beside the document; any other value asks the user.
		return !"false".equalsIgnoreCase(get("output.ask"));
	}

	/** Key ocsp.connecttimeout: how long the connection to an OCSP responder may take, default 10000 (milliseconds). */
	public int getOcspConnectTimeout()
	{
		return getInt("ocsp.connecttimeout", 10000);
	}

	/** Key ocsp.responder.&lt;i&gt;.url: the URL of a known OCSP responder (numbered from 0), or null after the last. */
	public String getOcspResponderUrl(int index)
	{
		// Indexes are read from 0 up; the first index that has no URL ends the list, as with time
		// stamp servers.
		return get("ocsp.responder." + index + ".url");
	}

	/** Key ocsp.responder.&lt;i&gt;.issuer: the distinguished name of the CA whose certificates the responder answers for. */
	public String getOcspResponderIssuer(int index)
	{
		return get("ocsp.responder." + index + ".issuer");
	}

	/** Key http.proxy.host: the HTTP proxy of the signer's requests, or null for direct connections. */
	public String getProxyHost()
	{
		return get("http.proxy.host");
	}

	/** Key http.proxy.port, default 8080. */
	public int getProxyPort()
	{
		return getInt("http.proxy.port", 8080);
	}

	/** Key secpki.url: the SecPKI seal server that seals instead of the sign units, or null for none. */
	public String getSecPkiUrl()
	{
		return get("secpki.url");
	}

	/** Key secpki.clientid: the signer's OAuth client at the seal server. */
	public String getSecPkiClientId()
	{
		return get("secpki.clientid");
	}

	/** Key secpki.sealconfig: the seal configuration the server seals with. */
	public String getSecPkiSealConfig()
	{
		return get("secpki.sealconfig");
	}
}
