package welroren.secsignersigg;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import welroren.secpki.bo.SoftSignUnit;

/**
 * Interface for classes that either perform mobile authentication themselves or forward calls to a
 * remote mobile authentication server.
 */
public interface AuthService
{
	/**
	 * Notify this authentication service that it is shut down.
	 */
	public void shutdown();
	
	/**
	 * Handle an incoming socket connection.
	 * 
	 * @param socket the client socket
	 * @return the {@link ConnectionHandler} for the socket, or null
	 */
	public ConnectionHandler handleSocket(Socket socket);
	
	/**
	 * Request an authentication session for a SecSign ID.
	 * 
	 * @return the {@link AuthSessionHandle} for the new session
	 * @throws AuthException
	 *             if the session could not be requested
	 */
	public AuthSessionHandle requestAuthSession(
			String secSignId,
			Long orgId,
			String serviceId,
			InetAddress clientAddr,
			String messageTitle,
			String messageText,
			InetAddress ownTimeoutIp,
			String messageCaption,
			String sessionField,
			boolean requireConfirmation,
			boolean allowWebCallback,
			boolean creatingSession,
			ClientInfo clientInfo,
			int levelOfAssurance,
			List<String> individualNames,
			List<SessionAction> sessionActions,
			Connection conn)
                    throws AuthException;

	/**
	 * Return the current state of a mobile authentication session.
	 * 
	 * @param sessionId
	 *            the ID of the authentication session to check.
	 * @param orgId
	 *            the ID of the organization
	 * @throws AuthException
	 *             if the state could not be retrieved
	 */
	public AuthSessionState getAuthSessionState(long sessionId, Long orgId) throws AuthException;

	/**
	 * Cancel an existing mobile authentication session.
	 * 
	 * @param sessionId
	 *            the ID of the authentication session to cancel.
	 * @return true if the session was canceled, otherwise false.
	 * @throws AuthException
	 *             if the session could not be canceled
	 */
	public boolean cancelAuthSession(long sessionId, InetAddress clientAddr, String connectionType,
			Long orgId, Connection conn) throws AuthException;

	/**
	 * Cancel an existing mobile authentication session.
	 * 
	 * @param sessionId
	 *            the ID of the authentication session to cancel.
	 * @return true if the session was canceled, otherwise false.
	 * @throws AuthException
	 *             if the session could not be canceled
	 */
	public boolean cancelSession(long sessionId, InetAddress clientAddr, String connectionType, Long orgId,
			Connection conn) throws AuthException;

	/**
	 * Check whether a SecSign ID exists.
	 * 
	 * @param secSignId
	 *            the SecSign ID to check
	 * @return true if the SecSign ID exists
	 * @throws AuthException
	 *             if the SecSign ID could not be validated
	 */
	public boolean validateSecSignId(String secSignId, Long orgId, Connection conn) throws AuthException;

	/**
	 * Renews session data of the organization for the given date.
	 */
	public void refreshSession(Long orgId, Date sa, Connection conn) throws AuthException;

	/**
	 * Returns the session key kept for the organization, or null if an implementation keeps none.
	 */
	public String findSessionKey(Long orgId, String orgIdentifier, Connection conn);

	/**
	 * Builds a soft sign unit for a document; implementations may return null if they do not
	 * support it.
	 */
	public SoftSignUnit createSoftSignUnit(Long orgId, DocumentInfo docInfo, Long vbkId, Long ptId,
			boolean isTransient, List<String> phones, String srcFile, String targetFile, String fileId,
			Connection conn) throws ConfigException, IOException, ParseException, ServiceException,
			SQLException;

	/**
	 * Builds the document information for a permission; implementations may return null if they do
	 * not support it.
	 */
	public DocumentInfo buildDocumentInfo(long permId, String fileName, byte[] sigSize, boolean title,
			String subject, String keyword, String mimeTypeEtc, String creator, String producer,
			String authority, String distr, String classifier, String mimeType, String appUrl,
			String structure, String title2, String issuer, String[] aliases, byte[][] list,
			Date sigReason, String date, String address, String revocation, String tsaUrl, byte[] validation,
			String chainCert, boolean isMediated, Long permUserId, Connection conn)
			throws ParseException, ParameterException, AuthException, ServiceException, ProtocolException;
	
	/**
	 * Returns a user token derived from the given token, or null if the implementation has none.
	 */
	public String getUserToken(String someToken, int sessionToken, Long memberId, Connection conn) 
			throws ConfigException;
	
}
