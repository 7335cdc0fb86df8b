/*
 * Implements the authentication service by forwarding session requests, status queries,
 * cancellations and ID checks to a remote server through the SecPKI API taken from the request
 * context. Each of these calls builds a request object, sends it, and turns a SecPKIApiException
 * into an AuthException whose code comes from mapErrorStatus. The socket, refresh, key,
 * signing-unit, document-info and token methods do nothing here and return null where they return
 * a value.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import welroren.secpki.api.SecPKIApiException;
import welroren.secpki.api.SecPKIApiIntern;
import welroren.secpki.bo.SoftSignUnit;

public class RemoteAuthService implements AuthService
{
	private RequestContext context;
	private SecPKIApiIntern api;

	/**
	 * Create an AuthService that requests mobile authentication from a remote SecSign ID Server through the
	 * SecPKI API of the given context.
	 * 
	 * @throws ConfigException
	 *             if there is no SecPKI API to contact the SecSign ID Server.
	 */
	public RemoteAuthService(RequestContext context) throws ConfigException
	{
		this.context = context;
		Log.info("Will use SecPKI API to contact the remote SecSign ID Server.");
		api = context.getSecPkiApi();
		// Construction fails here, so every later call can use api without a null check.
		if(null == api)
			throw new ConfigException(
					"Cannot start the remote mobile authentication service since no SecPKI API to contact the SecSign ID Server is available.");
	}

	@Override
	public void shutdown()
	{
	}

	@Override
	public ConnectionHandler handleSocket(Socket socket)
	{
		// No sockets are served locally; callers get null for every connection.
		return null;
	}

	@Override
	public AuthSessionHandle requestAuthSession(String secSignId, Long orgId, String appProtId,
			InetAddress clientAddr, String messageTitle, String messageText, InetAddress ownTimeoutIp,
			String messageCaption, String sessionField, boolean requirePassConfirm, boolean requestPerEmail,
			boolean mandatoryStatusCheck, ClientInfo clientInfo, int levelOfAssurance,
			List<String> individualNames, List<SessionAction> callbacks, Connection conn) throws AuthException
	{
		// Only the message fields, language, client host, service URL and confirmation flag go to
		// the server; several other arguments are used only in the local session object built
		// below.
		Log.info("Requesting an authentication session for SecSign ID '" + secSignId + "'.");
		AuthSessionRequest req = new AuthSessionRequest();
		req.setSecSignId(secSignId);
		req.setMessageTitle(messageTitle);
		req.setMessageText(messageText);
		req.setMessageCaption(messageCaption);
		// The sessionField argument is sent as the language and appProtId as the service URL.
		req.setLanguage(sessionField);
		// clientAddr must not be null, since its host address is read here.
		req.setClientHost(clientAddr.getHostAddress());
		req.setServiceUrl(appProtId);
		req.setRequireConfirmation(requirePassConfirm);
		long sessID;
		int timeout;
		byte[] sessionKey;
		try
		{
			AuthSessionResponse resp = api.requestAuthSession(req);
			sessID = resp.getSessionId();
			timeout = resp.getTimeoutSeconds();
			sessionKey = resp.getSessionKey();
			Log.debug("Received the authentication session with ID \"" + sessID
					+ "\" for SecSign ID user ID \"" + secSignId + "\" with a timeout of " + timeout + "sec.");
		}
		catch(SecPKIApiException e)
		{
			String error = e.getMessage();
			throw new AuthException("Error when requesting an authentication session for SecSign ID user ID \""
					+ secSignId + "\": " + e.getStatus() + ": " + error, mapErrorStatus(e.getStatus()), e);
		}
		// The session combines the server's ID, timeout and session key with the caller's values;
		// levelOfAssurance is stored through setAttempts and individualNames through setLabels.
		AuthSession authSess = new AuthSession(orgId, sessID, -1, messageTitle, messageText, ownTimeoutIp,
				messageCaption, secSignId, false, mandatoryStatusCheck, appProtId, clientAddr, sessionKey,
				requirePassConfirm, timeout);
		// A null clientInfo leaves the session's client info unset.
		if(clientInfo != null)
			authSess.setClientInfo(clientInfo);
		authSess.setAttempts(levelOfAssurance);
		authSess.setLabels(individualNames);
		return new AuthSessionHandle(authSess, false, null, null);
	}

	@Override
	public AuthSessionState getAuthSessionState(long sessionId, Long orgId) throws AuthException
	{
		// Only the session ID is sent; orgId plays no part in the query.
		AuthSessionStateRequest req = new AuthSessionStateRequest();
		req.setSessionId(sessionId);
		try
		{
			return api.getAuthSessionState(req);
		}
		catch(SecPKIApiException e)
		{
			String error = e.getMessage();
			throw new AuthException("Error when getting status of the authentication session with ID \""
					+ sessionId + "\": " + e.getStatus() + ": " + error, mapErrorStatus(e.getStatus()), e);
		}
	}

	@Override
	public boolean cancelAuthSession(long sessionId, InetAddress clientAddr, String appProtId, Long orgId,
			Connection conn) throws AuthException
	{
		// clientAddr, appProtId, orgId and conn are not sent; only the session ID names the
		// session to cancel.
		CancelAuthRequest req = new CancelAuthRequest();
		req.setSessionId(sessionId);
		try
		{
			// Any result of the call is ignored: the method returns true whenever no exception is
			// thrown and never returns false.
			api.cancelAuthSession(req);
			Log.debug("Authentication session with ID \"" + sessionId + "\" canceled.");
			return true;
		}
		catch(SecPKIApiException e)
		{
			String error = e.getMessage();
			throw new AuthException("Error when canceling the authentication session with ID \"" + sessionId
					+ "\": " + e.getStatus() + ": " + error, mapErrorStatus(e.getStatus()), e);
		}
	}

	@Override
	public boolean cancelSession(long sessionId, InetAddress clientAddr, String appProtId, Long orgId,
			Connection conn) throws AuthException
	{
		// Both cancel methods behave the same here, since this one only delegates.
		return cancelAuthSession(sessionId, clientAddr, appProtId, orgId, conn);
	}

	@Override
	public boolean validateSecSignId(String secSignID, Long orgId, Connection conn) throws AuthException
	{
		ValidateIdRequest req = new ValidateIdRequest();
		req.setSecSignId(secSignID);
		ValidateIdResponse resp;
		try
		{
			resp = api.validateSecSignID(req);
		}
		catch(SecPKIApiException e)
		{
			String error = e.getMessage();
			throw new AuthException("Error when validating the SecSign ID \"" + secSignID + "\": "
					+ e.getStatus() + ": " + error, mapErrorStatus(e.getStatus()), e);
		}
		// The answer comes only from the server's response; an API failure surfaces as
		// AuthException rather than as false.
		boolean exists = resp.exists();
		Log.debug("SecSign ID user ID \"" + secSignID + (exists ? "\" exists." : "\" does not exist."));
		return resp.exists();
	}

	/**
	 * Map the status code of a SecPKI API exception to the error code of an {@link AuthException}.
	 * 
	 * @param errorCode
	 *            the status code from a call to the SecPKI API to contact the SecSign ID Server.
	 * @return the mapped error code
	 */
	public static int mapErrorStatus(int errorCode)
	{
		// Several server statuses share a code: 4204, 4206, 4207 and 4210 all give 19, as does any
		// status not listed, so 4205 yields 19 while 4212 yields 9.
		int retval;
		switch(errorCode)
		{
		case 4200:
			retval = 2;
			break;
		case 4201:
			retval = 5;
			break;
		case 4203:
			retval = 14;
			break;
		case 4204:
			retval = 19;
			break;
		case 4206:
			retval = 19;
			break;
		case 4207:
			retval = 19;
			break;
		case 4208:
			retval = 11;
			break;
		case 4209:
			retval = 18;
			break;
		case 4210:
			retval = 19;
			break;
		case 4211:
			retval = 22;
			break;
		case 4212:
			retval = 9;
			break;
		case 4214:
			retval = 37;
			break;
		default:
			retval = 19;
			break;
		}
		return retval;
	}

	/**
	 * Nothing is refreshed for a remote server; the call returns without effect.
	 */
	@Override
	public void refreshSession(Long orgId, Date date, Connection conn)
	{
	}

	@Override
	public String findSessionKey(Long orgId, String serviceId, Connection conn)
	{
		// Returns null, so callers get no session key from this service.
		return null;
	}

	@Override
	public SoftSignUnit createSoftSignUnit(Long permId, DocumentInfo docInfo, Long vbkId, Long ptId,
			boolean single, List<String> members, String label, String password, String email,
			Connection conn) throws ConfigException, IOException, ParseException, ServiceException,
			SQLException
	{
		// No signing unit is created here; null is returned without touching the connection.
		return null;
	}

	@Override
	public DocumentInfo buildDocumentInfo(long permId, String fileName, byte[] sigSize, boolean title,
			String subject, String keyword, String mimeTypeEtc, String creator, String producer,
			String authority, String distr, String classifier, String mimeType, String appUrl,
			String structure, String title2, String issuer, String[] aliases, byte[][] list,
			Date sigReason, String date, String address, String revocation, String tsaUrl, byte[] validation,
			String chainCert, boolean isMediated, Long permUserId, Connection conn)
			throws ParseException, ParameterException, AuthException, ServiceException, ProtocolException
	{
		return null;
	}

	@Override
	public String getUserToken(String srcToken, int localId, Long orgId, Connection conn)
			throws ConfigException
	{
		return null;
	}
}
