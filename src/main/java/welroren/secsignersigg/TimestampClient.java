package welroren.secsignersigg;

/**
 * <p>A client of a time stamp authority (RFC 3161).
 */
public interface TimestampClient
{
	/**
	 * @param data the data to stamp (its SHA-256 hash is sent), or null if the hash is given
	 * @param hash the hash to stamp (SHA-1, SHA-256, SHA-384 or SHA-512 by its length), or null
	 * @return the time stamp token over the hash
	 * @throws ConfigException if the authority cannot be reached or refuses
	 */
	TimestampToken requestTimestamp(byte[] data, byte[] hash) throws ConfigException;
}
