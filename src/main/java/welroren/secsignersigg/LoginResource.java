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
    String addr = getParam("serviceaddress", "serviceurl");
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
    Boolean showAccessPass = getBooleanParam("showaccesspassicons", "showaccesspass");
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
    Map<String, Object> map = fetchAuthState(sessionId, this.session, reqCtx, con);

    // Auth session state 3: the authentication succeeded.
    if (this.authSessionState == 3)
    {
      map.put("session", this.session);

      // Only add the ext person data if the server session is logged in and has the access right
      if (this.session != null && this.session.isLoggedIn())
      {
        // Ext person data is added only for a logged-in session holding this access right;
        // otherwise the "extpersonid" key is absent.
        boolean sendExtPersonData = this.session.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonID", reqCtx, con);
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
    EmailValidator portal = getEmailValidator();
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
        state = portal.getAuthSessionStateForSession(authSessionId, session.getSessionId(), getPortalId());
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
      getEmailValidator().cancelAuthSession(sessionId, null, "SecSign ID REST", getPortalId(), con);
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
        result = startLoginFromConfig(sSessionName, reqCtx, con);
    }
    else
    {
        result = getSessionStatus(Long.parseLong(getParam(0)), reqCtx, con);
    }
  }

  /**
   * DELETE: with the id of an auth session, cancels that login (a visitor's session, in which no
   * user logged in, ends with it); without, logs the user out: his session ends.
   */
  @Override
  protected void handleDelete(RequestContext reqCtx, Connection con) throws SQLException, ConfigException, PortalException
  {
    if (paramCount() == 1)
    {
      // Only the login running in the caller's session is cancelled.
      if (this.session.getAuthSessionId() != Long.parseLong(getParam(0)))
      {
        throw new PortalException("AuthSession does not exist", 404);
      }
      result = cancelAuthSession(Long.parseLong(getParam(0)), this.session, reqCtx, con);
      if (!this.session.isLoggedIn())
      {
        reqCtx.getSessionManager().removeSession(this.session.getSessionId());
      }
    }
    else
    {
      reqCtx.getSessionManager().removeSession(this.session.getSessionId());
      Log.info("Session of user id " + this.session.getUserIdId() + " ended (logout).");
      result.put("sendredirect", "/rest/v2/Login");
    }
  }

  /**
   * Starts an auth session for the SecSign ID at the ID server: its user is asked on his phone to
   * accept the login to the service (the service name as the title, the plugin name as the
   * caption). The request's session keeps it as the login running in it, and the server keeps the
   * session (its cookie names it), unless a user is logged in in it already.
   *
   * @param sessionType the level of assurance asked for
   * @param infoTags the individual information the session is tagged with, or null
   * @param sessionActions what to run once the session completes, or null
   * @throws PortalException (404) if the ID server knows no such SecSign ID, (500) if the session
   *           cannot be started
   */
  protected AuthSession startAuthSession(String secSignId, String serviceName, String serviceAddress, String serverType,
      String pluginName, boolean showAccessPass, boolean allowRedirect, boolean forceRefresh, ClientInfo clientInfo, int sessionType,
      List<String> infoTags, List<SessionAction> sessionActions, Connection con) throws PortalException
  {
    AuthSession started;
    try
    {
      started = getPortalContext().getAuthService().requestAuthSession(secSignId, getPortalId(), serviceAddress, getClientAddress(),
          serviceName, null, null, pluginName, getLanguage(), false, allowRedirect, forceRefresh, clientInfo, sessionType, infoTags,
          sessionActions, con).getAuthSession();
    }
    catch (AuthException e)
    {
      throw new PortalException("Cannot start an authentication session for SecSign ID '" + secSignId + "' (" + serverType + "): "
          + e.getMessage(), e.getCode() == 2 ? 404 : 500, e);
    }
    catch (ConfigException e)
    {
      throw new PortalException("Cannot start an authentication session: " + e.getMessage(), 500, e);
    }
    if (!this.session.isLoggedIn())
    {
      this.session.setAuthSessionId(started.getSessionId());
      getPortalContext().getSessionManager().addSession(this.session);
    }
    return started;
  }

  /**
   * Puts what the client polls the started auth session with into the answer: its id, its state
   * (1, pending) and the seconds it waits for the user.
   */
  protected void putAuthSessionInfo(Map<String, Object> map, AuthSession started)
  {
    map.put("authsessionid", started.getSessionId());
    map.put("authsessionstate", 1);
    map.put("timeout", started.getTimeoutSeconds());
  }

  /**
   * The settings of the user of the SecSign ID (its row: org, language, login type), or null if
   * the server has no such SecSign ID.
   */
  protected SecSignID loadUserSettings(String secSignId, RequestContext ctx, Connection con) throws SQLException, ConfigException
  {
    return new SecSignIdDao2(ctx, getSessionContext()).findByName(secSignId, null, false, con);
  }

  /**
   * Where the user is sent after his login: the base URL of his org, else the server's base URL
   * (setting {@value DefaultConfigValues#PORTAL_BASE_URL}), else "/".
   */
  protected String getRedirectUrl(SecSignID settings, boolean loggedIn, RequestContext ctx, Connection con) throws SQLException, ConfigException
  {
    String url = loggedIn && settings != null && settings.getOrgId() != null ? ctx.getOrgConfig(settings.getOrgId(), con).getBaseUrl() : null;
    if (StringUtils.isBlank(url))
    {
      url = ctx.getConfiguration().getProperty(DefaultConfigValues.PORTAL_BASE_URL, "/");
    }
    return url;
  }

  /** Where the user of the SecSign ID is sent after his login (see getRedirectUrl). */
  protected String buildRedirectUrl(String secSignId, RequestContext ctx, Connection con) throws SQLException, ConfigException
  {
    return getRedirectUrl(loadUserSettings(secSignId, ctx, con), true, ctx, con);
  }

  /**
   * The external person id of the user of the SecSign ID (the person his user id names), or null.
   */
  protected String getExtPersonData(String secSignId, RequestContext ctx, Connection con) throws PortalException
  {
    try
    {
      SecSignID id = loadUserSettings(secSignId, ctx, con);
      UserId user = id == null ? null : DaoFactory.getDao(UserIdRepository.class).findById(id.getUserIdId(), con);
      return user == null || user.getPersonId() == null ? null : String.valueOf(user.getPersonId());
    }
    catch (SQLException | ConfigException e)
    {
      throw new PortalException("Cannot read the person of SecSign ID '" + secSignId + "': " + e.getMessage(), 500, e);
    }
  }

  /**
   * Starts a session for the user the auth session of the answer authenticated (its
   * "secsignidusername"), in which he continues at the redirect URL; returns its id.
   *
   * @throws ConfigException (code 2) if the server has no such SecSign ID
   */
  protected String startSessionFor(String redirectUrl, boolean loggedIn, RequestContext ctx, Connection con) throws SQLException, ConfigException
  {
    SecSignID id = new SecSignIdDao2(ctx, getSessionContext()).findByName((String) result.get("secsignidusername"), null, true, con);
    ApplicationSession started = new ApplicationSession(SessionManager.newSessionId(), null, null);
    if (loggedIn)
    {
      started.logIn(id.getOrgId(), id.getUserIdId());
    }
    ctx.getSessionManager().addSession(started);
    Log.info("Started session for SecSign ID '" + id.getSecSignId() + "' to continue at " + redirectUrl + ".");
    return started.getSessionId();
  }
}
