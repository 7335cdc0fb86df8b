/*
 * Handles the irreversible locking of a SecSign ID through an emailed ticket, plus email
 * confirmation, in a REST handler that allows load and store. The first path parameter selects the
 * action. A POST "Lock" with only SecSignId mails a lock ticket. A GET "Lock" with ticket V
 * validates it with the final flag false. A POST "Lock" with both SecSignId and V validates with
 * the flag true, then loads the ticket and locks the ID. A GET "EmailConfirmation" with V sends a
 * confirmation, and createPage serves a dedicated page for that action.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class SecSignIdLockHandler extends AbstractRestHandler implements LockingHandler {
	@Override
	protected Set<Integer> getAllowedActions() {
		return loadStoreActions;
	}

	@Override
	protected void load(RequestContext context, Connection conn) throws PortalException, ConfigException {
		// A missing action is a bad request, and in load so is any action other than the two
		// handled.
		String action = getParam(0);
		if (action == null)
			throw badRequest();

		if (action.equals("Lock")) {
			String secSignId = getParam("SecSignId");
			String ticket = getParam("V");

			// A blank ticket makes the GET a no-op that leaves result untouched.
			if (StringUtils.isNotBlank(ticket))
				checkLockTicket(secSignId, ticket, context, conn);
		}
		else if (action.equals("EmailConfirmation")) {
			String ticket = getParam("V");

			if (StringUtils.isNotBlank(ticket))
				confirmEmail(ticket, context, conn);
		}
		else
			throw badRequest();
	}

	@Override
	protected void handlePost(RequestContext context, Connection conn) throws PortalException {
		// Only "Lock" is handled here; any other non-null action returns without setting result.
		String action = getParam(0);
		if (action == null)
			throw badRequest();

		if (action.equals("Lock")) {
			String secSignId = getParam("SecSignId");
			String lockCode = getParam("V");

			// If either value is blank the ticket is sent instead. This includes a blank SecSignId
			// with V present, where sendLockTicket receives that blank id.
			if (StringUtils.isNotBlank(secSignId) && StringUtils.isNotBlank(lockCode)) {
				result = lockSecSignId(secSignId, lockCode, context, conn);
			}
			else {
				result = sendLockTicket(secSignId, context, conn);
			}
		}		
	}

	@Override
	protected void handleDelete(RequestContext context, Connection conn) throws PortalException {
		throw unsupportedOperation();
	}

	private final void confirmEmail(String ticket, RequestContext context, Connection conn) throws ConfigException, PortalException {
		try {
			getEmailValidator().sendConfirmation(ticket, getSessionUser(), getLocale(), getContext().getCurrentUser(),
					null, conn);
		}
		catch (AuthException ae) {
			// The error is reported with message 50006001, carrying the exception text, before a
			// 500 is thrown.
			reportError(ErrorMessages.format(getSessionUser(), 50006001, new String[]{ae.getMessage()}));
			throw new PortalException("Could not check email confirmation ticket: " + ae.getMessage(), 500, ae);
		}
	}

	private final Map<String, Object> lockSecSignId(String secSignId, String ticket, RequestContext context, Connection conn) throws PortalException {
		// always do a validation before locking
		EmailValidator validator = getEmailValidator();

		try {
			// If validation fails the method throws, so lockTicket below never runs.
			validator.validateTicket(secSignId, getSessionUser(), ticket, true);
		}
		catch (AuthException ae) {
			Log.error(ae, "Final lock ticket check failed for SecSignID '" + secSignId + "'");
			// Auth code 6 maps to portal code 6000002 and every other auth code to 6000001.
			if (ae.getCode() == 6) {
				throw new PortalException(ae.getMessage(), 6000002, ae);
			}
			else {
				throw new PortalException(ae.getMessage(), 6000001, ae);
			}
		}
		catch (Exception ex) {
			Log.error("Final lock ticket check failed for SecSignID '" + secSignId + "'");
			throw new PortalException(ex.getMessage(), 6000001, ex);
		}

		try {
			// The ticket is loaded fresh for this SecSign ID and handed straight to lockTicket.
			validator.lockTicket(
					validator.loadTicket(secSignId, getSessionUser(), true, conn),
					null, null, null, null, getLocale(), getContext().getCurrentUser(),
					conn);

			// Success is reported through message 50006000 with the SecSign ID as its argument.
			reportError(ErrorMessages.format(getSessionUser(), 50006000, new String[]{secSignId}));
			Log.info("SecSign ID '" + secSignId + "' has been locked irrecoverably!");

			// The result is a one-entry immutable map, {"locked": true}.
			return Collections.singletonMap("locked", Boolean.TRUE);
		}
		catch (Exception ex) {
			Log.error("Could not lock SecSignID '" + secSignId + "'");

			throw new PortalException(ex.getMessage(), ex);
		}
	}

	private final void checkLockTicket(String secSignId, String lockCode, RequestContext context, Connection conn) throws PortalException {
		try {
			// Same error mapping as lockSecSignId, but the final flag is false and nothing is
			// locked.
			getEmailValidator().validateTicket(secSignId, getSessionUser(), lockCode, false);
		}
		catch (AuthException ae) {
			Log.error(ae, "Lock ticket check failed for SecSignID '" + secSignId + "'");
			if (ae.getCode() == 6) {
				throw new PortalException(ae.getMessage(), 6000002, ae);
			}
			else {
				throw new PortalException(ae.getMessage(), 6000001, ae);
			}
		}
		catch (Exception ex) {
			Log.error("Lock ticket check failed for SecSignID '" + secSignId + "'");
			throw new PortalException(ex.getMessage(), 6000001, ex);
		}
	}

	private final Map<String, Object> sendLockTicket(String secSignId, RequestContext context, Connection conn) throws PortalException {
		try {
			getEmailValidator().sendTicket(secSignId, getSessionUser(), getLocale(), getContext().getCurrentUser(), conn);
		}
		catch (AuthException ae) {
			// Auth code 2 maps to 2000000 and 16 to 2000011. Code 17 maps to 6500000 with the ID
			// as a message argument, and any other code to 500. Config errors also give 500.
			switch (ae.getCode()) {
			case 2:
				throw new PortalException("Cannot send mail with lock ticket to lock SecSign ID: " + ae.getMessage(),
						2000000, ae);
			case 16:
				throw new PortalException("Cannot send mail with lock ticket to lock SecSign ID: " + ae.getMessage(),
						2000011, ae);
			case 17:
				throw new PortalException("Cannot send mail with lock ticket to lock SecSign ID: " + ae.getMessage(),
						6500000, new String[] { secSignId }, ae);
			default:
				throw new PortalException("Cannot send mail with lock ticket to lock SecSign ID: " + ae.getMessage(),
						500, ae);
			}
		}
		catch (ConfigException ce) {
			throw new PortalException("Cannot send mail with lock ticket to lock SecSign ID: " + ce.getMessage(),
					500, ce);
		}

		// Returns the result field as it already stands, so the POST keeps whatever result held.
		return result;
	}

	@Override
	public SessionHandler createPage(Connection conn) {
		// Only "EmailConfirmation" gets its own page; every other action uses the default page.
		if ("EmailConfirmation".equals(getParam(0)))
			return new EmailConfirmationPage(this);
		else
			return super.createPage(conn);
	}
}
