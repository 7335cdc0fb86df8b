package welroren.secsignersigg;

/**
 * <p>The document a portfolio history entry is about: its name and the hash of its content (and
 * the hash's algorithm), which the entry's message records.
 */
public class HistoryDetails
{
	private final String name;
	private final String hash;
	private final String algorithm;

	public HistoryDetails(String name, String hash, String algorithm)
	{
		this.name = name;
		this.hash = hash;
		this.algorithm = algorithm;
	}

	/**
	 * The text of the details, e.g. "contract.pdf (SHA-256: 3A:7F:...)".
	 */
	@Override
	public String toString()
	{
		// A null name, algorithm or hash shows up as the text "null"; nothing is formatted here.
		return name + " (" + algorithm + ": " + hash + ")";
	}
}
