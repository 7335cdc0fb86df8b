/*
 * Serves one REST resource for user contingents, which group users under a manager or a tenant and
 * carry signature packages. A GET runs load, which fills the inherited model map, and renderPage
 * then picks an HTML pattern by the same first path parameter and fills it from that map.
 * handlePost and handleDelete change contingents, member assignments and packages. The first path
 * parameter selects the view: "Assign" for administrators, "Manage" for a contingent's manager,
 * anything else for the caller's own membership. The keys load writes for a branch must match the
 * keys renderPage reads for that branch, or rendering fails on a missing value.
 */
package welroren.secsignersigg;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.Org;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UsrCntngntAssign;
import welroren.user.bo.UsrCntngntPckg;

/**
 * Request state is carried from load to renderPage through the model field, and session and the
 * parameter accessors are used here without being declared in this class.
 */
public class UserContingentRestHandler extends AbstractRestHandler
{
    /**
     * Returns allowedCodes, a set not declared in this class, as the action codes this handler
     * accepts.
     */
    @Override
    protected Set<Integer> getAllowedActions() {
        return allowedCodes;
    }

    /**
     * Builds the model for a GET. An invite-code join runs first and on its own, then exactly one
     * of four branches fills model: e-mail invitation, Assign view, Manage view, or the caller's
     * own membership view. Every branch that fills model starts from a new HashMap, so nothing
     * from an earlier request leaks into the page.
     */
    @Override
    protected void load(
        RequestContext requestContext,
        Connection connection
    ) throws SQLException, ConfigException, PortalException {
        // The checks run from the outer object inward, so each one may dereference what the one
        // before it proved non-null, and a broken session fails here with a message naming the
        // missing part instead of deep inside a branch.
        Objects.requireNonNull(session, "Session is null.");
        Objects.requireNonNull(session.getLoggedInSecSignId(), "LoggedIn SecSign ID in session is null.");
        Objects.requireNonNull(session.getLoggedInUserId(), "UserId in session is null.");
        Objects.requireNonNull(session.getLoggedInUserId().getId(), "UserIdId in session is null.");

        // The three DAOs are fetched once here because several branches below share them.
        UserContingentDao userContingentDao = DaoFactory.getDao(UserContingentDao.class);
        UsrCntngntAssignDao usrCntngntAssignDao = DaoFactory.getDao(UsrCntngntAssignDao.class);
        UsrCntngntPckgDao usrCntngntPckgDao = DaoFactory.getDao(UsrCntngntPckgDao.class);
        
        // This block stands apart from the if/else chain that follows, so a GET carrying an
        // invitecode both performs the join and then renders whichever view the rest of the
        // request selects, usually the membership view that now shows the new assignment.
        if (hasParam("invitecode")) {
            // User has received an invite code and he wants to join a contingent

            String invitecode = getParam("invitecode");

            // If getParam yields null even though hasParam reported the parameter, the join is
            // skipped without any error.
            if (invitecode != null) {
                // Check if invitation code is valid
                UserContingent userContingentTemplate = new UserContingent();
                // Only the invite code is set on the template, so find matches contingents by that
                // code alone.
                userContingentTemplate.setInvitecode(invitecode);
                
                List<UserContingent> contingents = userContingentDao.find(userContingentTemplate, connection);

                // Exactly one match is accepted: zero means an unknown code and two or more would
                // make the target ambiguous, and both cases fail with the same message.
                if (contingents.size() != 1) {
                    throw new PortalException("Invitation code is invalid.");
                }

                // A code belonging to a contingent of another org is refused even if it exists;
                // the mismatch is logged with both org ids and answered with status 500.
                if (!contingents.get(0).getOrgId().equals(session.getLoggedInSecSignId().getOrgId())) {
                    Log.error(
                        "UserContingent OrgId " + contingents.get(0).getOrgId() +
                        " does not equal loggedin secsignid OrgId "+ session.getLoggedInSecSignId().getOrgId()
                    );
                    throw new PortalException("OrgId mismatch of contingent and user", 500);
                }
                
                // Check if user is already in a contingent assignment
                UsrCntngntAssign usrCntngntAssignTemplate = new UsrCntngntAssign();
                // The same template, holding only the user id, serves both the lookup below and
                // the delete that may follow.
                usrCntngntAssignTemplate.setUserIdID(session.getLoggedInUserId().getId());
                
                List<UsrCntngntAssign> assignments = usrCntngntAssignDao.findAssignments(usrCntngntAssignTemplate, connection);
                
                // When the user already has an assignment it is deleted before the new one is
                // inserted, so following an invite moves the user rather than adding a second
                // membership; only the first assignment found is named in the log.
                if (!assignments.isEmpty()) {
                    Log.info(
                        "The user is already invited to a signature contingent with ID "
                        + assignments.get(0).getUserContingentId()
                        + ". Will leave this contingent to join the contingent with ID "
                        + contingents.get(0).getUserContingentId()
                    );
                    
                    // Leave this contingent to join the new contingent
                    long count = usrCntngntAssignDao.deleteAssignment(usrCntngntAssignTemplate, connection);

                    // The delete must remove exactly one row; a count of 0 or more than 1 aborts
                    // before the new assignment is inserted, leaving the user where they were.
                    if (count != 1) {
                        throw new PortalException("Can't leave contingent because the delete count is " + count);
                    }
                }
                
                // Join the new contingent
                UsrCntngntAssign joinedUsrCntngntAssign = new UsrCntngntAssign();
                joinedUsrCntngntAssign.setUserIdID(session.getLoggedInUserId().getId());
                // The confirmed flag is the inverse of the contingent's confirm setting: with
                // confirmRequired true the assignment starts unconfirmed, and the membership view
                // then shows the pending-invitation page until the manager confirms it.
                joinedUsrCntngntAssign.setUserContingentId(contingents.get(0).getUserContingentId());
                // Set as confirmed if invitation code does not need a confirmation by the manager
                joinedUsrCntngntAssign.setConfirmed(! contingents.get(0).getConfirmRequired());

                // Any exception from the insert, checked or not, is rethrown as a PortalException
                // with the original as its cause.
                try {
                    usrCntngntAssignDao.insertAssignment(joinedUsrCntngntAssign, connection, false);
                }
                catch (Exception e) {
                    throw new PortalException("Can't insert user into new contingent", e);
                }

                Log.info(
                    " User " + session.getLoggedInSecSignId().getSecSignId()
                    + " has joined the contingent with ID "
                    + contingents.get(0).getUserContingentId()
                    + ". ConfirmIsRequired: " + contingents.get(0).getConfirmRequired()
                );
            }
        }
        
        // Invite other users by sending him an e-mail
        if (hasParam("emailaddresstoinvite")) {
            // Only the manager of a contingent can send invitations, so the contingent is looked
            // up by the caller's own SecSign ID.
            UserContingent usrCntngnt = userContingentDao.findBySecSignId(
                session.getLoggedInSecSignId(),
                connection
            );

            model = new HashMap<>();

            // No managed contingent means the caller cannot invite anyone, answered with 403.
            if (usrCntngnt == null) {
                throw new PortalException(
                    "User '" + session.getLoggedInUserName() + "' got no user contingent to manage.",
                    403
                );
            }

            String emailAddress = getParam("emailaddresstoinvite");

            // The only format check is the presence of an "@": null or "someone" gives 400, while
            // "a@b" passes.
            if (emailAddress == null || !emailAddress.contains("@")) {
                throw new PortalException("Given email is not valid", 400);
            }

            Log.debug("Sending invitation email for user contingent of " + session.getLoggedInUserName() + " to " + emailAddress);
            // Starts empty so the variable is definitely assigned; an encoding failure throws
            // below, so the empty value is never sent.
            String link = "";
            
            try {
                // The link points back at this resource with the invite code as query parameter,
                // so the recipient lands in the invitecode block of load. URL encoding keeps codes
                // with reserved characters intact, for example "ab c" becomes "ab+c".
                link = getBaseUrl() + "/rest/v2/UserContingent?invitecode="
                    + URLEncoder.encode(usrCntngnt.getInvitecode(), "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                throw new PortalException("Can't encode url", 500, e);
            }
            
            // Values for the e-mail template: OTP carries the invite code, SECSIGNID and USER_NAME
            // both carry the inviter's SecSign ID, and both URL keys carry the same link.
            Map<String, String> params = new HashMap<>();
            params.put("OTP", usrCntngnt.getInvitecode());
            params.put("SECSIGNID", session.getLoggedInSecSignId().getSecSignId());
            params.put("USER_NAME", session.getLoggedInSecSignId().getSecSignId());
            params.put("OTP_RETURN_URL", link);
            params.put("OTP_LINK", link);
            
            try {
                // The numeric argument to create selects the mail template. A false return from
                // send and an AuthException both end the request with status 500, and in either
                // case no use record is written.
                if (
                    ! EmailSender.
                    create(61, getSessionUser()).
                    to(emailAddress).
                    withParams(params).
                    send(getPortalContext(), connection)
                ) {
                    throw new PortalException("Can't send email", 500);
                }
            }
            catch (AuthException ase) {
                throw new PortalException("Can't send email", 500, ase);
            }
            
            // Log the sending of the E-Mail
            SecSignIdUseDao secSignIdUseDao = DaoFactory.getDao(SecSignIdUseDao.class);

            // Records the sent invitation as a use of the caller's SecSign ID together with the
            // client IP, the remote host and the request path.
            InetAddress clientIPAddr = getClientAddress();
            // The IP stays null when the client address cannot be determined, and the record is
            // still written.
            String ipAddr = clientIPAddr != null ? clientIPAddr.getHostAddress() : null;
            // The device id field is filled with the remote host reported by the request, not with
            // an identifier sent by a device.
            String deviceId = getRequestInfo().getRemoteHost();

            SecSignIDUse secSignID = new SecSignIDUse();
            secSignID.setSecSignIdId(session.getLoggedInSecSignId().getId());
            secSignID.setUseType(Long.valueOf(19L));
            secSignID.setIpAddress(ipAddr);
            secSignID.setRequestPath("/rest/v2/UserContingent");
            secSignID.setDeviceId(deviceId);
            
            // A failed insert turns the whole request into a 500 even though the e-mail has
            // already been handed to the sender.
            try {
            	secSignIdUseDao.insert(secSignID, connection);
            }
            catch (Exception e) {
            	throw new PortalException("Could not log the sending of an e-mail in the database", 500, e);
            }
        }
        else if (hasParams() && paramCount() >= 1 && getParam(0).equalsIgnoreCase("Assign")) {
            // Get Assign page
            if (
                ! session.hasPermission(
                    "welroren.secsignid.rest.v2.UserContingent.getUserContingent",
                    requestContext,
                    connection
                )
            ) {
                // The Assign view needs the getUserContingent permission; without it the request
                // fails with 403 before any contingent data is read.
                throw new PortalException(
                    "User '" + session.getLoggedInUserName() + "' is not allowed to get user contingents.",
                    403
                );
            }

            // Without a username or tenantId the page is only a selector, so model holds just the
            // tenant list; renderPage recognises this case by the "tenants" key.
            if (!hasParam("username") && !hasParam("tenantId")) {
                model = new HashMap<>();

                // Lists the tenants of the caller's org, which become the choices in the selector.
                List<Org> tenants = DaoFactory.getDao(OrgHierarchy.class).findTenantsByOrgId(getOrgId(), connection);

                model.put("tenants", tenants);
            }
            else {
                model = new HashMap<>();

                SecSignID newUserContingentSecSignId = null;
                UserContingent newUserContingent = null;

                // A username takes precedence, and tenantId is only read when no username is
                // given.
                if (hasParam("username")) {
                    // Resolves the user the administrator wants to set up; the contingent found
                    // for that ID, or its absence, decides what the page shows.
                    newUserContingentSecSignId = findSecSignId(getParam("username"), true, requestContext, connection);
                    
                    newUserContingent = userContingentDao.findBySecSignId(newUserContingentSecSignId, connection);
                    
                    model.put("managerusername", newUserContingentSecSignId.getSecSignId());
                    // An empty tenantid is stored instead of leaving the key out because
                    // renderPage calls toString on it unconditionally.
                    model.put("tenantid", "");
                    
                    // A user who has no contingent of their own but is already a member of someone
                    // else's cannot be set up as a manager, so the request fails with 403 naming
                    // the current manager.
                    if (newUserContingent == null) {
                        UsrCntngntAssign assign = usrCntngntAssignDao.getByUserIdId(newUserContingentSecSignId.getUserIdId(), connection);

                        if (assign != null) {
                            UserContingent otherContingent = userContingentDao.findById(assign.getUserContingentId(), connection);
                            SecSignID manager = findSecSignIdById(otherContingent.getAdmin(), requestContext, connection);

                            throw new PortalException(
                                    "Can't create a user contingent for " + getParam("username")
                                    + " because it is already assigned to a user contingent managed by " + manager.getSecSignId(),
                                    403
                            );
                        }
                    }
                }
                else {
                    // For a tenant contingent the page shows the fixed name "Admin" instead of a
                    // manager's SecSign ID.
                    Long newUserContingentTenantId = getLongParam("tenantId");
                    model.put("tenantid", newUserContingentTenantId);
                    model.put("managerusername", "Admin");

                    newUserContingent = userContingentDao.findByTenantId(newUserContingentTenantId, connection);
                }

                // When a contingent exists, its id and packages are exposed so the page can edit
                // it; otherwise the page offers creation.
                if (newUserContingent != null) {
                    model.put("usercontingentexists", true);

                    model.put("usercontingentid", newUserContingent.getId());

                    // Get packages
                    String defaultUserNumberContingent = getSetting("71000566");
                    // Package rows come back as maps of display strings, and the setting value is
                    // handed to the DAO so renderPackages needs no further lookups.
                    List<Map<String, Object>> packages = usrCntngntPckgDao.getPackageSignatureMaps(
                        newUserContingent.getUserContingentId(),
                        defaultUserNumberContingent,
                        connection
                    );

                    model.put("packages", packages);
                }
                else {
                    model.put("usercontingentexists", false);

                    // An empty list keeps renderPackages working and yields a page section with no
                    // packages.
                    List<Map<String, Object>> packages = new ArrayList<Map<String, Object>>();
                    model.put("packages", packages);
                }
            }
        }
        else if (hasParams() && paramCount() >= 1 && getParam(0).equalsIgnoreCase("Manage")) {
            // The Manage view is only for the manager of a contingent, found by the caller's
            // SecSign ID, and anyone else gets 403.
            UserContingent usrCntngnt = userContingentDao.findBySecSignId(
                session.getLoggedInSecSignId(),
                connection
            );

            model = new HashMap<>();

            if (usrCntngnt == null) {
                throw new PortalException(
                    "User '" + session.getLoggedInUserName() + "' got no user contingent to manage.",
                    403
                );
            }

            // Values are stored as strings because renderPage casts them to String when filling
            // the pattern.
            model.put("managerusername", session.getLoggedInSecSignId().getSecSignId());
            
            model.put("invitecode", usrCntngnt.getInvitecode());

            // toString is called on the confirm flag directly, so that flag must be set on every
            // stored contingent.
            model.put("confirmrequired", usrCntngnt.getConfirmRequired().toString());

            // Confirmed and unconfirmed members are counted separately, for example 7 confirmed
            // and 2 waiting for approval, both stored as decimal strings.
            model.put(
                "numberofusers",
                String.valueOf(
                    usrCntngntAssignDao.countConfirmed(
                        usrCntngnt.getUserContingentId(),
                        true,
                        connection
                    )
                )
            );

            model.put(
                "numberofunconfirmedusers",
                String.valueOf(
                    usrCntngntAssignDao.countConfirmed(
                        usrCntngnt.getUserContingentId(),
                        false,
                        connection
                    )
                )
            );

            String defaultUserNumberContingent = getSetting("71000566");
            List<Map<String, Object>> packages = usrCntngntPckgDao.getPackageSignatureMaps(
                usrCntngnt.getUserContingentId(),
                defaultUserNumberContingent,
                connection
            );
            
            model.put("packages", packages);

            // A contingent with a tenant id is a tenant contingent; the flag is passed to the page
            // as the text "true" or "false".
            model.put("istenantcontingent", (usrCntngnt.getTenantId() != null) ? "true" : "false");
        }
        else {
            // Check if user is in a contingent assignment
            UsrCntngntAssign tentativeAssign = usrCntngntAssignDao.getByUserIdId(
                session.getLoggedInUserId().getId(),
                connection
            );
            
            // Both candidates are loaded up front: the caller's own assignment and the contingent
            // of the caller's org as tenant. Whether the org is a tenant then decides which one
            // must exist.
            UserContingent tenantContingent = userContingentDao.findByTenantId(getOrgId(), connection);
            
            UserContingent usrCntngnt = null;
            
            model = new HashMap<>();

            // A tenant needs a tenant contingent, any other user needs a contingent assignment
            if ((OrgHierarchy.isTenant(getOrgId(), connection) && tenantContingent == null)
                || (! OrgHierarchy.isTenant(getOrgId(), connection) && tentativeAssign == null)) {
                // Reached when a tenant org has no tenant contingent, or a non-tenant user has no
                // assignment. Only the tenant flag goes into model, and since neither
                // invitationpending nor usercontingent is set, renderPage shows the page for
                // joining with an invite code.
                model.put("istenantcontingent", (OrgHierarchy.isTenant(getOrgId(), connection)) ? "true" : "false");
                
                // No contingent assignment
                return;
            }
            
            // A tenant contingent, when found, takes precedence over any assignment the user may
            // hold.
            if (tenantContingent != null) {
                usrCntngnt = tenantContingent;

                model.put("managerusername", "Admin");

                // Header data
                Map<String, Object> headerData = new HashMap<>();

                // The tenant limit record is dereferenced directly, so every tenant with a
                // contingent needs one; its maximum may still be null.
                Long maxusernumber = DaoFactory.getDao(TenantLimitDao.class).findByOrgId(getOrgId(), connection).getMaxSecSignUsers();

                SignUpInviteDao signUpInviteDao = DaoFactory.getDao(SignUpInviteDao.class);
                long currentopensignupinvites = signUpInviteDao.countActiveByOrgId(getOrgId(), connection);
                
                // Header counts: users of the org, open sign-up invitations, and the maximum,
                // which falls back to the setting value when the limit has no maximum.
                headerData.put("headerusernumber", DaoFactory.getDao(UserIdRepository.class).countByOrgId(getOrgId(), connection));
                headerData.put("headeropeninvitations", currentopensignupinvites);
                headerData.put("headermaxusernumber", ((maxusernumber != null) ? maxusernumber : getSetting("71000566")));

                // Only the tenant path puts header data in model; for other users renderHeader
                // receives null and contributes nothing.
                model.put("ucdetailsheader", headerData);
            }
            else {       
                // Get usercontingent details
                usrCntngnt = userContingentDao.findById(tentativeAssign.getUserContingentId(), connection);

                // tentativeAssign is never null here: with no tenant contingent, a tenant org
                // already returned above, and a non-tenant user only passes the guard when an
                // assignment exists.
                SecSignID managerSecSignId = DaoFactory.getDao(SecSignIdDao2.class).findById(
                    usrCntngnt.getAdmin(),
                    connection
                );
                
                // The manager's SecSign ID must belong to the same org as the contingent,
                // otherwise the request fails with 500 after logging both ids.
                if (! usrCntngnt.getOrgId().equals(managerSecSignId.getOrgId())) {
                    Log.error(
                        "UserContingent OrgId " + usrCntngnt.getOrgId() +
                        " does not equal manager OrgId " + managerSecSignId.getOrgId()
                    );
                    throw new PortalException("OrgId mismatch of contingent and manager", 500);
                }
                
                model.put("managerusername", managerSecSignId.getSecSignId());
            }

            // This check covers both paths, so neither a tenant contingent nor an assigned
            // contingent from another org is ever shown to the caller.
            if (! usrCntngnt.getOrgId().equals(session.getLoggedInSecSignId().getOrgId())) {
                Log.error(
                    "UserContingent OrgId " + usrCntngnt.getOrgId() +
                    " does not equal loggedin secsignid OrgId "+ session.getLoggedInSecSignId().getOrgId()
                );
                throw new PortalException("OrgId mismatch of contingent and user", 500);
            }

            // The null test on tenantContingent comes first because tentativeAssign may be null on
            // the tenant path; only members of a user contingent can be pending, while tenant
            // contingents never are.
            if ((tenantContingent == null) && !tentativeAssign.getConfirmed()) {
                // Show page that invitation is pending
                model.put("invitationpending", true);
            }
            else {
                // Show contingent details
                model.put("usercontingent", true);

                // renderPage casts this value to Long, so getId must return a Long.
                model.put("usercontingentid", usrCntngnt.getId());
                
                // Same package lookup as in the Assign and Manage views, with the same setting
                // value handed to the DAO.
                String defaultUserNumberContingent = getSetting("71000566");
                List<Map<String, Object>> packages = usrCntngntPckgDao.getPackageSignatureMaps(
                    usrCntngnt.getUserContingentId(),
                    defaultUserNumberContingent,
                    connection
                );

                model.put("packages", packages);

                model.put("istenantcontingent", (tenantContingent != null) ? "true" : "false");
            }
        }
    }

    /**
     * Handles a POST. Assign creates a contingent or updates an existing one and always adds one
     * package; Manage may toggle the confirm setting; any other request joins by invite code,
     * joins the caller's own contingent, or leaves the current one.
     */
    @Override
    protected void handlePost(
        RequestContext requestContext,
        Connection connection
    ) throws SQLException, ConfigException, PortalException {
        Objects.requireNonNull(session, "Session is null.");
        Objects.requireNonNull(session.getLoggedInSecSignId(), "LoggedIn SecSign ID in session is null.");
        Objects.requireNonNull(session.getLoggedInUserId(), "UserId in session is null.");
        Objects.requireNonNull(session.getLoggedInUserId().getId(), "UserIdId in session is null.");
                
        // The Assign path shape is checked here, but the create and update permissions are only
        // checked further down, once it is known which of the two applies.
        if (hasParams() && paramCount() >= 1 && getParam(0).equalsIgnoreCase("Assign")) {
            String newUserContingentUserName = getParam("username");
            // POST reads the tenant id as "tenantid" in lower case, whereas the GET Assign view
            // reads "tenantId".
            Long newUserContingentTenantId = getLongParam("tenantid");

            // At least one target is required; the error names username because that is the usual
            // target.
            if (newUserContingentUserName == null && newUserContingentTenantId == null) {
                throw missingParamException("username");
            }

            // The new contingent belongs to the caller's org unless a tenant is given, in which
            // case the tenant org is used.
            Long newUserContingentOrgId = getOrgId();

            if (newUserContingentTenantId != null) {
                Org tenantOrg = DaoFactory.getDao(OrgHierarchy.class).findById(newUserContingentTenantId, connection);

                // The tenant must exist and be a direct child of the caller's org: with caller org
                // 5, a tenant whose parent is 5 is accepted, and one whose parent is 7 is refused
                // with 403.
                if (tenantOrg == null || !Objects.equals(tenantOrg.getParentId(), getOrgId())) {
                    throw new PortalException(
                        "Can't assign user contingent of tenant " + newUserContingentTenantId + " because its parentorgid is not " + getOrgId(),
                        403
                    );
                }

                newUserContingentOrgId = newUserContingentTenantId;
            }
            
            UserContingentDao userContingentDao = DaoFactory.getDao(UserContingentDao.class);
            
            SecSignID newUserContingentSecSignId = null;
            Long newUserContingentAdminId = null;
            UserContingent newUserContingent = null;

            // When a tenant id is given, the username is ignored entirely and the contingent is
            // looked up by tenant.
            if (newUserContingentTenantId == null) {
                // The user is resolved within the target org, and the contingent's admin becomes
                // that user's UserIdId, the same value the enterowncontingent POST matches
                // against.
                newUserContingentSecSignId = resolveSecSignId(
                    newUserContingentUserName,
                    newUserContingentOrgId,
                    true,
                    requestContext,
                    connection
                );

                newUserContingentAdminId = newUserContingentSecSignId.getUserIdId();

                // Check if there is already a contingent for this user
                newUserContingent = userContingentDao.findBySecSignId(newUserContingentSecSignId, connection);
            }
            else {
                newUserContingent = userContingentDao.findByTenantId(newUserContingentTenantId, connection);
            }

            // Build package to be inserted or updated
            UsrCntngntPckg pckg = buildPackage();

            // The package was already built above, before any permission check or write, so a
            // missing or malformed package parameter fails the request before a contingent is
            // created.
            Long newContingentId = null;

            // Creating and updating require different permissions, so a caller may be allowed to
            // add packages to existing contingents but not to create new ones.
            if (newUserContingent == null) {
                // The user/tenant contingent does not yet exist

                if (
                    ! session.hasPermission(
                        "welroren.secsignid.rest.v2.UserContingent.createUserContingent",
                        requestContext,
                        connection
                    )
                ) {
                    throw
                        new PortalException(
                            "User '" + session.getLoggedInUserName() + "' is not allowed to create user contingents.",
                            403
                        );
                }

                Log.debug(
                    "Creating new user contingent for "
                    + ((newUserContingentSecSignId != null) ? 
                        ("user \"" + newUserContingentSecSignId.getSecSignId() + "\"")
                        : ("tenant " + newUserContingentTenantId))
                );
                
                // Create new contingent
                UserContingent newContingent = new UserContingent();

                // The admin stays null for a tenant contingent, which is what lets later code tell
                // tenant contingents from user contingents.
                newContingent.setAdmin(newUserContingentAdminId);
                newContingent.setOrgId(newUserContingentOrgId);
                newContingent.setDateCreated(new Date());
                newContingent.setCreatedBy(session.getLoggedInUserId().getId());
                // New contingents always start with confirmRequired true, so invite joins stay
                // pending until the manager switches this off in the Manage view.
                newContingent.setConfirmRequired(true);
                // A fresh invite code is obtained from the DAO, using the connection, before the
                // insert.
                newContingent.setInvitecode(userContingentDao.generateInviteCode(connection));
                newContingent.setTenantId(newUserContingentTenantId);
                
                try {
                    userContingentDao.insert(newContingent, connection);
                }
                catch (Exception e) {
                    throw new PortalException("Can't create new contingent: " + e.getMessage(), e);
                }

                // The id is read from the object after the insert, which depends on insert filling
                // in the generated key.
                newContingentId = newContingent.getId();

                // Only user contingents have a member to add; a tenant contingent is created
                // without assignments.
                if (newUserContingentSecSignId != null) {
                    // Assign user to the new contingent if it is not assigned to any other contingent yet
                    UsrCntngntAssignDao usrCntngntAssignDao = DaoFactory.getDao(UsrCntngntAssignDao.class);
                    UsrCntngntAssign assign = usrCntngntAssignDao.getByUserIdId(
                        newUserContingentSecSignId.getUserIdId(),
                        connection
                    );

                    // A user can hold only one assignment, so an existing one elsewhere is kept
                    // and only a warning is logged; the contingent and its package are still
                    // created.
                    if (assign != null) {
                        UserContingent otherContingent = userContingentDao.findById(assign.getUserContingentId(), connection);
                        SecSignID admin = DaoFactory.getDao(SecSignIdDao2.class).findById(
                            otherContingent.getAdmin(),
                            connection
                        );

                        Log.warn(
                            "The user is already assigned to a user contingent (UserContingentId "
                            + assign.getUserContingentId()
                            + ") managed by user \""
                            + admin.getSecSignId()
                            + "\". A user can only be assigned to exactly one contingent. Will not assign the user to its own contingent."
                        );
                    }
                    else {
                        UsrCntngntAssign newAssignment = new UsrCntngntAssign();
                        newAssignment.setUserIdID(newUserContingentSecSignId.getUserIdId());
                        newAssignment.setUserContingentId(newContingent.getUserContingentId());
                        // The manager's own assignment is confirmed at once, bypassing the confirm
                        // setting of the new contingent.
                        newAssignment.setConfirmed(true);

                        try {
                            usrCntngntAssignDao.insertAssignment(newAssignment, connection, false);
                        }
                        catch (Exception e) {
                            throw new PortalException("Can't insert user into new contingent: " + e.getMessage(), e);
                        }
                    }

                    // The contingent is read again from the database after the inserts.
                    newUserContingent = userContingentDao.findBySecSignId(newUserContingentSecSignId, connection);
                }
                else {
                    newUserContingent = userContingentDao.findByTenantId(newUserContingentTenantId, connection);                
                }
            }
            else {
                // The contingent already exists. Update it with the new package data
                if (
                    ! session.hasPermission(
                        "welroren.secsignid.rest.v2.UserContingent.updateUserContingent",
                        requestContext,
                        connection
                    )
                ) {
                    // Updating an existing contingent only adds the package built above and needs
                    // the updateUserContingent permission.
                    throw new PortalException(
                        "User '" + session.getLoggedInUserName() + "' is not allowed to update user contingents.",
                        403
                    );
                }

                Log.debug("Updating user contingent for " + ((newUserContingentSecSignId != null) ?
                    ("user \"" + newUserContingentSecSignId.getSecSignId() + "\"") : ("tenant " + newUserContingentTenantId))
                );

                newContingentId = newUserContingent.getId();

                // Repairs the case where a manager's contingent exists but the manager is not a
                // member of any contingent; a manager already in another contingent is left
                // untouched.
                if (newUserContingentSecSignId != null) {
                    // The user may not yet be assigned to his own contingent.
                    // Correct this now by assigning him to his own contingent
                    UsrCntngntAssignDao usrCntngntAssignDao = DaoFactory.getDao(UsrCntngntAssignDao.class);
                    UsrCntngntAssign selfAssignment = usrCntngntAssignDao.getByUserIdId(
                        newUserContingentSecSignId.getUserIdId(),
                        connection
                    );

                    if (selfAssignment == null) {
                        Log.info("The user is currently not assigned to any contingent so we assign him to his own contingent");

                        UsrCntngntAssign newAssignment = new UsrCntngntAssign();
                        newAssignment.setUserIdID(newUserContingentSecSignId.getUserIdId());
                        newAssignment.setUserContingentId(newUserContingent.getId());
                        newAssignment.setConfirmed(true);

                        try {
                            usrCntngntAssignDao.insertAssignment(newAssignment, connection, false);
                        }
                        catch (Exception e) {
                            throw new PortalException("Can't insert user into new contingent: " + e.getMessage(), e);
                        }
                    }
                }
            }
            
            // The package is tied to the contingent and to the target org, which is the tenant org
            // for tenant contingents; DELETE Package relies on this org to decide who may remove
            // it.
            pckg.setUserContingentId(newContingentId);
            pckg.setOrgId(newUserContingentOrgId);
            // Creator and creation time are set here rather than in buildPackage because they come
            // from the session and the moment of saving.
            pckg.setCreatedBy(session.getLoggedInUserId().getId());
            pckg.setDateCreated(new Date());

            try {
                DaoFactory.getDao(UsrCntngntPckgDao.class).insert(pckg, connection);
            }
            catch (Exception e) {
                throw new PortalException("Can't create new contingent package: " + e.getMessage(), e);
            }

            // The log line relies on the package's toString for its content.
            Log.info("Added package: " + pckg);
        }
        else if (hasParams() && paramCount() >= 1 && getParam(0).equalsIgnoreCase("Manage")) {
            UserContingentDao userContingentDao = DaoFactory.getDao(UserContingentDao.class);

            // The POST Manage action, like the GET Manage view, is only for the manager of a
            // contingent, found by the caller's SecSign ID.
            UserContingent usrCntngnt = userContingentDao.findBySecSignId(session.getLoggedInSecSignId(), connection);
            model = new HashMap<>();

            if (usrCntngnt == null) {
                throw new PortalException(
                    "User '" + session.getLoggedInUserName() + "' got no user contingent to manage.",
                    403
                );
            }

            // Only the exact path Manage/Confirmswitch changes anything; any other Manage POST
            // just confirms that the caller is a manager.
            if (paramCount() == 2 &&
                getParam(0).equalsIgnoreCase("Manage") &&
                getParam(1).equalsIgnoreCase("Confirmswitch")) {
                // Flips the confirm setting of the caller's contingent; it affects only joins made
                // afterwards, and assignments that already exist keep their confirmed flag.
                userContingentDao.toggleConfirmRequired(session.getLoggedInSecSignId(), connection);
            }
        }
        else {
            // The three actions are tried in a fixed order: an invite code wins over
            // enterowncontingent, which wins over leave, and a request with none of them changes
            // nothing.
            String invitecode = getParam("invitecode");
            Boolean leave = getBooleanParam("leave");
            Boolean enterowncontingent = getBooleanParam("enterowncontingent");           

            if (invitecode != null) {
                // Check if invitation code is valid
                UserContingent userContingentTemplate = new UserContingent();
                userContingentTemplate.setInvitecode(invitecode);

                List<UserContingent> contingents = DaoFactory.getDao(UserContingentDao.class).find(
                    userContingentTemplate,
                    connection
                );

                if (contingents.size() != 1) {
                    // An invalid code is answered with 400 here.
                    throw new PortalException("Invitation code is invalid.", 400);
                }
                
                // A code from a contingent of another org is refused with 500 after logging both
                // org ids.
                if (!contingents.get(0).getOrgId().equals(session.getLoggedInSecSignId().getOrgId())) {
                    Log.error(
                        "UserContingent OrgId " + contingents.get(0).getOrgId() +
                        " does not equal loggedin secsignid OrgId "+ session.getLoggedInSecSignId().getOrgId()
                    );
                    throw new PortalException("OrgId mismatch of contingent and user", 500);
                }

                UsrCntngntAssignDao usrCntngntAssignDao = DaoFactory.getDao(UsrCntngntAssignDao.class);

                // Join the new contingent
                UsrCntngntAssign joinedUsrCntngntAssign = new UsrCntngntAssign();
                joinedUsrCntngntAssign.setUserIdID(session.getLoggedInUserId().getId());
                // The assignment is inserted directly, without first looking up an existing one.
                joinedUsrCntngntAssign.setUserContingentId(contingents.get(0).getUserContingentId());
                // Set as confirmed if invitation code does not need a confirmation by the manager
                joinedUsrCntngntAssign.setConfirmed(! contingents.get(0).getConfirmRequired());

                try {
                    usrCntngntAssignDao.insertAssignment(joinedUsrCntngntAssign, connection, false);
                }
                catch (Exception e) {
                    throw new PortalException("Can't insert user into new contingent: " + e.getMessage(), e);
                }
            }
            else if (enterowncontingent != null) {
                // Join the contingent that is managed by the logged in user
                
                UserContingent userContingentTemplate = new UserContingent();
                // get contingent that is administrated by that user
                userContingentTemplate.setAdmin(session.getLoggedInUserId().getId());

                // The contingent is looked up by admin, using the caller's user id, which matches
                // how the Assign POST stores a manager as admin.
                List<UserContingent> contingents = DaoFactory.getDao(UserContingentDao.class).find(
                    userContingentTemplate,
                    connection
                );

                // Exactly one administered contingent is required; none, or more than one, is
                // answered with 400.
                if (contingents.size() != 1) {
                    throw new PortalException("User is not an admin of a contingent", 400);
                }
                
                // The administered contingent must belong to the caller's org, otherwise the join
                // fails with 500 after the ids are logged.
                if (!contingents.get(0).getOrgId().equals(session.getLoggedInSecSignId().getOrgId())) {
                    Log.error(
                        "UserContingent OrgId " + contingents.get(0).getOrgId() +
                        " does not equal loggedin secsignid OrgId "+ session.getLoggedInSecSignId().getOrgId()
                    );
                    throw new PortalException("OrgId mismatch of contingent and user", 500);
                }

                UsrCntngntAssignDao usrCntngntAssignDao = DaoFactory.getDao(UsrCntngntAssignDao.class);

                // Join own contingent
                UsrCntngntAssign joinedUsrCntngntAssign = new UsrCntngntAssign();
                joinedUsrCntngntAssign.setUserIdID(session.getLoggedInUserId().getId());
                joinedUsrCntngntAssign.setUserContingentId(contingents.get(0).getUserContingentId());
                // Set as confirmed because it's the user's own contingent
                joinedUsrCntngntAssign.setConfirmed(true);

                try {
                    usrCntngntAssignDao.insertAssignment(joinedUsrCntngntAssign, connection, false);
                }
                catch (Exception e) {
                    throw new PortalException("Can't insert user into own contingent", e);
                }
            }
            else if (leave != null) {
                UsrCntngntAssignDao usrCntngntAssignDao = DaoFactory.getDao(UsrCntngntAssignDao.class);

                // Leave a contingent by deleting the assignment
                UsrCntngntAssign joinedUsrCntngntAssign = new UsrCntngntAssign();
                // Only the user id is set, so every assignment of the caller matches the delete.
                joinedUsrCntngntAssign.setUserIdID(session.getLoggedInUserId().getId());

                try {
                    // The count must be exactly 1. The PortalException thrown for a wrong count is
                    // itself caught below and rethrown as a generic PortalException with the first
                    // one as its cause.
                    long count = usrCntngntAssignDao.deleteAssignment(joinedUsrCntngntAssign, connection);
                    if (count != 1) {
                        throw
                        new PortalException(
                            "Can't delete user from contingent because delete count is not 1 but "
                            +count,
                            500
                        );
                    }
                }
                catch (Exception e) {
                    throw new PortalException(
                        "Can't delete user from contingent",
                        500,
                        e
                    );
                }
            }
        }
    }

    /**
     * Handles a DELETE. Assign removes the contingent of a user or of a tenant named by the second
     * path parameter, and Package removes a single package by id; both need the
     * deleteUserContingent permission.
     */
    @Override
    protected void handleDelete(
        RequestContext requestContext,
        Connection connection
    ) throws SQLException, ConfigException, PortalException {
        Objects.requireNonNull(session, "Session is null.");
        Objects.requireNonNull(session.getLoggedInSecSignId(), "LoggedIn SecSign ID in session is null.");
        Objects.requireNonNull(session.getLoggedInUserId(), "UserId in session is null.");
        Objects.requireNonNull(session.getLoggedInUserId().getId(), "UserIdId in session is null.");
                
        // At least two path parameters are required, the second naming either a SecSign ID or a
        // tenant org id.
        if (hasParams() 
                && paramCount() >= 2 
                && getParam(0).equalsIgnoreCase("Assign")
        ) {
            if (
                !session.hasPermission(
                    "welroren.secsignid.rest.v2.UserContingent.deleteUserContingent",
                    requestContext,
                    connection
                )
            ) {
                throw
                    new PortalException(
                            "User '" + session.getLoggedInUserName() + "' is not allowed to delete user contingents.",
                            403
                    );
            }
            
            // The second parameter is first tried as a SecSign ID; the false flag lets this lookup
            // yield null when nothing matches instead of failing.
            SecSignID secSignId = findSecSignId(getParam(1), false, requestContext, connection);
            
            if (secSignId != null) {
            	Log.debug("Deleting User Contingent for SecSign ID " + secSignId.getSecSignId());
            	
            	UserContingentDao userContingentDao = DaoFactory.getDao(UserContingentDao.class);
            	// The contingent is deleted by the user id of the SecSign ID found.
            	userContingentDao.deleteByUserId(secSignId.getUserIdId(), connection);
            }
            else {
            	// Without a matching SecSign ID the parameter is read as a tenant org id; a value
            	// that is not a number makes Long.valueOf throw NumberFormatException.
            	Org org = DaoFactory.getDao(OrgHierarchy.class).findById(Long.valueOf(getParam(1)), connection);
            	
            	// When no org has that id, nothing is deleted and the request ends without an
            	// error.
            	if (org != null) {
            		// Only a tenant whose parent is the caller's org may lose its contingent; any
            		// other tenant causes a PortalException naming both org ids.
            		if (org.getParentId().equals(getOrgId())) {
            			Log.debug("Deleting User Contingent for Tenant " + org.getName());
            		
            			UserContingentDao userContingentDao = DaoFactory.getDao(UserContingentDao.class);
            			userContingentDao.deleteByTenantId(org.getId(), connection);
            		}
            		else {
            			throw new PortalException(
            				"Can't delete user contingent of tenant " + getParam(1) + " because the parentorgid is " + org.getParentId() + " and not " + getOrgId()
            			);
            		}
            	}
            }
        }
        else if (hasParams()
                && paramCount() >= 2 
                && getParam(0).equalsIgnoreCase("Package")
        ) {
            if (
                ! session.hasPermission(
                    "welroren.secsignid.rest.v2.UserContingent.deleteUserContingent",
                    requestContext,
                    connection
                )
            ) {
                throw new PortalException(
                    "User '" + session.getLoggedInUserName() + "' is not allowed to delete user contingents.",
                    403
                );
            }

            // The second path parameter must be a numeric package id, otherwise Long.valueOf
            // throws NumberFormatException.
            Long usrCntngntPckgId = Long.valueOf(getParam(1));
            
            Log.debug("Deleting UsrCntngntPckg wirh ID " + usrCntngntPckgId);

            UsrCntngntPckgDao usrCntngntPckgDao = DaoFactory.getDao(UsrCntngntPckgDao.class);
            // Only a package of the caller's org or of one of its tenants may be deleted.
            UsrCntngntPckg pckg = usrCntngntPckgDao.findById(usrCntngntPckgId, connection);
            // A missing package leaves pckgOrg null, so the check below answers unknown ids with
            // the same 403 as foreign ones.
            Org pckgOrg = pckg == null ? null : DaoFactory.getDao(OrgHierarchy.class).findById(pckg.getOrgId(), connection);
            // With caller org 5: a package of org 5 passes, one of org 9 whose parent is 5 passes,
            // and one of org 9 whose parent is 7 is refused.
            if (pckgOrg == null || !(getOrgId().equals(pckgOrg.getId()) || getOrgId().equals(pckgOrg.getParentId()))) {
                throw new PortalException(
                    "Can't delete user contingent package " + usrCntngntPckgId + " because it is not one of org " + getOrgId() + " or its tenants",
                    403
                );
            }
            usrCntngntPckgDao.deletePackage(usrCntngntPckgId, connection);
        }
    }
    
    /**
     * Reads every package field from request parameters in a fixed order and fails with a
     * missing-parameter error on the first one that is absent. Counts are parsed with Long.valueOf
     * and unlimited flags with Boolean.valueOf; only the validity dates have defaults.
     */
    private final UsrCntngntPckg buildPackage() throws PortalException {
        UsrCntngntPckg pckg = new UsrCntngntPckg();

        // Count parameters must be present and numeric: "abc" or an empty string makes
        // Long.valueOf throw NumberFormatException, which is not wrapped in a PortalException.
        String simpleSig = getParam("simpleSig");
        if (simpleSig == null) {
            throw missingParamException("simpleSig");
        }

        pckg.setSimpleSig(Long.valueOf(simpleSig));

        String advancedSig = getParam("advancedSig");
        if (advancedSig == null) {
            throw missingParamException("advancedSig");
        }

        pckg.setAdvancedSig(Long.valueOf(advancedSig));

        String advancedSeal = getParam("advancedSeal");
        if (advancedSeal == null) {
            throw missingParamException("advancedSeal");
        }

        pckg.setAdvancedSeal(Long.valueOf(advancedSeal));

        String qualifiedSealId = getParam("qualifiedSealId");
        if (qualifiedSealId == null) {
            throw missingParamException("qualifiedSealId");
        }

        pckg.setQualifiedSealId(Long.valueOf(qualifiedSealId));

        String qualifiedSig = getParam("qualifiedSig");
        if (qualifiedSig == null) {
            throw missingParamException("qualifiedSig");
        }

        pckg.setQualifiedSig(Long.valueOf(qualifiedSig));

        String qualifiedSeal = getParam("qualifiedSeal");
        if (qualifiedSeal == null) {
            throw missingParamException("qualifiedSeal");
        }

        pckg.setQualifiedSeal(Long.valueOf(qualifiedSeal));

        String simpleRmtSig = getParam("simpleRmtSig");
        if (simpleRmtSig == null) {
            throw missingParamException("simpleRmtSig");
        }

        pckg.setSimpleRmtSig(Long.valueOf(simpleRmtSig));

        String advancedRmtSig = getParam("advancedRmtSig");
        if (advancedRmtSig == null) {
            throw missingParamException("advancedRmtSig");
        }

        pckg.setAdvancedRmtSig(Long.valueOf(advancedRmtSig));

        String qualifiedRmtSig = getParam("qualifiedRmtSig");
        if (qualifiedRmtSig == null) {
            throw missingParamException("qualifiedRmtSig");
        }

        pckg.setQualifiedRmtSig(Long.valueOf(qualifiedRmtSig));

        String qualifiedRmtSeal = getParam("qualifiedRmtSeal");
        if (qualifiedRmtSeal == null) {
            throw missingParamException("qualifiedRmtSeal");
        }

        pckg.setQualifiedRmtSeal(Long.valueOf(qualifiedRmtSeal));

        String identification = getParam("identification");
        if (identification == null) {
            throw missingParamException("identification");
        }

        pckg.setIdentification(Long.valueOf(identification));

        String sms = getParam("sms");
        if (sms == null) {
            throw missingParamException("sms");
        }

        pckg.setSms(Long.valueOf(sms));

        String ulSimpleSig = getParam("ulSimpleSig");
        if (ulSimpleSig == null) {
            throw missingParamException("ulSimpleSig");
        }

        // Boolean.valueOf never fails: "true" in any letter case gives true, and any other text,
        // such as "yes" or "1", gives false.
        pckg.setUlSimpleSig(Boolean.valueOf(ulSimpleSig));

        String ulAdvancedSig = getParam("ulAdvancedSig");
        if (ulAdvancedSig == null) {
            throw missingParamException("ulAdvancedSig");
        }

        pckg.setUlAdvancedSig(Boolean.valueOf(ulAdvancedSig));

        String ulAdvancedSeal = getParam("ulAdvancedSeal");
        if (ulAdvancedSeal == null) {
            throw missingParamException("ulAdvancedSeal");
        }

        pckg.setUlAdvancedSeal(Boolean.valueOf(ulAdvancedSeal));

        String ulQualifiedSealId = getParam("ulQualifiedSealId");
        if (ulQualifiedSealId == null) {
            throw missingParamException("ulQualifiedSealId");
        }

        pckg.setUlQualifiedSealId(Boolean.valueOf(ulQualifiedSealId));

        String ulQualifiedSig = getParam("ulQualifiedSig");
        if (ulQualifiedSig == null) {
            throw missingParamException("ulQualifiedSig");
        }

        pckg.setUlQualifiedSig(Boolean.valueOf(ulQualifiedSig));

        String ulQualifiedSeal = getParam("ulQualifiedSeal");
        if (ulQualifiedSeal == null) {
            throw missingParamException("ulQualifiedSeal");
        }

        pckg.setUlQualifiedSeal(Boolean.valueOf(ulQualifiedSeal));

        String ulSimpleRmtSig = getParam("ulSimpleRmtSig");
        if (ulSimpleRmtSig == null) {
            throw missingParamException("ulSimpleRmtSig");
        }

        pckg.setUlSimpleRmtSig(Boolean.valueOf(ulSimpleRmtSig));

        String ulAdvancedRmtSig = getParam("ulAdvancedRmtSig");
        if (ulAdvancedRmtSig == null) {
            throw missingParamException("ulAdvancedRmtSig");
        }

        pckg.setUlAdvancedRmtSig(Boolean.valueOf(ulAdvancedRmtSig));

        String ulQualifiedRmtSig = getParam("ulQualifiedRmtSig");
        if (ulQualifiedRmtSig == null) {
            throw missingParamException("ulQualifiedRmtSig");
        }

        pckg.setUlQualifiedRmtSig(Boolean.valueOf(ulQualifiedRmtSig));

        String ulQualifiedRmtSeal = getParam("ulQualifiedRmtSeal");
        if (ulQualifiedRmtSeal == null) {
            throw missingParamException("ulQualifiedRmtSeal");
        }

        pckg.setUlQualifiedRmtSeal(Boolean.valueOf(ulQualifiedRmtSeal));

        String ulIdentification = getParam("ulIdentification");
        if (ulIdentification == null) {
            throw missingParamException("ulIdentification");
        }

        pckg.setUlIdentification(Boolean.valueOf(ulIdentification));

        String ulSms = getParam("ulSms");
        if (ulSms == null) {
            throw missingParamException("ulSms");
        }

        pckg.setUlSms(Boolean.valueOf(ulSms));

        // The package name is the only text field and is stored exactly as sent.
        String packageName = getParam("name");
        if (packageName == null) {
            throw missingParamException("name");
        }

        pckg.setName(packageName);

        try {
            String notValidAfter = getParam("notValidAfter");
            String ulNotValidAfter = getParam("ulNotValidAfter");

            // When the unlimited end flag is true, the end date is set to a fixed far-future value
            // and notValidAfter is neither required nor read.
            if (ulNotValidAfter != null && Boolean.valueOf(ulNotValidAfter)) {
                pckg.setNotValidAfter(parseDate("31.12.9999 00:00:00"));
            }
            else {
                // Without the unlimited flag an end date is required; a date that cannot be parsed
                // becomes a PortalException through the catch below.
                if (notValidAfter == null) {
                    throw missingParamException("notValidAfter");
                }

                pckg.setNotValidAfter(parseDate(notValidAfter));
            }
        }
        catch (ParseException e) {
            throw new PortalException("Can't parse after date", e);
        }

        try {
            String notValidBefore = getParam("notValidBefore");

            // A missing or empty start date means the package is valid from the moment it is
            // built.
            if (notValidBefore != null && !notValidBefore.isEmpty()) {
                pckg.setNotValidBefore(parseDate(notValidBefore));
            }
            else {
                pckg.setNotValidBefore(new Date());
            }
        }
        catch (ParseException e) {
            throw new PortalException("Can't parse before date", e);
        }
        
        return pckg;
    }

    /**
     * Turns the model built by load into HTML by loading a pattern file and replacing %name%
     * placeholders. The branch order mirrors load, so the keys read here must be the ones load
     * stored for the same path.
     */
    @Override
    public StringBuilder renderPage() {

        if (hasParams() && paramCount() >= 1 && getParam(0).equalsIgnoreCase("Assign")) {
            // The tenants key is present only when load built the tenant selector, that is when
            // neither a username nor a tenant id was given.
            if (model.containsKey("tenants")) {
                StringBuilder ucAdminNoUserSelectedFile = loadPattern("pattern/pattern_user_contingent_admin_no_user_selected.html");
                
                List<Org> tenants = (List<Org>)model.get("tenants");
                
                StringBuilder tenantOptions = new StringBuilder();
                
                for (Org tenant : tenants) {
                    // Each tenant becomes one option whose value is its org id, which is what the
                    // GET Assign view later reads as tenantId.
                    tenantOptions.append("<option value=\"").append(tenant.getId()).append("\">").append(tenant.getName()).append("</option>");
                }
                
                Map<String, String> vars = new HashMap<>();
                vars.put("%tenant-options%", tenantOptions.toString());
                StringUtils.replaceVariables(
                    ucAdminNoUserSelectedFile,
                    vars,
                    false
                );
    
                return ucAdminNoUserSelectedFile;
            }
            
            // Details page for a selected user or tenant, with admin buttons under each package.
            StringBuilder ucAdminDetailsFile = loadPattern("pattern/pattern_user_contingent_admin_details.html");

            List<Map<String, Object>> packages = (List<Map<String, Object>>) model.get("packages");

            StringBuilder packagesHtml = renderPackages(packages, true);

            Map<String, String> vars = new HashMap<>();
            vars.put("%username%", (String) model.get("managerusername"));
            // toString is called without a null check, relying on load storing an empty string for
            // the user case and the tenant id otherwise.
            vars.put("%tenantid%", model.get("tenantid").toString());
            vars.put("%exists%", model.get("usercontingentexists").toString());

            // The contingent id is present only when a contingent already exists; otherwise an
            // empty placeholder value is used.
            if (model.containsKey("usercontingentid")) {
                vars.put("%usercontingentid%", ((Long)model.get("usercontingentid")).toString());
            }
            else {
                vars.put("%usercontingentid%", "");
            }

            vars.put("%user-contingent-packages%", packagesHtml.toString());
            StringUtils.replaceVariables(
                ucAdminDetailsFile,
                vars,
                false
            );

            return ucAdminDetailsFile;
        }
        else if (hasParams() && paramCount() >= 1 && getParam(0).equalsIgnoreCase("Manage")) {
            // Manage page without admin buttons; every value read here is stored as a string by
            // the Manage branch of load.
            StringBuilder ucManageFile = loadPattern("pattern/pattern_user_contingent_manage.html");

            List<Map<String, Object>> packages = (List<Map<String, Object>>) model.get("packages");

            StringBuilder packagesHtml = renderPackages(packages, false);

            Map<String, String> vars = new HashMap<>();
            vars.put("%username%", (String) model.get("managerusername"));
            vars.put("%invitecode%", (String) model.get("invitecode"));
            vars.put("%confirmrequired%", model.get("confirmrequired").toString());
            vars.put("%numberofusers%", (String) model.get("numberofusers"));
            vars.put("%numberofunconfirmedusers%", (String) model.get("numberofunconfirmedusers"));
            vars.put("%istenantcontingent%", (String) model.get("istenantcontingent"));
            vars.put("%user-contingent-packages%", packagesHtml.toString());

            StringUtils.replaceVariables(
                ucManageFile,
                vars,
                false
            );

            return ucManageFile;
        }
        else {
            // Chooses among three pages by the keys load set: invitationpending, then
            // usercontingent, and otherwise the page for entering an invite code.
            if (model.containsKey("invitationpending")) {
                // Page for invitation pending

                StringBuilder ucInvitePendingFile = loadPattern("pattern/pattern_user_contingent_invitation_pending.html");

                Map<String, String> vars = new HashMap<>();
                vars.put("%username%", (String) model.get("managerusername"));

                StringUtils.replaceVariables(
                    ucInvitePendingFile,
                    vars,
                    true
                );

                return ucInvitePendingFile;
            }
            else if (model.containsKey("usercontingent")) {
                // Page for showing the contingent details of the user
                StringBuilder ucDetailsFile = loadPattern("pattern/pattern_user_contingent_details.html");

                // Render header data
                Map<String, Object> headerData = (Map<String, Object>) model.get("ucdetailsheader");
                // For non-tenant contingents headerData is null and renderHeader returns an empty
                // builder, so the header placeholder becomes empty.
                StringBuilder headerHtml = renderHeader(headerData);                

                List<Map<String, Object>> packages = (List<Map<String, Object>>) model.get("packages");

                StringBuilder packagesHtml = renderPackages(packages, false);

                Map<String, String> vars = new HashMap<>();
                vars.put("%user-contingent-details-header%", headerHtml.toString());
                vars.put("%user-contingent-packages%", packagesHtml.toString());
                // Cast to Long because load stores the result of the contingent's getId here.
                vars.put("%usercontingentid%", ((Long)model.get("usercontingentid")).toString());
                vars.put("%username%", (String) model.get("managerusername"));
                vars.put("%istenantcontingent%", (String) model.get("istenantcontingent"));

                StringUtils.replaceVariables(
                    ucDetailsFile,
                    vars,
                    false
                );

                return ucDetailsFile;
            }
            else {
                // Show user contingent page where he can join the contingent by entering an invitation code
                StringBuilder ucNotInvitedFile = loadPattern("pattern/pattern_user_contingent_not_invited.html");

                // Shown when load set neither invitationpending nor usercontingent, as on the
                // no-membership path, which also stores the tenant flag read here.
                Map<String, String> vars = new HashMap<>();
                vars.put("%istenantcontingent%", (String) model.get("istenantcontingent"));

                StringUtils.replaceVariables(
                    ucNotInvitedFile,
                    vars,
                    true
                );

                return ucNotInvitedFile;
            }
        }
    }

    /**
     * Fills the header pattern with the three counts stored by the tenant path of load, or returns
     * an empty builder when there is no header data.
     */
    @NotNull
    private final StringBuilder renderHeader(@Nullable Map<String, Object> headerData)
    {
      if (headerData != null) {
        StringBuilder ucDetailsHeaderPackageFile =
            loadPattern("pattern/pattern_user_contingent_details_header.html");

        Map<String, String> vars = new HashMap<>();
        // Each value is turned into text with toString, so all three header keys must hold
        // non-null values; the maximum may be either a number or the setting string.
        vars.put(
            "%currentusernumber%",
            headerData.get("headerusernumber").toString()
        );
        vars.put(
            "%currentopensignupinvites%",
            headerData.get("headeropeninvitations").toString()
        );
        vars.put(
            "%maxusernumber%",
            headerData.get("headermaxusernumber").toString()
        );

        StringUtils.replaceVariables(ucDetailsHeaderPackageFile, vars, true);

        return ucDetailsHeaderPackageFile;
      }

      return new StringBuilder();
    }

    /**
     * Concatenates one filled package pattern per package, followed, when showAdminButtons is set,
     * by a buttons fragment for that package. With two packages and buttons on, the output is
     * details, buttons, details, buttons. Only the Assign view passes true.
     */
    @NotNull
    private final StringBuilder renderPackages(
        @NotNull List<Map<String, Object>> packages,
        boolean showAdminButtons)
    {
        StringBuilder packagesHtml = new StringBuilder();

        for (Map<String, Object> p : packages) {
            // The pattern is loaded anew for each package because replaceVariables changes the
            // builder it is given.
            StringBuilder ucDetailsPackageFile = loadPattern("pattern/pattern_user_contingent_package_details.html");

            Map<String, String> vars = new HashMap<>();
            // Each value is cast to String, so the package maps from the DAO must hold strings
            // under these keys.
            vars.put("%simpleSig%", (String) p.get("simpleSig"));
            vars.put("%advancedSig%", (String) p.get("advancedSig"));
            vars.put("%advancedSeal%", (String) p.get("advancedSeal"));
            vars.put("%qualifiedSealId%", (String) p.get("qualifiedSealId"));
            vars.put("%qualifiedSig%", (String) p.get("qualifiedSig"));
            vars.put("%qualifiedSeal%", (String) p.get("qualifiedSeal"));
            vars.put("%simpleRmtSig%", (String) p.get("simpleRmtSig"));
            vars.put("%advancedRmtSig%", (String) p.get("advancedRmtSig"));
            vars.put("%qualifiedRmtSig%", (String) p.get("qualifiedRmtSig"));
            vars.put("%qualifiedRmtSeal%", (String) p.get("qualifiedRmtSeal"));
            vars.put("%identification%", (String) p.get("identification"));
            vars.put("%sms%", (String) p.get("sms"));
            vars.put("%name%", (String) p.get("name"));
            vars.put("%notValidAfter%", (String) p.get("notValidAfter"));
            vars.put("%notValidBefore%", (String) p.get("notValidBefore"));

            StringUtils.replaceVariables(ucDetailsPackageFile, vars, true);

            packagesHtml.append(ucDetailsPackageFile);

            if (showAdminButtons) {
                ucDetailsPackageFile = loadPattern("pattern/pattern_user_contingent_package_details_admin_buttons.html");

                vars = new HashMap<>();
                // The buttons fragment only needs the package id, which is also the value the
                // DELETE Package request takes as its second path parameter.
                vars.put("%usrcntngntpckgid%", (String) p.get("usrcntngntpckgid"));

                StringUtils.replaceVariables(ucDetailsPackageFile, vars, true);

                packagesHtml.append(ucDetailsPackageFile);
            }
        }

        return packagesHtml;
    }
}
