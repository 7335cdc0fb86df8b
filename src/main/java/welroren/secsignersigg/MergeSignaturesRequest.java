package welroren.secsignersigg;

/**
 * <p>A request to merge detached signatures of one document into one signature: the signature the
 * others' signers are added to, and the others.
 */
public class MergeSignaturesRequest
{
	private byte[] first;
	private byte[][] others;

	/** Sets the signature the others are merged into. */
	public void a(byte[] signature)
	{
		this.first = signature;
	}

	/** Sets the signatures merged into the first one. */
	public void a(byte[][] signatures)
	{
		this.others = signatures;
	}

	/**
	 * The signatures to merge, the one they are merged into first; null if there are none.
	 */
	public byte[][] a()
	{
		// Either part may be null; e.g. a first one and three others give 4.
		int count = (null == first ? 0 : 1) + (null == others ? 0 : others.length);
		if (count == 0)
		{
			return null;
		}
		byte[][] all = new byte[count][];
		int i = 0;
		if (null != first)
		{
			// The first always goes to index 0, ahead of the others.
			all[i++] = first;
		}
		if (null != others)
		{
			// The inner arrays are shared, not copied.
			System.arraycopy(others, 0, all, i, others.length);
		}
		return all;
	}
}
