package welroren.secsignersigg;

/**
 * The outcome of an eID identification that a workflow step waits for: the session's access
 * checker keeps it per portfolio and step (one for opening the step, one for approving its
 * signature) until the step is done.
 */
public interface EidAbortListener {
}
