/*
 * Serves two-step authentication over REST. A GET with no parameter only flags the login view. A
 * GET with one session id polls that authentication session and, for state 3, adds the external
 * person id and a redirect session. A POST checks the password and onboarding state, then asks for
 * onboarding and/or starts a login. A DELETE cancels the session by id. Every path except the
 * parameterless GET checks a named permission, and each handler writes its answer into the
 * inherited result map.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

/**
 * The REST TwoStepAuth handler.
 *
 */
public class TwoStepAuthHandler extends LoginResource {

    @Override
    protected Set<Integer> getAllowedActions() {
        return loginStates;
    }

    @Override
    protected void load(RequestContext context, Connection dbConn) throws PortalException {
        // This path does no permission check and adds nothing besides the flag.
        if (paramCount() == 0) {
            result.put("login", true);
        } else if (paramCount() == 1) {
            // load info after two step authentication state
            if (!session.hasPermission("welroren.secsignid.rest.v2.TwoStepAuth.getTwoStepAuthState", context, dbConn)) {
                throw new PortalException("User '" + session.getLoggedInUserName()
                    + "' is not allowed to check state of a two step authentication for a SecSign ID.", 403);
            }
            // A non-numeric id makes Long.parseLong throw NumberFormatException before any lookup.
            // The whole result map is replaced by the fetched state.
            result = fetchAuthState(Long.parseLong(getParam(0)), session, context, dbConn);
            // authSessionState is read right after fetchAuthState, so this check relies on that
            // field describing the session just fetched. Other states return the fetched map
            // unchanged.
            if (authSessionState == 3) {
                String SSIDUsername = (String) result.get("secsignidusername");
                String extPersonId = getExtPersonData(SSIDUsername, context, dbConn);
                result.put("extpersonid", extPersonId);
                // also prepare redirdata if applicable
                try {
                    String redirUrl = buildRedirectUrl(SSIDUsername, context, dbConn);
                    String extSessId = startSessionFor(redirUrl, true, context, dbConn);
                    result.put("sendredirect", extSessId);
                } catch (SQLException | ConfigException e) {
                    throw new PortalException("Cannot get redirect url as the authentication session has state " 
                        + authSessionState, 500, e);
                }
            }
        } else {
            // Two or more path parameters are rejected.
            throw unexpectedState();
        }
    }

    @Override
    protected void handlePost(RequestContext context, Connection dbConn) throws SQLException, ConfigException,
        PortalException {
        // POST reads its input from the named parameter secsignid, so any path parameter is
        // refused.
        if (hasParams()) {
            throw unexpectedState();
        }
        if (!session.hasPermission("welroren.secsignid.rest.v2.TwoStepAuth.startTwoStepAuth", context, dbConn)) {
            throw new PortalException("User '" + session.getLoggedInUserName()
                + "' is not allowed to start two step authentication for a SecSign ID.", 403);
        }
        // start two step authentication for a SecSign ID
        String secsignId =getParam("secsignid");
        Log.info("Start two step authentication for SecSign ID '" + secsignId + "'.");
        AuthStatusCheck authState = getHelper(AuthStatusCheck.class, this);
        // The check's map becomes the response. The cast below needs pwdcorrect to be present,
        // because a missing value cannot be unboxed to boolean.
        result = authState.check(true, context, dbConn);
        if(!(boolean) result.get("pwdcorrect")) {
            Log.warn(getLogPrefix() + " ends with alerted wrong password for '" + secsignId + "'.");
            // On a wrong password the check's map is returned as is, and no onboarding or login
            // step runs.
            return;
        }
        String status = ((String) result.get("status"));
        Boolean hasDevice = (Boolean) result.get("hasdevice");
        Log.debug("Check onboarding state (status=" + status
                + " hasdevice=" + result.get("hasdevice") + " resetpwd=" + result.get("resetpwd")
                + ") to decide if an authentcation session shall be started.");
        // The two checks are independent. With status ONBOARDING_FINISHED and hasdevice false,
        // callonboarding is set and a login is still started.
        if("ONBOARDING_PENDING".equals(status) || hasDevice == null || !hasDevice) {
            result.put("callonboarding", true);
        }
        if("ONBOARDING_FINISHED".equals(status)) {
            // Keys from the login result overwrite keys of the same name from the status check.
            Map<String,Object> loginResult = startLoginFromConfig(getParam("secsignid"), context, dbConn);
            result.putAll(loginResult);
        }
    }

    @Override
    protected void handleDelete(RequestContext context, Connection dbConn) throws PortalException {
        // DELETE needs exactly one path parameter, the numeric session id to cancel.
        if (paramCount() != 1) {
            throw unexpectedState();
        }
        // cancel two step authentication for a SecSign ID
        if (!session.hasPermission("welroren.secsignid.rest.v2.TwoStepAuth.cancelTwoStepAuth", context, dbConn)) {
            throw new PortalException("User '" + session.getLoggedInUserName()
                + "' is not allowed to cancel two step authentication for a SecSign ID.", 403);
        }
        result = cancelAuthSession(Long.parseLong(getParam(0)), session, context, dbConn);
    }

}
