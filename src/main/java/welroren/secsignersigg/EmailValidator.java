package welroren.secsignersigg;

import java.util.regex.Pattern;

/**
 * <p>Checks the form of e-mail addresses; the server's side of the SecSign IDs' auth sessions
 * (their states at the ID server, the login they give), lock tickets and e-mail confirmations.
 */
public class EmailValidator
{
	/** local-part@domain: no spaces, one "@", a domain of dot-separated labels with a top level. */
	private static final Pattern ADDRESS = Pattern.compile("[^@\\s]+@([A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z]{2,}");

	/**
	 * Whether the text is an e-mail address; null is none.
	 */
	public static boolean isValid(String address)
	{
		// 254 characters caps the whole address; the length test runs first, so longer text never
		// reaches the pattern.
		return address != null && address.length() <= 254 && ADDRESS.matcher(address).matches();
	}

	/**
	 * Whether the text is an e-mail address and, with dnsCheck, its domain is known to the DNS.
	 *
	 * @param internetOnly whether the address must be one of the internet (a domain with a top-level
	 *        domain, e.g. not "user@localhost"), as those of external signers
	 */
	public static boolean isValid(String address, boolean dnsCheck, boolean internetOnly)
	{
		if (!isValid(address))
		{
			return false;
		}
		// The domain is the text after the last "@"; the pattern allows only one "@", so it is
		// also the first.
		String domain = address.substring(address.lastIndexOf('@') + 1);
		if (internetOnly && !domain.matches(".+\\.[A-Za-z]{2,}"))
		{
			return false;
		}
		if (dnsCheck)
		{
			try
			{
				// Any resolved address counts, and only UnknownHostException means the domain is
				// unknown; the lookup waits on DNS.
				java.net.InetAddress.getByName(domain);
			}
			catch (java.net.UnknownHostException e)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * The user id (UserId row) the SecSign ID belongs to.
	 *
	 * @throws AuthException with code 2 if there is none, code 10 if it cannot be read
	 */
	public welroren.user.bo.UserId getUserId(welroren.mobile.bo.SecSignID secSignId, java.sql.Connection connection) throws AuthException
	{
		welroren.user.bo.UserId userId;
		try
		{
			userId = DaoFactory.getDao(UserIdRepository.class).findById(secSignId.getUserIdId(), connection);
		}
		catch (java.sql.SQLException e)
		{
			throw new AuthException("Cannot read the user id of SecSign ID " + secSignId.getSecSignId() + ": " + e.getMessage(), 10, e);
		}
		if (userId == null)
		{
			throw new AuthException("SecSign ID " + secSignId.getSecSignId() + " has no user id", 2);
		}
		return userId;
	}

	/**
	 * Deletes the SecSign ID (the user name) of the org; with deleteUserId also the user id behind
	 * it and its group memberships, else the user id stays with its memberships.
	 *
	 * @param reason why it is deleted, for the log; null for none
	 * @throws AuthException with code 2 if the org has no such SecSign ID, 10 if it cannot be deleted
	 */
	public void deleteSecSignId(String secSignId, Long orgId, boolean deleteUserId, String reason, java.sql.Connection connection) throws AuthException
	{
		SecSignIdDao2 dao = DaoFactory.getDao(SecSignIdDao2.class);
		try
		{
			// The SecSign ID is looked up in the given org; the delete pattern then uses the name
			// and org of the row found.
			welroren.mobile.bo.SecSignID found = dao.findByName(secSignId, orgId, false, connection);
			if (found == null)
			{
				throw new AuthException("SecSign ID '" + secSignId + "' not found in org " + orgId + ".", 2);
			}
			welroren.mobile.bo.SecSignID pattern = new welroren.mobile.bo.SecSignID();
			pattern.setSecSignId(found.getSecSignId());
			pattern.setOrgId(found.getOrgId());
			dao.delete(pattern, connection);
			// Memberships are deleted before the user ID row, so no role row is left referring to
			// a removed user ID.
			if (deleteUserId && found.getUserIdId() != null)
			{
				welroren.user.bo.UserRole roles = new welroren.user.bo.UserRole();
				roles.setUserIdId(found.getUserIdId());
				DaoFactory.getDao(UserRoleRepository.class).delete(roles, connection);
				welroren.user.bo.UserId userId = new welroren.user.bo.UserId();
				userId.setId(found.getUserIdId());
				DaoFactory.getDao(UserIdRepository.class).delete(userId, connection);
			}
			Log.info("Deleted SecSign ID '" + found.getSecSignId() + "' of org " + orgId + (reason == null ? "" : ": " + reason));
		}
		catch (java.sql.SQLException | ConfigException e)
		{
			// Database and configuration failures both map to code 10, including failures after
			// the SecSign ID row was already deleted.
			throw new AuthException("Cannot delete SecSign ID '" + secSignId + "': " + e.getMessage(), 10, e);
		}
	}

	// ---- the auth sessions of SecSign IDs (the server's AuthService)

	/**
	 * The state of an auth session at the ID server.
	 *
	 * @throws ConfigException if the settings name no ID server
	 */
	public AuthSessionState getAuthSessionState(long authSessionId, Long orgId) throws AuthException, ConfigException
	{
		return RequestContext.current().getAuthService().getAuthSessionState(authSessionId, orgId);
	}

	/**
	 * The state of the auth session of the login running in the server session. Once the user
	 * accepted it (state 3, authenticated), the user of the SecSign ID logs in in the session, in
	 * the SecSign ID's org; a session with a logged-in user keeps him.
	 *
	 * @throws AuthException with code 2 if the accepted SecSign ID is not the server's, 3 if it is locked
	 * @throws ConfigException if the settings name no ID server
	 */
	public AuthSessionState getAuthSessionStateForSession(long authSessionId, String sessionId, Long orgId) throws AuthException, ConfigException
	{
		AuthSessionState state = getAuthSessionState(authSessionId, orgId);
		ApplicationSession session = RequestContext.current().getSessionManager().getSession(sessionId);
		// Login happens only when all of these hold: state 3, the session exists, nobody is logged
		// in yet, and the session runs this same auth session; otherwise the state is only
		// returned.
		if (state.getState() == 3 && session != null && !session.isLoggedIn() && session.getAuthSessionId() == authSessionId)
		{
			java.sql.Connection connection = ServiceLocator.getService(java.sql.Connection.class);
			// The name reported by the ID server is looked up with no session user; findSecSignId
			// throws code 2 if it is unknown.
			welroren.mobile.bo.SecSignID id = findSecSignId(state.getUsername(), null, connection);
			try
			{
				// Any lock state other than 0 blocks the login, not only state 3.
				if (RequestContext.current().getSecSignIdService().getLockState(id, connection) != 0)
				{
					throw new AuthException("SecSign ID " + id.getSecSignId() + " is locked", 3);
				}
			}
			catch (java.sql.SQLException e)
			{
				throw new AuthException("Cannot read the lock state of SecSign ID " + id.getSecSignId() + ": " + e.getMessage(), 10, e);
			}
			// The user is logged in to the SecSign ID's own org, whatever orgId was passed in.
			session.logIn(id.getOrgId(), id.getUserIdId());
			Log.info("SecSign ID '" + id.getSecSignId() + "' logged in (auth session " + authSessionId + ").");
		}
		return state;
	}

	/**
	 * Cancels an auth session at the ID server.
	 *
	 * @throws ConfigException if the settings name no ID server
	 */
	public boolean cancelAuthSession(long authSessionId, java.net.InetAddress clientAddress, String connectionType, Long orgId,
			java.sql.Connection connection) throws AuthException, ConfigException
	{
		return RequestContext.current().getAuthService().cancelAuthSession(authSessionId, clientAddress, connectionType, orgId, connection);
	}

	// ---- lock tickets and e-mail confirmations of SecSign IDs

	/** Usecase of the UserIdOtp rows that are lock tickets. */
	static final long LOCK_TICKET = 2L;
	/** Usecase of the UserIdOtp rows that confirm a user's new e-mail address. */
	static final long EMAIL_CONFIRMATION = 3L;
	/** How long a ticket is valid: 24 hours. */
	static final long TICKET_LIFETIME_MS = 24L * 60 * 60 * 1000;

	/**
	 * Mails the user of the SecSign ID a new lock ticket: a code, and a link with it, to lock the
	 * SecSign ID irrecoverably (e.g. when the phone is lost). Earlier tickets become invalid.
	 *
	 * @param sessionUser the logged-in user, whose org the SecSign ID is looked up in; null for any org
	 * @throws AuthException with code 2 if there is no such SecSign ID, 17 if its user has no
	 *             e-mail address, 10 if the ticket cannot be stored
	 * @throws ConfigException if the mail cannot be sent
	 */
	public void sendTicket(String secSignId, welroren.mobile.bo.SecSignID sessionUser, java.util.Locale locale,
			welroren.mobile.bo.SecSignID currentUser, java.sql.Connection connection) throws AuthException, ConfigException
	{
		welroren.mobile.bo.SecSignID id = findSecSignId(secSignId, sessionUser, connection);
		String email = null;
		try
		{
			welroren.user.bo.IdProfile pattern = new welroren.user.bo.IdProfile();
			pattern.setUserIdId(id.getUserIdId());
			for (welroren.user.bo.IdProfile profile : DaoFactory.getDao(ProfileFactory.class).find(pattern, connection))
			{
				// With several profiles, the last one that has an address wins; profiles without
				// an address keep the earlier value.
				email = profile.getEmailAddress() != null ? profile.getEmailAddress() : email;
			}
		}
		catch (java.sql.SQLException e)
		{
			throw new AuthException("Cannot read the profile of SecSign ID " + secSignId + ": " + e.getMessage(), 10, e);
		}
		if (email == null)
		{
			throw new AuthException("The user of SecSign ID " + secSignId + " has no e-mail address for the lock ticket", 17);
		}
		// 12 random bytes give 16 Base64 characters with no padding; '+' and '/' become '-' and
		// '_', so the code can go into the link unencoded.
		String code = Base64Codec.encode(RandomBytes.generate(12)).replace('+', '-').replace('/', '_');
		welroren.user.bo.UserIdOtp ticket = new welroren.user.bo.UserIdOtp();
		ticket.setUserIdId(id.getUserIdId());
		ticket.setUsecase(LOCK_TICKET);
		ticket.setOrgId(id.getOrgId());
		ticket.setEmail(email);
		ticket.setOtp(code);
		// The creation time is the only expiry data; loadTicket compares its age with
		// TICKET_LIFETIME_MS.
		ticket.setDateCreated(new java.util.Date());
		try
		{
			// Older lock tickets are deleted before the insert, so only the new code stays valid.
			deleteTickets(id, LOCK_TICKET, connection);
			DaoFactory.getDao(welroren.secsignerext.UserIdOtpDao.class).insert(ticket, connection);
		}
		catch (java.sql.SQLException | QueryException e)
		{
			throw new AuthException("Cannot store the lock ticket of SecSign ID " + secSignId + ": " + e.getMessage(), 10, e);
		}
		DefaultConfigValues settings = RequestContext.current().getConfiguration();
		// Without a configured portal base URL the link is relative, starting with "/rest".
		String link = settings.getProperty(DefaultConfigValues.PORTAL_BASE_URL, "") + "/rest/v1/SecSignIdLock/Lock?SecSignId="
				+ java.net.URLEncoder.encode(id.getSecSignId(), java.nio.charset.StandardCharsets.UTF_8) + "&V=" + code;
		try
		{
			// The mail is sent only after the ticket is stored; if sending fails, the new ticket
			// stays stored and the older ones are already gone.
			new EmailSender(settings).send(settings.getProperty(DefaultConfigValues.MAIL_SENDER_ADDRESS), java.util.List.of(email),
					"Lock your SecSign ID " + id.getSecSignId(),
					"Someone asked to lock the SecSign ID " + id.getSecSignId() + " for good. If it was you, open " + link
							+ " or enter the lock code " + code + ". The SecSign ID cannot be used again once it is locked.\n"
							+ "The code is valid for 24 hours. If you did not ask for it, ignore this mail.");
		}
		catch (PortalException e)
		{
			throw new ConfigException("Cannot mail the lock ticket of SecSign ID " + secSignId + ": " + e.getMessage(), e);
		}
		Log.info("Sent a lock ticket for SecSign ID '" + id.getSecSignId() + "' to " + email + ".");
	}

	/**
	 * Checks a lock code: it must be the code of the SecSign ID's newest lock ticket, which must
	 * not be older than 24 hours.
	 *
	 * @param beforeLock whether the check is the one right before the lock (for the log)
	 * @throws AuthException with code 2 if there is no such SecSign ID, 6 if the code is wrong or
	 *             expired
	 */
	public void validateTicket(String secSignId, welroren.mobile.bo.SecSignID sessionUser, String code, boolean beforeLock) throws AuthException
	{
		java.sql.Connection connection;
		try
		{
			// The connection is resolved here instead of being passed in, unlike the other ticket
			// methods.
			connection = ServiceLocator.getInstance().getResolver().getService(java.sql.Connection.class);
		}
		catch (PortalException | DependencyException e)
		{
			throw new AuthException("No database connection to check the lock code: " + e.getMessage(), 10, e);
		}
		// With required true, loadTicket throws code 6 when there is no fresh ticket, so ticket is
		// never null below.
		welroren.user.bo.UserIdOtp ticket = loadTicket(secSignId, sessionUser, true, connection);
		// A matching code does not use up the ticket; it stays until lockTicket deletes it or it
		// expires.
		if (!ticket.getOtp().equals(code))
		{
			throw new AuthException("The lock code for SecSign ID " + secSignId + " is wrong", 6);
		}
		Log.info("The lock code for SecSign ID '" + secSignId + "' is valid" + (beforeLock ? "; locking it." : "."));
	}

	/**
	 * The newest lock ticket of the SecSign ID that has not expired.
	 *
	 * @param required whether having none throws, else null is returned
	 * @throws AuthException with code 2 if there is no such SecSign ID, 6 if there is no ticket and
	 *             one is required
	 */
	public welroren.user.bo.UserIdOtp loadTicket(String secSignId, welroren.mobile.bo.SecSignID sessionUser, boolean required,
			java.sql.Connection connection) throws AuthException
	{
		welroren.mobile.bo.SecSignID id = findSecSignId(secSignId, sessionUser, connection);
		welroren.user.bo.UserIdOtp pattern = new welroren.user.bo.UserIdOtp();
		pattern.setUserIdId(id.getUserIdId());
		pattern.setUsecase(LOCK_TICKET);
		welroren.user.bo.UserIdOtp newest = null;
		try
		{
			for (welroren.user.bo.UserIdOtp ticket : DaoFactory.getDao(welroren.secsignerext.UserIdOtpDao.class).find(pattern, connection))
			{
				// The newest ticket is chosen by creation time; on equal times the first one found
				// is kept.
				if (newest == null || ticket.getDateCreated().after(newest.getDateCreated()))
				{
					newest = ticket;
				}
			}
		}
		catch (java.sql.SQLException e)
		{
			throw new AuthException("Cannot read the lock tickets of SecSign ID " + secSignId + ": " + e.getMessage(), 10, e);
		}
		// Only the newest ticket's age is checked; if it is older than 86,400,000 ms (24 h), none
		// counts.
		if (newest != null && System.currentTimeMillis() - newest.getDateCreated().getTime() > TICKET_LIFETIME_MS)
		{
			newest = null;
		}
		if (newest == null && required)
		{
			throw new AuthException("There is no valid lock ticket for SecSign ID " + secSignId, 6);
		}
		return newest;
	}

	/**
	 * Locks the SecSign ID of the ticket irrecoverably (lock state 3) and removes its lock
	 * tickets.
	 *
	 * @param reason, clientHost, userAgent, comment what is known of the request, each null if not
	 *            known (logged)
	 * @throws AuthException with code 10 if the SecSign ID cannot be changed
	 */
	public void lockTicket(welroren.user.bo.UserIdOtp ticket, String reason, String clientHost, String userAgent, String comment,
			java.util.Locale locale, welroren.mobile.bo.SecSignID lockedBy, java.sql.Connection connection) throws AuthException
	{
		try
		{
			SecSignIdDao2 dao = DaoFactory.getDao(SecSignIdDao2.class);
			// The SecSign ID is found by the ticket's user ID, not by name or org.
			welroren.mobile.bo.SecSignID id = dao.findByUserIdId(ticket.getUserIdId(), connection);
			// Lock state 3 is written before the tickets are deleted; the tickets themselves lock
			// nothing.
			id.setLockState(3);
			dao.update(id, connection);
			deleteTickets(id, LOCK_TICKET, connection);
			Log.warn("SecSign ID '" + id.getSecSignId() + "' locked irrecoverably with its lock ticket"
					+ (lockedBy == null ? "" : " by " + lockedBy.getSecSignId()) + (reason == null ? "" : ", reason: " + reason)
					+ (clientHost == null ? "" : ", from " + clientHost) + (userAgent == null ? "" : " (" + userAgent + ")")
					+ (comment == null ? "" : ": " + comment) + ".");
		}
		catch (java.sql.SQLException | ConfigException e)
		{
			throw new AuthException("Cannot lock the SecSign ID of user id " + ticket.getUserIdId() + ": " + e.getMessage(), 10, e);
		}
	}

	/**
	 * Confirms a user's new e-mail address with the ticket mailed to it: the address of the
	 * ticket becomes the address of the user's profile, and the ticket is used up.
	 *
	 * @param note a note for the log, or null
	 * @throws AuthException with code 6 if there is no such ticket or it expired, 10 if the
	 *             profile cannot be changed
	 */
	public void sendConfirmation(String ticket, welroren.mobile.bo.SecSignID sessionUser, java.util.Locale locale,
			welroren.mobile.bo.SecSignID currentUser, String note, java.sql.Connection connection) throws AuthException
	{
		// A null ticket gets the same code and text as an unknown one, so callers cannot tell the
		// two apart.
		if (ticket == null)
		{
			throw new AuthException("The e-mail confirmation ticket is unknown or expired", 6);
		}
		welroren.user.bo.UserIdOtp pattern = new welroren.user.bo.UserIdOtp();
		pattern.setOtp(ticket);
		// The match uses code and usecase, so a lock ticket with the same code is not taken as a
		// confirmation.
		pattern.setUsecase(EMAIL_CONFIRMATION);
		try
		{
			welroren.secsignerext.UserIdOtpDao tickets = DaoFactory.getDao(welroren.secsignerext.UserIdOtpDao.class);
			java.util.List<welroren.user.bo.UserIdOtp> found = tickets.find(pattern, connection);
			// If several rows share the code, only the first is checked for age and used.
			if (found.isEmpty() || System.currentTimeMillis() - found.get(0).getDateCreated().getTime() > TICKET_LIFETIME_MS)
			{
				throw new AuthException("The e-mail confirmation ticket is unknown or expired", 6);
			}
			welroren.user.bo.UserIdOtp confirmed = found.get(0);
			// The address to set and the row match are kept apart: the ticket's address goes onto
			// the profiles of the ticket's user ID.
			welroren.user.bo.IdProfile values = new welroren.user.bo.IdProfile();
			values.setEmailAddress(confirmed.getEmail());
			welroren.user.bo.IdProfile where = new welroren.user.bo.IdProfile();
			where.setUserIdId(confirmed.getUserIdId());
			DaoFactory.getDao(ProfileFactory.class).update(values, where, connection);
			// The ticket is deleted by its own ID, so it cannot confirm a second time.
			welroren.user.bo.UserIdOtp used = new welroren.user.bo.UserIdOtp();
			used.setId(confirmed.getId());
			tickets.delete(used, connection);
			Log.info("Confirmed the e-mail address " + confirmed.getEmail() + " of user id " + confirmed.getUserIdId()
					+ (note == null ? "." : ": " + note));
		}
		catch (java.sql.SQLException | QueryException | ConfigException e)
		{
			throw new AuthException("Cannot confirm the e-mail address: " + e.getMessage(), 10, e);
		}
	}

	private static welroren.mobile.bo.SecSignID findSecSignId(String secSignId, welroren.mobile.bo.SecSignID sessionUser,
			java.sql.Connection connection) throws AuthException
	{
		welroren.mobile.bo.SecSignID id;
		try
		{
			// Without a session user the org is null, which searches any org, as sendTicket
			// documents.
			id = DaoFactory.getDao(SecSignIdDao2.class).findByName(secSignId, sessionUser == null ? null : sessionUser.getOrgId(), false, connection);
		}
		catch (java.sql.SQLException | ConfigException e)
		{
			throw new AuthException("Cannot read SecSign ID " + secSignId + ": " + e.getMessage(), 10, e);
		}
		if (id == null)
		{
			throw new AuthException("SecSign ID " + secSignId + " does not exist", 2);
		}
		return id;
	}

	private static void deleteTickets(welroren.mobile.bo.SecSignID id, long usecase, java.sql.Connection connection)
			throws java.sql.SQLException, ConfigException
	{
		welroren.user.bo.UserIdOtp pattern = new welroren.user.bo.UserIdOtp();
		pattern.setUserIdId(id.getUserIdId());
		pattern.setUsecase(usecase);
		// Every ticket of that user and usecase is removed, whatever its age.
		DaoFactory.getDao(welroren.secsignerext.UserIdOtpDao.class).delete(pattern, connection);
	}
}
