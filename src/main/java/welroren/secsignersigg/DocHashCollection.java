package welroren.secsignersigg;

/**
 * <p>The hashes of a document, each under the name or OID of the digest algorithm that made it; a
 * document is signed by its hash collection when the document itself is not sent.
 */
public interface DocHashCollection
{
	/**
	 * Adds the document's hash made with the algorithm.
	 */
	void add(String algorithm, byte[] hash);

	/**
	 * The document's hash made with the algorithm (by its name or OID), or null if the
	 * collection has none.
	 */
	byte[] getHash(String algorithm);
}
