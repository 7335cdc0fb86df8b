/*
 * Serves the admin REST endpoints for sign-up: reading and saving sign-up configurations, listing
 * invites and requests, and sending, resending, approving and deleting invites for the session
 * organization. The first path segment picks the branch in load, handlePost and handleDelete, and
 * each branch checks a named permission before it does any work. Invite sending normalizes and
 * filters the addresses, resolves a configuration, obtains or creates invite records through the
 * DAO, and then mails a link carrying each invite's one-time secret. Counters for the client are
 * collected in the inherited responseData map as the steps run.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SignUpInvite;
import welroren.user.bo.SignUpConf;
import welroren.user.bo.SignUpItem;
import welroren.user.bo.UserContingentSU;

/**
 * Every operation is scoped to getOrgId(), so records of other organizations are never read or
 * changed through these paths.
 */
public class SignUpAdminResource extends AbstractRestHandler {
	@Override
	protected void load(final RequestContext context, final Connection con)
			throws SQLException, ConfigException, PortalException {
		// Unlike handlePost, an unauthorized GET raises an error instead of returning quietly.
		if (!isAuthorizedRequest()) {
			throw invalidRequest();
		}
		// Segments are compared case-insensitively, so "Invites" and "INVITES" reach the same
		// branch.
		if (getParam(0).equalsIgnoreCase("invites")) {
			if (!accessChecker.hasAccess("welroren.secsignid.rest.v1.SignUp.getSignUpInviteList", context, con)) {
				throw new PortalException("User '" + accessChecker.getUserName() + "' is not allowed to view the signup invite list.", 403);
			}
			final Map<String, Object> inviteList = getInviteList(context, con);
			responseData.put("activeinvites", inviteList);

		} else if (getParam(0).equalsIgnoreCase("invite") && hasParam("resend")) {
			// This branch is taken only when the first segment is "invite" and a "resend"
			// parameter is present; without "resend", a GET on "invite" falls through to
			// invalidRequest.
			if (!accessChecker.hasAccess("welroren.secsignid.rest.v1.SignUp.sendSignUpInvite", context, con)) {
				throw new PortalException("User '" + accessChecker.getUserName() + "' is not allowed to view the signup invite list.", 403);
			}
			// The second path segment is parsed with Long.valueOf, so a non-numeric id throws
			// NumberFormatException before any lookup.
			resendInvite(Long.valueOf(getParam(1)), getOrgId(), context, con);

		} else if (getParam(0).equalsIgnoreCase("requests")) {
			if (!accessChecker.hasAccess("welroren.secsignid.rest.v1.SignUp.getSignUpRequestList", context, con)) {
				throw new PortalException("User '" + accessChecker.getUserName() + "' is not allowed to view the signup request list.", 403);
			}
			final Map<String, Object> requestList = getRequestList(context, con);
			responseData.put("activerequests", requestList);

		} else if (getParam(0).equalsIgnoreCase("config")) {
			// This permission is checked with isAllowed and the tenant admin role, not with
			// accessChecker as in the other branches.
			if (!isAllowed("welroren.secsignid.rest.v1.SignUp.getSignUpConfiguration", Collections.singletonList(TenantRoleType.TENANT_ADMIN), context)) {
				throw new PortalException("User '" + accessChecker.getUserName() + "' is not allowed to get signup configuration.", 403);
			}

			// Supply the full configuration information...
			responseData.put(SignUpConfigManager.usecaseName(0), buildConfigMapsForUsecase(0, context, con));
			// Usecase 0 may have several configurations keyed by id, while usecase 1 is answered
			// by the single external configuration of the organization.
			responseData.put(SignUpConfigManager.usecaseName(1), buildDefaultConfigMap(context, con));
			// The "default" entry carries freshly built default values, not a stored
			// configuration.
			responseData.put("default", buildDefaultContingentMap());
		} else {
			throw invalidRequest();
		}
	}

	/**
	 * Creates a map of the sign-up configuration loaded for the current organization.
	 *
	 * @param context the request context
	 * @param con     a SQL connection
	 * @return a map of the configuration
	 * @throws SQLException
	 * @throws ConfigException
	 * @throws PortalException
	 */
	private final Map<String, Object> buildDefaultConfigMap(final RequestContext context, final Connection con)
			throws SQLException, ConfigException, PortalException {
		// The external configuration is loaded by organization id alone; context and con are not
		// used here.
		final SignUpConf defaultConf = ServiceLocator.getInstance().getSignUpConfigManager().loadExternalConfig(getOrgId());

		// Group ids are mapped before conversion so that the client gets the mapped form.
		return toMap(ServiceLocator.getInstance().getSignUpConfigManager().mapUserGroupIds(defaultConf));
	}

	/**
	 * Creates a map for all available configurations of the given usecase. The keys of the map are the ids of the
	 * SignUpConfs (or "default" if the ID is absent) and the values are mappings consisting of the SignUpItems.
	 *
	 * @param usecase the sign-up configuration usecase
	 * @param context the request context
	 * @param con     a SQL connection
	 * @return a map consisting of maps of SignUpItem data
	 * @throws SQLException
	 * @throws ConfigException
	 * @throws PortalException
	 */
	private final Map<String, Object> buildConfigMapsForUsecase(final int usecase, final RequestContext context, final Connection con)
			throws SQLException, ConfigException, PortalException {
		final Map<String, Object> result = new HashMap<>();

		// Each configuration passes through mapUserGroupIds before toMap, the same order used for
		// the external configuration.
		for (SignUpConf conf : ServiceLocator.getInstance().getSignUpConfigManager().listConfigs(usecase, getOrgId())) {
			conf = ServiceLocator.getInstance().getSignUpConfigManager().mapUserGroupIds(conf);
			final Map<String, Object> confMap = toMap(conf);
			// A configuration without an id is stored under "default", so if two such
			// configurations exist, the later one overwrites the earlier.
			result.put(conf.getId() == null ? "default" : conf.getId().toString(), confMap);
		}

		return result;
	}

	/**
	 * Creates a map of the default values for the session organization.
	 *
	 * @return a map of the default values
	 */
	private final Map<String, Object> buildDefaultContingentMap() {
		// The defaults are built in memory for the organization; nothing is read from the
		// connection.
		return toMap(SignUpConfDao.createDefault(getOrgId()));
	}

	/**
	 * Returns all active signup invites of the given org.
	 *
	 * @param context    the request context
	 * @param con        a SQL connection
	 * @return the invite list
	 * @throws ConfigException
	 */
	private final Map<String, Object> getInviteList(final RequestContext context, final Connection con) throws ConfigException {
		// The DAO is built per call from the request and session contexts, and it returns only
		// active invites of this organization.
		final List<SignUpInvite> invites = new SignUpInviteDao(context, getSessionContext()).findActiveByOrgId(getOrgId(), con);
		final Map<String, Object> inviteMapById = new HashMap<>();

		// An empty list yields an empty map, which goes out as "activeinvites": {}.
		if (invites.isEmpty()) {
			return inviteMapById;
		}
		for (final SignUpInvite invite : invites) {
			final Map<String, Object> inviteMap = toMap(invite);

			final Date creationDate = invite.getDateCreated();
			if (creationDate != null) {
				// The creation date is replaced with a readable string, e.g. "2020.01.31
				// 14:05:09"; when the date is null, whatever toMap produced is kept.
				inviteMap.put("datecreated", new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(creationDate));
			}

			// The link uses the same form as in sendInviteMail, so the list shows the exact URL
			// that was mailed: base URL, then PATH, then the URL-encoded secret.
			inviteMap.put("inviteurl", StringUtils.joinPath(getBaseUrl(), "/") + SignUpUrls.PATH + "?secret=" +
					StringUtils.urlEncode(invite.getOtp()));

			// Entries are keyed by email, so two invites for one address leave only the last one
			// in the map.
			inviteMapById.put(invite.getEmail(), inviteMap);
		}

		return inviteMapById;
	}

	/**
	 * Returns all signup requests of an org.
	 *
	 * @param context    the request context
	 * @param con        a SQL connection
	 * @return the request list
	 * @throws ConfigException
	 */
	private final Map<String, Object> getRequestList(final RequestContext context, final Connection con) throws ConfigException {
		// Requested invites are read here, not active ones; they are listed without an invite URL
		// because no link has been mailed for them yet.
		final List<SignUpInvite> invites = new SignUpInviteDao(context, getSessionContext()).findRequestedByOrgId(getOrgId(), con);
		final Map<String, Object> inviteMapById = new HashMap<>();

		if (invites.isEmpty()) {
			return inviteMapById;
		}
		for (final SignUpInvite invite : invites) {
			final Map<String, Object> inviteMap = toMap(invite);

			final Date creationDate = invite.getDateCreated();
			if (creationDate != null) {
				inviteMap.put("datecreated", new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(creationDate));
			}

			// Keyed by email like the invite list, so a later request for the same address
			// replaces an earlier one.
			inviteMapById.put(invite.getEmail(), inviteMap);
		}

		return inviteMapById;
	}

	@Override
	protected void handlePost(final RequestContext context, final Connection con)
			throws SQLException, ConfigException, PortalException {
		// Returns with no error and no response data when the request is not authorized.
		if (!isAuthorizedRequest()) {
			return;
		}
		if (getParam(0).equalsIgnoreCase("config")) {
			if (!accessChecker.hasAccess("welroren.secsignid.rest.v1.SignUp.updateSignUpConfiguration", context, con)) {
				throw new PortalException("User '" + accessChecker.getUserName() + "' is not allowed to update signup configuration.", 403);
			}

			saveConfiguration(context, con);
		} else if (getParam(0).equalsIgnoreCase("approverequest")) {
			if (!accessChecker.hasAccess("welroren.secsignid.rest.v1.SignUp.sendSignUpInvite", context, con)) {
				throw new PortalException("User '" + accessChecker.getUserName() + "' is not allowed to invite a user for signup.", 403);
			}
			// Without "approvedrequests", or with an empty list, nothing is sent and no error is
			// raised.
			if (hasParam("approvedrequests")) {
				List approvedList = getListParam("approvedrequests");
				// "configid" is required here; a missing or non-numeric value fails in
				// Long.valueOf.
				final Long configId = Long.valueOf(getParam("configid"));
				if (!approvedList.isEmpty()) {
					sendPendingInvites(approvedList, configId, context, con);
				}
			}
		} else if (getParam(0).equalsIgnoreCase("emailinvite")) {
			if (!accessChecker.hasAccess("welroren.secsignid.rest.v1.SignUp.sendSignUpInvite", context, con)) {
				throw new PortalException("User '" + accessChecker.getUserName() + "' is not allowed to invite a user for signup.", 403);
			}

			// configid may be null here; inviteEmails then falls back to the login configuration.
			final Long configId = getLongParam("configid");

			if (hasParam("emailtoinvite")) {

				final String email = getParam("emailtoinvite");

				// The seat limit is enforced only for tenant organizations and only on the
				// single-address path; the CSV path below skips this check.
				if (OrgHierarchy.isTenant(getOrgId(), con)) {
					final Long limit = DaoFactory.getDao(TenantLimitDao.class).findByOrgId(getOrgId(), con).getMaxSecSignUsers();
					// A null maximum means no limit, so the count queries are skipped.
					if (limit != null) {
						final long invites = DaoFactory.getDao(SignUpInviteDao.class)
								                     .countActiveByOrgId(getOrgId(), con);

						final long users = DaoFactory.getDao(UserIdRepository.class)
								                   .countByOrgId(getOrgId(), con);

						// Open invites count as taken seats, e.g. limit 10, 7 users and 3 invites
						// gives 10 >= 10 and the request is refused.
						if (invites + users >= limit) {
							// The second message, which also reports the invite count, is used
							// only when invites exist.
							String message = String.format(getText("71000576"), users);
							if (invites > 0) {
								message = String.format(getText("71000577"), users, invites);
							}
							throw new PortalException(message, 403);
						}
					}
				}

				// The address is checked for text only after the limit check, so a blank address
				// in a full tenant gets the limit error first.
				if (!StringUtils.hasText(email)) {
					throw invalidInput();
				}
				inviteEmails(Collections.singletonList(email), configId, getOrgId(), context, con);
			} else if (hasParam("signup-invite-attr")) {
				try {
					inviteEmails(Arrays.asList(getArrayParam("fieldValues")), configId, getOrgId(), context, con);
					responseData.put("success", true);
				} catch (Exception e) {
					throw new PortalException("Cannot invite the user for the posted CSV formatted data : " + e.getMessage(), 400, e);
				}

			} else {
				throw invalidInput();
			}

		}
	}

	/**
	 * Approves requested sign-ups by their ids: the DAO starts the requests, and a mail goes out
	 * for each invite it returns, while ids that yield no invite are skipped.
	 */
	private void sendPendingInvites(final List<Long> emailIds, final Long configId, final RequestContext context, final Connection con) throws PortalException, ConfigException, SQLException {
		final SignUpInviteDao inviteDao = new SignUpInviteDao(context, getSessionContext());

		Log.info("SignUp: Checking for pending SignUp invites for the provided emails. If no pending invite is found, a new invite will be created.");
		// When accessChecker is null, a null creator id is passed on.
		Long userId = null;

		if (accessChecker != null) {
			userId = accessChecker.getCurrentUser().getId();
		}
		// The count logged next can be lower than the number of ids if some requests were not
		// started.
		final List<SignUpInvite> invites = inviteDao.startSignUpRequests(emailIds, 21, configId, userId, getOrgId(), con);
		Log.info("SignUp: Out of " + emailIds.size() + " requests " + invites.size() + " were started.");

		// Failures here are logged only; nothing about them is written to responseData.
		final Set<String> failedInvites = new HashSet<>();
		final String language = getInviteLanguage(context);

		Log.info("SignUp: Start sending invite emails in language '" + language + "'.");
		for (final SignUpInvite invite : invites) {
			Log.info("Send new signup invite for email " + invite.getEmail());
			try {
				sendInviteMail(invite.getEmail(), invite.getOtp(), language, getOrgId(), context, con);
			} catch (final Exception e1) {
				Log.error(e1, "SignUp: Failed to invite '" + invite.getEmail() + "'");
				failedInvites.add(invite.getEmail());
			}
		}
	}

	/**
	 * A PortalException counts as "not unique", so an address whose check fails is excluded from
	 * invitation.
	 */
	private final boolean isUsernameUnique(final String username, final RequestContext context, final Connection con) {
		try {
			return OrgAccess.isUsernameAvailable(username, getOrgId(), false, con);
		} catch (final PortalException e) {
			Log.error(e, "Failed to check if this username is unique.");
		}

		return false;
	}

	/**
	 * Any validation failure, whether a ServiceException or a PortalException, rejects the
	 * address; the reason is only logged.
	 */
	private final boolean isUsernameAllowed(final String username, final RequestContext context, final Connection con) {
		try {
			getNameValidator().validateUsername(username, getOrgId(), con);
			return true;
		} catch (final ServiceException | PortalException e) {
			Log.info("SignUp: The username '" + username + "' is not allowed and no invite will be send.");
			Log.error(e);
		}

		return false;
	}

	/**
	 * Writes entriesprovided, uniqueentries, sendinvites and unsendinvites into responseData as it
	 * runs, so a caller can see how many addresses were dropped at each stage.
	 */
	public void inviteEmails(List<String> inviteEmailsParam, Long configId, Long orgId, RequestContext context, Connection con) throws PortalException, SQLException, ConfigException {
		if (CollectionUtils.isEmpty(inviteEmailsParam)) {
			throw new PortalException("No emails given", 400);
		}
		Log.info("SignUp: " + inviteEmailsParam.size() + " entries provided to invite.");
		// The raw count is recorded before normalization, so duplicates and blanks are still
		// counted here.
		responseData.put("entriesprovided", (long) inviteEmailsParam.size());

		Set<String> inviteEmails = inviteEmailsParam.stream()
				                                .filter(StringUtils::hasText)
				                                .map(String::trim)
				                                .map(String::toLowerCase).collect(Collectors.toSet());
		// A list made only of blank entries is rejected the same way as an empty list.
		if(inviteEmails.isEmpty())
		{
			throw new PortalException("No emails given", 400);
		}
		SignUpConf config;
		// A null id selects the organization's login configuration; otherwise the given
		// configuration is loaded for this organization.
		if (configId == null) {
			config = ServiceLocator.getInstance().getSignUpConfigManager().loadLoginConfig(orgId);
		} else {
			config = ServiceLocator.getInstance().getSignUpConfigManager().getConfig(configId, orgId);
		}

		// Addresses are filtered only when id reuse is enabled and the username is built from the
		// single item "email", case-insensitively.
		if (BeanMapper.isTrue(config.getEnableIdReuse())) {
			final String[] userNameItems = config.getValueNamesOfSignUpItemsForUsername();

			// The allowed check runs first, so uniqueness is queried only for addresses that pass
			// validation.
			if (userNameItems.length == 1 && "email".equalsIgnoreCase(userNameItems[0])) {
				// If only the email is used as username, emails that are not allowed or not unique are filtered out.
				inviteEmails = inviteEmails.stream().filter(e -> isUsernameAllowed(e, context, con)).filter(e -> isUsernameUnique(e, context, con)).collect(Collectors.toSet());
			}
		}

		// When filtering removes everything, sendinvites is set to 0 and unsendinvites and
		// uniqueentries are never written.
		if (inviteEmails.isEmpty()) {
			Log.warn("All provided emails were filtered out because they wouldn't be able to create a SecSignID with the current settings.");
			responseData.put("sendinvites", 0l);
			return;
		}

		Log.info("SignUp: " + inviteEmails.size() + " unique entries were found.");
		responseData.put("uniqueentries", (long) inviteEmails.size());

		// For tenant organizations the list stays empty and no contingent package is attached.
		List<UserContingentSU> userContingentsSU = new LinkedList<>();
		// The empty suffix makes addContingentPackage read plain parameter names such as
		// "simpleSig" and "packagename".
		if (!OrgHierarchy.isTenant(getOrgId(), con)) {
			addContingentPackage(userContingentsSU, "", context);
		}

		// The DAO is given null instead of an empty list when no package was built.
		if (userContingentsSU.isEmpty()) {
			userContingentsSU = null;
			Log.info("SignUp: No User Contingent is assigned to invitation");
		}

		Log.info("SignUp: Checking for pending SignUp invites for the provided emails. If no pending invite is found, a new invite will be created.");
		// A null accessChecker leaves the creating user id null.
		Long userId = null;
		if (accessChecker != null) {
			userId = accessChecker.getCurrentUser().getId();
		}
		// Invites are fetched or created for the normalized set and tied to the resolved
		// configuration's id, so a fallback login configuration is recorded as well.
		final List<SignUpInvite> pendingInvites = DaoFactory
													  .getDao(SignUpInviteDao.class).getOrCreateInvites(inviteEmails, 21, userId, config.getId(), orgId, userContingentsSU, con);
		Log.info("SignUp: Determined a SignUp invite for every provided email.");

		// Only a two-character code is used; otherwise the session language is used, or the
		// locale's language when that is absent.
		String inviteLang = getParam("language");
		if (inviteLang == null || inviteLang.length() != 2) {
			inviteLang = BeanMapper.valueOrElse(getLanguage(), () -> getLocale().getLanguage());
		}

		// Each mail is sent on its own, so one failure is recorded and the loop goes on with the
		// rest.
		final Set<String> failedInvites = new HashSet<>();
		Log.info("SignUp: Start sending invite emails in language '" + inviteLang + "'.");
		for (final SignUpInvite invite : pendingInvites) {
			Log.info("Send new signup invite for email " + invite.getEmail());
			try {
				sendInviteMail(invite.getEmail(), invite.getOtp(), inviteLang, orgId, context, con);
			} catch (final Exception e1) {
				Log.error(e1, "SignUp: Failed to invite '" + invite.getEmail() + "'");
				failedInvites.add(invite.getEmail());
			}
		}

		// Derived from the normalized set, e.g. 5 unique addresses with 1 failed mail give
		// sendinvites 4 and unsendinvites 1.
		Long successfulInvites = (long) (inviteEmails.size() - failedInvites.size());
		Log.info("SignUp: " + successfulInvites + " invites were successfully send, " + failedInvites.size() + " invites couldn't be send.");

		responseData.put("sendinvites", successfulInvites);
		responseData.put("unsendinvites", (long) failedInvites.size());
	}

	/**
	 * An absent parameter gives null, while a present non-numeric one throws
	 * NumberFormatException.
	 */
	private final Long getOptionalLong(final String parameter) {
		final String param = getParam(parameter);
		return param != null ? Long.valueOf(param) : null;
	}

	/**
	 * Appends at most one package built from the request parameters, each name ending in the given
	 * suffix; the caller passes "".
	 */
	private final void addContingentPackage(final List<UserContingentSU> packages, final String number, final RequestContext context) throws ConfigException, SQLException, PortalException {
		// Only a tenant admin session in an organization that has a contingent can attach a
		// package.
		if (!session.isTenantAdmin() || !ServiceLocator.getInstance().getContingentService().hasContingent(getOrgId())) {
			return;
		}
		final Long simpleSig = getOptionalLong("simpleSig" + number);
		final Long advancedSig = getOptionalLong("advancedSig" + number);
		final Long qualifiedSig = getOptionalLong("qualifiedSig" + number);
		final Long simpleRmtSig = getOptionalLong("simpleRmtSig" + number);
		final Long advancedRmtSig = getOptionalLong("advancedRmtSig" + number);
		final Long qualifiedRmtSig = getOptionalLong("qualifiedRmtSig" + number);
		final Long qualifiedRmtSeal = getOptionalLong("qualifiedRmtSeal" + number);
		final Long identification = getOptionalLong("identification" + number);
		final Long qualifiedSeal = getOptionalLong("qualifiedSeal" + number);
		final Long advancedSeal = getOptionalLong("advancedSeal" + number);
		final Long qualifiedSealId = getOptionalLong("qualifiedSealId" + number);
		final Long sms = getOptionalLong("sms" + number);
		final String name = getParam("packagename" + number);

		// The name check runs before validDays is read, so a nameless request never parses
		// "validDays".
		if (name == null || name.isEmpty()) {
			Log.info("Not adding contingent to SignUp because the name is missing. This can happen on custom layouts.");
			return;
		}

		final Long validDays = getOptionalLong("validDays" + number);

		// isValidId treats null as valid, so this holds unless all twelve counts are given and
		// each is zero or negative.
		if (isValidId(simpleSig) ||
				isValidId(advancedSig) ||
				isValidId(qualifiedSig) ||
				isValidId(simpleRmtSig) ||
				isValidId(advancedRmtSig) ||
				isValidId(qualifiedRmtSig) ||
				isValidId(qualifiedRmtSeal) ||
				isValidId(identification) ||
				isValidId(advancedSeal) ||
				isValidId(qualifiedSealId) ||
				isValidId(qualifiedSeal) ||
				isValidId(sms)) {

			Log.info("Adding User Contingent Package " + number + " to Invitation");
			// The package is only built in memory here and is persisted when the caller passes the
			// list to getOrCreateInvites.
			final UserContingentSU contingentPackage = new UserContingentSU();
			contingentPackage.setOrgId(getOrgId());
			contingentPackage.setDateCreated(new Date());
			// The creator is the login user here, while inviteEmails records the current user as
			// the inviter.
			contingentPackage.setCreatedBy(accessChecker.getLoginUser().getUserIdId());

			// Each count follows one pattern: a missing value stores 0 with its unlimited flag
			// true, and a given value is stored as is with the flag false.
			if (simpleSig == null) {
				contingentPackage.setSimpleSig(0L);
				contingentPackage.setUlSimpleSig(true);
			} else {
				contingentPackage.setSimpleSig(simpleSig);
				contingentPackage.setUlSimpleSig(false);
			}

			if (advancedSig == null) {
				contingentPackage.setAdvancedSig(0L);
				contingentPackage.setUlAdvancedSig(true);
			} else {
				contingentPackage.setAdvancedSig(advancedSig);
				contingentPackage.setUlAdvancedSig(false);
			}

			if (advancedSeal == null) {
				contingentPackage.setAdvancedSeal(0L);
				contingentPackage.setUlAdvancedSeal(true);
			} else {
				contingentPackage.setAdvancedSeal(advancedSeal);
				contingentPackage.setUlAdvancedSeal(false);
			}

			if (qualifiedSealId == null) {
				contingentPackage.setQualifiedSealId(0L);
				contingentPackage.setUlQualifiedSealId(true);
			} else {
				contingentPackage.setQualifiedSealId(qualifiedSealId);
				contingentPackage.setUlQualifiedSealId(false);
			}

			if (qualifiedSig == null) {
				contingentPackage.setQualifiedSig(0L);
				contingentPackage.setUlQualifiedSig(true);
			} else {
				contingentPackage.setQualifiedSig(qualifiedSig);
				contingentPackage.setUlQualifiedSig(false);
			}

			if (qualifiedSeal == null) {
				contingentPackage.setQualifiedSeal(0L);
				contingentPackage.setUlQualifiedSeal(true);
			} else {
				contingentPackage.setQualifiedSeal(qualifiedSeal);
				contingentPackage.setUlQualifiedSeal(false);
			}

			if (simpleRmtSig == null) {
				contingentPackage.setSimpleRmtSig(0L);
				contingentPackage.setUlSimpleRmtSig(true);
			} else {
				contingentPackage.setSimpleRmtSig(simpleRmtSig);
				contingentPackage.setUlSimpleRmtSig(false);
			}

			if (advancedRmtSig == null) {
				contingentPackage.setAdvancedRmtSig(0L);
				contingentPackage.setUlAdvancedRmtSig(true);
			} else {
				contingentPackage.setAdvancedRmtSig(advancedRmtSig);
				contingentPackage.setUlAdvancedRmtSig(false);
			}

			if (qualifiedRmtSig == null) {
				contingentPackage.setQualifiedRmtSig(0L);
				contingentPackage.setUlQualifiedRmtSig(true);
			} else {
				contingentPackage.setQualifiedRmtSig(qualifiedRmtSig);
				contingentPackage.setUlQualifiedRmtSig(false);
			}

			if (qualifiedRmtSeal == null) {
				contingentPackage.setQualifiedRmtSeal(0L);
				contingentPackage.setUlQualifiedRmtSeal(true);
			} else {
				contingentPackage.setQualifiedRmtSeal(qualifiedRmtSeal);
				contingentPackage.setUlQualifiedRmtSeal(false);
			}

			if (identification == null) {
				contingentPackage.setIdentification(0L);
				contingentPackage.setUlIdentification(true);
			} else {
				contingentPackage.setIdentification(identification);
				contingentPackage.setUlIdentification(false);
			}

			if (sms == null) {
				contingentPackage.setSms(0L);
				contingentPackage.setUlSms(true);
			} else {
				contingentPackage.setSms(sms);
				contingentPackage.setUlSms(false);
			}

			// validDays may be null when the parameter is absent.
			contingentPackage.setName(name);
			contingentPackage.setValidDays(validDays);
			packages.add(contingentPackage);
		}
	}

	/**
	 * Builds the link from the secret and mails it; exceptions other than AuthException propagate
	 * unchanged to the caller's catch.
	 */
	private final void sendInviteMail(final String email, final String secret, final String language,
			final Long orgId, final RequestContext context, final Connection con)
			throws PortalException, ConfigException {
		Log.info("Sending new signup invite to email " + email);
		// The secret is URL-encoded so that reserved characters survive the query string.
		final String inviteUrl = StringUtils.joinPath(getBaseUrl(), "/") + SignUpUrls.PATH + "?secret=" +
				StringUtils.urlEncode(secret);
		Log.debug("Created the invite URL for the email " + email);

		try {

			// A false return from send is turned into a 500. An AuthException is rethrown as a
			// PortalException with the email in its message.
			if (!EmailSender.create(15, language)
					.setVariable("EMAIL_ADDRESS", email)
					.setVariable("SIGNUP_LINK", inviteUrl)
					.to(email)
					.send(context, con)) {
				throw new PortalException("Can't invite for a signup because the email can't be sent", 500);
			}
		} catch (AuthException e) {
			final String message = "Failed to send the invite signup mail for the email '" + email +
					"'";
			Log.info(message);
			throw new PortalException(message, e);
		}
	}

	/**
	 * Resends the mail for an existing invite of this organization after refreshInvite has run on
	 * it.
	 */
	private final void resendInvite(final @NotNull Long inviteId, final @NotNull Long orgId, final RequestContext context, final Connection con) throws SQLException, ConfigException {
		Objects.requireNonNull(orgId, "Can't resend the signup invite because orgid is null");
		Objects.requireNonNull(inviteId, "Can't resend the signup invite because inviteId is null");
		// The organization passed in must match the session organization.
		if (!getOrgId().equals(orgId)) {
			throw new ConfigException(400, "Invalid orgId");
		}
		final SignUpInvite invite = DaoFactory.getDao(SignUpInviteDao.class)
											  .findById(inviteId, con);
		if (invite == null) {
			throw new ConfigException(400, "Invalid signUpInviteId");
		}
		// A missing invite and one from another organization get the same 400 message, so the
		// response does not reveal which case occurred.
		if (!orgId.equals(invite.getOrgId())) {
			throw new ConfigException(400, "Invalid signUpInviteId");
		}
		// The refresh runs before the mail is sent, so an invite is refreshed even if the send
		// then fails.
		deleteInvite(inviteId, con);
		// Same rule as in inviteEmails: only a two-character code is accepted, then the session
		// language, then the locale.
		final String language = getInviteLanguage(context);

		Log.info("Send new signup invite for email " + invite.getEmail());
		try {
			// Any send failure, including the 500 from a false send, is wrapped in a
			// ConfigException naming the address.
			sendInviteMail(invite.getEmail(), invite.getOtp(), language, orgId, context, con);
		} catch (final Exception e) {
			throw new ConfigException("SignUp: Failed to resend invite for: " + invite.getEmail(), e);
		}
	}

	private String getInviteLanguage(final RequestContext context) {
		String inviteLang = getParam("language");
		// An empty value is also rejected here, which inviteEmails covers only through the length
		// check.
		if (StringUtils.isEmpty(inviteLang) || inviteLang.length() != 2) {
			inviteLang = getLanguage();
		}

		if (inviteLang == null) {
			inviteLang = getLocale()
							 .getLanguage();
		}
		return inviteLang;
	}

	/**
	 * Despite its name, this calls refreshInvite and turns a ConfigException from it into a 400
	 * naming the id.
	 */
	private final void deleteInvite(final Long inviteId, final Connection con) throws SQLException, ConfigException {
		try {
			final SignUpInviteDao inviteDao = DaoFactory.getDao(SignUpInviteDao.class);
			inviteDao.refreshInvite(inviteId, con);
		} catch (final ConfigException e) {
			throw new ConfigException(400, "No signup invite exists in this org with the provided id: " + inviteId, e);
		}
	}

	/**
	 * Reads the whole configuration from request parameters and body, builds the SignUpConf and
	 * its items, and hands both to the config manager in one call.
	 */
	private final void saveConfiguration(final RequestContext context, final Connection con)
			throws ConfigException, SQLException, PortalException {
		// Only the presence of "usecase" is checked here; the name is turned into a number by
		// usecaseFromName below.
		if (!hasParam("usecase")) {
			throw new ConfigException("The provided SignUp config is missing a usecase!");
		}

		final String name = getParam("configname");
		final String rawConfigId = getParam("configid");
		// A blank, "default" or "new" configid leaves the id null for saveConfig.
		Long configId = null;
		if (StringUtils.hasText(rawConfigId) && !StringUtils.isEqualIgnoreCase("default", rawConfigId) &&
				!StringUtils.isEqualIgnoreCase("new", rawConfigId)) {
			configId = Long.valueOf(rawConfigId);
		}
		final Long usecase = (long) SignUpConfigManager.usecaseFromName(getParam("usecase"));
		final Long orgId = getOrgId();
		final String groupIds = getParam("usergroupIDs");
		final List logintypeIds = getListParam("logintypeids");
		String logintypeIdString = null;
		// Both values are required; a missing or non-numeric one fails in Long.valueOf before
		// anything is saved.
		final Long inviteDuration = Long.valueOf(getParam("inviteduration"));
		final Long pubUrlID = Long.valueOf(getParam("pubsignuppath"));
		// Boolean.valueOf gives false for a missing value or any text other than "true" in any
		// case.
		final Boolean enableIdReuse = Boolean.valueOf(getParam("enableidreuse"));
		final Boolean enableDiffMail = Boolean.valueOf(getParam("enabledifferingmail"));
		final Boolean eIdIdentActiv = Boolean.valueOf(getParam("eididentactive"));
		final String lang = getParam("signuplanguage");

		final Long currentUserId = accessChecker.getCurrentUser().getUserIdId();

		// Login type ids are joined with commas, e.g. [3, 5] becomes "3,5"; without the parameter
		// the string stays null.
		if (logintypeIds != null) {
			logintypeIdString = (String) logintypeIds.stream()
												 .map(Object::toString)
												 .collect(Collectors.joining(","));
		}

		// Each list element must be a map holding a "field" map with name, alias, mandatory and
		// username entries.
		final List preGenericSignUpItems = ParamUtils.getList(getRequestBody(), "signupitems");
		final List<SignUpItem> genericSignUpItems = new ArrayList<>();

		for (int i = 0; i < preGenericSignUpItems.size(); i++) {
			final Map singleItem = (Map) ((Map) preGenericSignUpItems.get(i)).get("field");

			final SignUpItem item = new SignUpItem();

			String colName = (String) singleItem.get("name");
			String colAlias = (String) singleItem.get("alias");
			Boolean mand = (Boolean) singleItem.get("mandatory");
			Boolean un = (Boolean) singleItem.get("username");

			// create the custom value
			if ("ext_custom".equals(colName)) {
				// A new custom value is created for each "ext_custom" item, and its id replaces
				// the column name, e.g. id 42 gives "ext_42" with an empty alias.
				Long customValDT = new CustomValueDao(context, getSessionContext()).createCustomValue(con, colAlias, orgId, true);
				if (customValDT == null) {
					throw newException("Failed to create a personDataType for the new custom value!");
				}
				// reset the column name
				colName = "ext_" + customValDT;
				colAlias = "";
			}
			// A username field is always stored as mandatory; the username flag must be present,
			// since it is unboxed here.
			if (un) {
				mand = true;
			}

			// The column index is the item's position in the posted list, so list order sets field
			// order.
			item.setColumnIndex(i);
			item.setColumnName(colName);
			item.setColumnAlias(colAlias);
			item.setMandatoryColumn(mand);
			item.setForUserName(un);

			genericSignUpItems.add(item);
		}

		final SignUpConf result = new SignUpConf();

		result.setName(name);
		result.setUsecase(usecase);
		result.setPubSignUpPath(pubUrlID);
		result.setUserGroupIds(groupIds);
		result.setLoginTypeIds(logintypeIdString);
		result.setInviteDuration(inviteDuration);
		result.setModifiedBy(currentUserId);
		result.setEnableIdReuse(enableIdReuse);
		result.setEnableDiffMail(enableDiffMail);
		result.seteIdIdentActive(eIdIdentActiv);
		result.setLanguageCode(lang);

		// An empty group id string is marked as a null field instead of being stored as an empty
		// value.
		if (StringUtils.isEmpty(groupIds)) {
			// store the empty user group ids as null
			result.setNullFields(new String[]{"userGroupIDs"});
		}

		// A null configId is passed unchanged, leaving the choice between creating and updating to
		// saveConfig.
		ServiceLocator.getInstance().getSignUpConfigManager().saveConfig(configId, result, genericSignUpItems, orgId);
	}

	@Override
	protected void handleDelete(RequestContext context, Connection connection) throws PortalException, SQLException, ConfigException {
		if (!isAuthorizedRequest()) {
			throw invalidRequest();
		}
		// "config" deletes every id given after it, and "invite" deletes a single invite scoped to
		// the session organization.
		if (getParam(0).equalsIgnoreCase("config")) {
			if (!accessChecker.hasAccess("welroren.secsignid.rest.v1.SignUp.deleteSignUpConfiguration", context, connection)) {
				throw new PortalException("User '" + accessChecker.getUserName() + "' is not allowed to get signup configuration.", 403);
			}

			// Deletion runs one id at a time in the given order, so a failure stops the loop at
			// that id.
			Long[] configIds = getIdParams(1);
			for (Long configId : configIds) {
				deleteConfiguration(configId, context, connection);
			}
			responseData.put("msg", "Configs " + Arrays.toString(configIds) + " were deleted.");
		} else if (getParam(0).equalsIgnoreCase("invite")) {
			if (!accessChecker.hasAccess("welroren.secsignid.rest.v1.SignUp.deleteSignUpConfiguration", context, connection)) {
				throw new PortalException("User '" + accessChecker.getUserName() + "' is not allowed to get signup configuration.", 403);
			}
			// The second path segment must be numeric, or Long.valueOf throws.
			final Long idToDelete = Long.valueOf(getParam(1));

			DaoFactory.getDao(SignUpInviteDao.class).deleteInvite(idToDelete, getOrgId(), connection);

		} else {
			throw invalidRequest();
		}
	}

	/**
	 * Deletion is scoped to the session organization through getOrgId().
	 */
	private final void deleteConfiguration(final Long configId, final RequestContext context, final Connection con)
			throws SQLException, ConfigException, PortalException {
		ServiceLocator.getInstance().getSignUpConfigManager().deleteConfig(configId, getOrgId());
		Log.info("The signUpConf with the ID '" + configId + "' was successfully deleted!");
	}

	/**
	 * Returns the inherited allowedCodes without changing them.
	 */
	@Override
	protected Set<Integer> getAllowedActions() {
		return allowedCodes;
	}

	/**
	 * This handler provides no page and always returns null.
	 */
	@Override
	public SessionHandler createPage(Connection conn) {
		return null;
	}

	/**
	 * Null counts as valid, so only a given value of zero or less fails, e.g. null true, 0 false,
	 * 5 true.
	 */
	private final boolean isValidId(final Long id) {
		// Zero and negative values for the contingents are ignored
		return id == null || id.intValue() > 0;
	}
}
