package welroren.secsignersigg;

/**
 * <p>The audit trail of the request's user: each operation (a REST method) he calls is recorded in
 * the server's log with his org and user.
 */
@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class AuditService
{
	@Inject
	private ApplicationSession session;

	/**
	 * Records that the user called the operation.
	 */
	public void record(String operation)
	{
		// The call is only written to the log; nothing is stored through AuditLog here.
		Log.info("Audit: user id " + session.getUserIdId() + " of org " + session.getOrgId() + " (session " + session.getSessionId() + ") called "
			+ operation);
	}
}
