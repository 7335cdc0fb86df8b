package welroren.secsignersigg;

/**
 * <p>One session of a SecSign ID as {@link SecSignIdSessionList} carries it: its own nested
 * sequence, passed on as it came.
 */
public class SecSignIdSession
{
	private final ASNSequence sequence;

	/**
	 * The given sequence is kept as it is and not checked. Null is accepted.
	 */
	public SecSignIdSession(ASNSequence sequence)
	{
		this.sequence = sequence;
	}

	public ASNSequence toASNSequence()
	{
		return sequence;
	}
}
