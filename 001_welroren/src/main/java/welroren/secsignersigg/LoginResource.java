package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserId;

public class LoginResource extends AbstractRestHandler implements LockingHandler
{
  protected AuthSession authSession;
  protected int         authSessionState;
  protected boolean     forceRefresh;
  
  @Override
  protected Set<Integer> getAllowedActions()
  {
    return READ_DELETE_METHODS;
  }
  
  /**
   * Reads the login settings from the config and starts an authentication session with the SecSign ID / TokenAuthServer
   * with these settings.
   * @param secsignId
   *          the SecSign ID to start the authentication session for
   * @param ctx
   *          the current request context
   * @param con
   *          a database connection
   * @return auth session state map containing information about the started auth session; never <code>null</code>
   * @throws PortalException
   */
  protected Map<String, Object> startLoginFromConfig(String secsignId, RequestContext ctx, Connection con) throws PortalException
  {
    // The first non-null of the two parameter names wins; only when both are missing is the URL
    // built from the portal config.
    String addr = getParameter("serviceaddress", "serviceurl");
    if (addr == null)
    {
      addr = UrlBuilder.buildServiceUrl(getPortalConfig());
    }
    String srvType = "SecSign ID REST";
    String srvName = getParam("servicename");
    if (StringUtils.isBlank(srvName))
    {
      srvName = "SecSign ID Server";
    }
    String pluginName = getParam("pluginname");
    if (StringUtils.isBlank(pluginName))
    {
      pluginName = "SecSign ID Server";
    }
    // Parse showaccesspass configuration option.
    Boolean showAccessPass = getBooleanParameter("showaccesspassicons", "showaccesspass");
    // Access pass icons are shown unless the option is explicitly false; a missing option counts
    // as true.
    boolean showAP = (showAccessPass == null || showAccessPass.booleanValue());

    boolean allowRedirect = true;
    String transactionTitle = getParam("transactiontitle");
    String transactionDescription = getParam("transactiondescr");
    String transactionData = getParam("transactiondata");
    List<String[]> transactionDataList = null;
    if (StringUtils.isNotBlank(transactionData))
    {
      // Transaction data is a list of key=value pairs separated by ';'; for example "a=1;b=2"
      // gives two rows {"a","1"} and {"b","2"}. The row order follows the map's iteration order.
      @SuppressWarnings("unchecked")
      Map<String, String> map = StringUtils.toMap(transactionData, ';', '=');
      transactionDataList = new ArrayList<String[]>();
      for (@SuppressWarnings("rawtypes") Map.Entry entry : map.entrySet())
      {
        // String.valueOf turns a null value into the text "null" instead of failing.
        transactionDataList.add(new String[] { (String)entry.getKey(), String.valueOf(entry.getValue()) });
      }
    }
    ClientInfo clientInfo = new ClientInfo(transactionTitle, transactionDescription, transactionDataList);
    // Only a present parameter whose value parses as true (case-insensitive) hides the colon; any
    // other value leaves it shown.
    clientInfo.setHideTransactionDataColon(hasParam("hidetransactiondatacolon") && Boolean.parseBoolean(getParam("hidetransactiondatacolon")));
    int sessionType = 0;
    if (hasParam("authsessiontype"))
    {
      try
      {
        // A non-numeric value is only logged, and sessionType stays 0.
        sessionType = Integer.parseInt(getParam("authsessiontype"));
      }
      catch (NumberFormatException ex)
      {
        Log.warn("Parameter 'authsessiontype' is not of type integer: \"" + getParam("authsessiontype") + "\"");
      }
    }
    List<String> authSessionInfoTags = null;
    if (hasParam("authsessioninfotags"))
    {
      String numériqueInfoTags = getParam("authsessioninfotags");
      if (StringUtils.isNotBlank(numériqueInfoTags))
      {
        // Empty segments, as in "a;;b" or a trailing ';', are dropped. If every segment is empty,
        // the list is empty rather than null.
        String[] tags = numériqueInfoTags.split(";");
        if (tags.length > 0)
        {
          authSessionInfoTags = new ArrayList<String>(tags.length);
          for (String tag: tags)
          {
            if (!tag.isEmpty())
            {
              authSessionInfoTags.add(StringUtils.normalize(tag));
            }
          }
        }
      }
    }

    return startSessionWithOptions(secsignId, srvName, addr, srvType, pluginName, showAP, allowRedirect, clientInfo, sessionType, authSessionInfoTags, ctx, con);
  }
  
  
  
  /**
   * Convenience method for starting an auth session with the default server type and plugin name.
   * 
   * @param sAddres
   *          - the SecSign ID to start the authsession for
   * @param username
   *          - the service name
   * @param serviceAddr
   *          - the service address
   * @param ctx
   *          - the current http request context
   * @throws <code>PortalException</code>
   *           - thrown if the auth session creation failed
   */
  protected Map<String, Object> startSession(String sAddres, String username, String serviceAddr, boolean showAP, boolean allowRedirect, ClientInfo clientInfo, int sessionTye, List<String> authSessionInfoTags, RequestContext ctx, Connection con) throws PortalException
  {
    // The server type and plugin name are fixed here; the username parameter is passed on as the
    // service name.
    return startSessionWithOptions(sAddres, username, serviceAddr, "SecSign ID REST", "SecSign ID Server", showAP, allowRedirect, clientInfo, sessionTye, authSessionInfoTags, ctx, con);
  }



  protected Map<String, Object> startSessionWithOptions(String secsignId, String srvName, String addr, String srvType, String pluginName, boolean showAP, boolean allowRedirect, ClientInfo clientInfo, int sessionTye, List<String> authSessionInfoTags, RequestContext ctx, Connection con) throws PortalException
  {
    Map<String, Object> map = new HashMap<String, Object>();
    map.put("secsignid", secsignId);
    map.put("servicename", srvName);
    map.put("serviceaddress", addr);

    try
    {
      // Start auth session.
      this.authSession = startAuthSession(secsignId, srvName, addr, srvType, pluginName, showAP, allowRedirect, forceRefresh, clientInfo, 
                           sessionTye, authSessionInfoTags, null, con);
      // The session is stored in the field before its info is copied, so this.authSession holds
      // the new session even if putAuthSessionInfo fails.
      putAuthSessionInfo(map, this.authSession);
    }
    // Error code 2000006 is reported in the result instead of being thrown.
    catch (PortalException ex)
    {
      // Only error code 2000006 is swallowed; the exception is returned in the map under
      // "exception", so callers must check that key, because no auth session fields are present in
      // that case.
      if (ex.getErrorCode() == 2000006)
      {
        map.put("exception", ex);
      }
      else
      {
        throw ex;
      }
    }

    return map;
  }

  /**
   * gets the status of an authentication session
   * 
   * @param sessionId
   *          the authSessionId which status shall be returned
   * 
   * @throws <code>PortalException</code>
   * 
   * @return the status of the authentication session
   */
  private final Map<String, Object> getSessionStatus(long sessionId, RequestContext reqCtx, Connection con) throws PortalException
  {
    // Get auth session state.
    Map<String, Object> map = fetchAuthState(sessionId, this.serverSession, reqCtx, con);

    // Auth session state 3: the authentication succeeded.
    if (this.authSessionState == 3)
    {
      map.put("session", this.serverSession);

      // Only add the ext person data if the server session is logged in and has the access right
      if (this.serverSession != null && this.serverSession.isLoggedIn())
      {
        // Ext person data is added only for a logged-in session holding this access right;
        // otherwise the "extpersonid" key is absent.
        boolean sendExtPersonData = this.serverSession.hasAccessRight("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonID", reqCtx, con);
        if (sendExtPersonData == true)
        {
          map.put("extpersonid", getExtPersonData((String)map.get("secsignidusername"), reqCtx, con));
        }
      }

      try
      {
        // The redirect is worked out from the user settings of the username returned with the
        // state.
        map.put("sendredirect", getRedirectUrl(loadUserSettings((String)map.get("secsignidusername"),
                    reqCtx, con), true, reqCtx, con));
      }
      catch (SQLException | ConfigException ex)
      {
        throw new PortalException("Cannot get redirect url as the authentication session has state " 
                + this.authSessionState, 500, ex);
      }
    }

    return map;
  }
  
  /**
   * Queries the state of an auth session.
   * 
   * @param authSessionId
   *          The id of the auth session.
   * @param session
   *          The server session or <code>null</code>.
   * @param ctx
   *          The calling user's context.
   * @return an auth session state object; never <code>null</code>
   * @throws <code>PortalException</code>
   *           if querying the auth session's state fails.
   */
  protected Map<String, Object> fetchAuthState(long authSessionId, ApplicationSession session, RequestContext ctx, Connection con) throws PortalException
  {
    EmailValidator portal = getAuthServer();
    AuthSessionState state;
    String username;
    try
    {
      if (session == null)
      {
        // Without a server session the state is queried by auth session id alone; with one, the
        // session id is passed as well.
        state = portal.getAuthSessionState(authSessionId, getPortalId());
      }
      else
      {
        state = portal.getAuthSessionStateForSession(authSessionId, session.getId(), getPortalId());
      }
    }
    catch (Exception e)
    {
      // Every failure while querying, whatever its cause, is reported as 404.
      throw new PortalException("Cannot get state of authentication session '" + authSessionId + "': " + e.getMessage(), 404, e);
    }
    // The state is kept in a field because getSessionStatus reads this.authSessionState right
    // after this call, so the fetch must come first.
    this.authSessionState = state.getState();
    username = state.getUsername();
    Log.debug("Got auth session state " + AuthSessionState.stateName(this.authSessionState) + " '" + this.authSessionState + "' of auth session '" + authSessionId + "' for SecSign ID user '" + username + "'.");

    Map<String, Object> map = new HashMap<String, Object>();
    map.put("authsessionstate", this.authSessionState);
    map.put("secsignidusername", username);
    return map;
  }
  
  /**
  * cancels an authentication session
  *
  * @param sessionId
  * the authSessionId which shall be canceled
  *
  * @throws <code>PortalException</code>
  *
  * @return the status of the authentication session
  */
  protected Map<String, Object> cancelAuthSession(long sessionId, ApplicationSession session, RequestContext reqCtx, Connection con) throws PortalException
  {
    try
    {
      getAuthServer().cancelAuthSession(sessionId, null, "SecSign ID REST", getPortalId(), con);
    }
    catch (Exception e)
    {
      // Any failure to cancel is reported as a nonexistent auth session with 404.
      throw new PortalException("AuthSession does not exist", 404, e);
    }
    // The auth session is cleared only when the server session is bound to this same id, so a
    // different pending session on it is kept.
    if (session != null && session.getAuthSessionId() == sessionId)
    {
      session.clearAuthSession();
    }

    Map<String, Object> map = new HashMap<String, Object>();
    // The answer always reports state 6 and redirects to the login resource, whatever state the
    // session had before.
    map.put("authsessionstate", 6);
    map.put("sendredirect", "/rest/v2/Login");

    return map;
  }
  
    /**
   * READ: starts a login or gets the state of an auth session
   * 
   * @throws SQLException , ConfigException, PortalException
   */
  @Override
  protected void load(RequestContext reqCtx, Connection con) throws SQLException, ConfigException, PortalException
  {
    //if URL contains no parameters
    if (paramCount() < 1)
    {
        // Retrieve SecsignId username.
        String sSessionName = getParam("secsignid");
        z_placeholder();
    }
  }
}
