package welroren.secsignersigg;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>The signature processes of the server that wait for a remote signature provider (its
 * redirect back, its callback or a check of its state). A process is registered under a new
 * random id and bound to the session of the request that registered it; it is found again by its
 * id from that session only (a process registered outside a session from any), and is dropped once
 * it has timed out.
 */
public final class ProcessStore
{
	/**
	 * One store serves the whole server; the processes of all orgs and sessions share it.
	 */
	private static final ProcessStore INSTANCE = new ProcessStore();

	private static final class Entry
	{
		final SignatureProcessBase process;
		final Long orgId;
		final String sessionId;

		Entry(SignatureProcessBase process, Long orgId, String sessionId)
		{
			this.process = process;
			this.orgId = orgId;
			this.sessionId = sessionId;
		}
	}

	/**
	 * Concurrent map, because requests register, find and drop processes at the same time.
	 */
	private final Map<String, Entry> processes = new ConcurrentHashMap<>();

	private ProcessStore()
	{
	}

	public static ProcessStore getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Registers the process of the org for the session of the current request; the process gets
	 * its id.
	 *
	 * @return the id of the process
	 */
	public String register(SignatureProcessBase process, Long orgId)
	{
		// Timed-out processes are dropped on every register and find; this class has no other
		// clean-up.
		dropTimedOut();
		ApplicationSession session = ServiceLocator.getInstance().findRegistered(ApplicationSession.class);
		String id = UUID.randomUUID().toString();
		// The id is set on the process before it is stored, so a stored process always has it.
		process.setId(id);
		// A null session id marks a process that any session may reach.
		processes.put(id, new Entry(process, orgId, session == null ? null : session.getSessionId()));
		Log.debug("Registered signature process " + id + " of org " + orgId + (session == null ? "" : " for session " + session.getSessionId()));
		return id;
	}

	/**
	 * The process of the id if the session may reach it (it was registered in that session or
	 * outside one) and it has not timed out; else null.
	 */
	public SignatureProcessBase findProcess(String id, String sessionId)
	{
		dropTimedOut();
		// A null id finds nothing instead of failing in the concurrent map.
		Entry entry = id == null ? null : processes.get(id);
		if (entry == null)
		{
			return null;
		}
		// A process bound to a session is hidden from every other session, including a null
		// session id.
		if (entry.sessionId != null && !entry.sessionId.equals(sessionId))
		{
			Log.warn("Session " + sessionId + " asked for signature process " + id + " of org " + entry.orgId + ", which belongs to another session.");
			return null;
		}
		return entry.process;
	}

	private void dropTimedOut()
	{
		processes.values().removeIf(entry -> entry.process.isTimedOut());
	}
}
