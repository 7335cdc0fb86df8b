package welroren.secsignersigg;

/**
 * <p>A unit that makes signatures: a signature card in a reader, a soft key, or a remote signer.
 * It signs the requests of a process and tells its certificates.
 */
public interface SignUnit
{
	/**
	 * @return the unit's number, unique in the running program
	 */
	long getId();

	/**
	 * @return the card of a card unit, null for other units
	 */
	AbstractCard getCardType();

	/**
	 * @return the certificate of the signature key, or null if the unit has none
	 */
	Certificate getSignatureCertificate() throws ConfigException;

	/**
	 * @return the certificate of the authentication key, or null if the unit has none
	 */
	Certificate getAuthenticationCertificate() throws ConfigException;

	/**
	 * @return the certificate of the encryption key, or null if the unit has none
	 */
	Certificate getEncryptionCertificate() throws ConfigException;

	/**
	 * @return the signature certificate and the certificates of its issuers known to the unit, the
	 *         signature certificate first
	 */
	Certificate[] getSignerCertificates() throws ConfigException;

	/**
	 * Signs the requests: sets the signature of each (and the report of its check).
	 *
	 * @param requests           the documents with their signature options
	 * @param signParameters     what unlocks the key (the PIN of a card), or null if it is open
	 *                           or unlocked at the reader
	 * @param signerCertificates the certificates the signatures carry, the signer's first; null for
	 *                           {@link #getSignerCertificates()}
	 * @param documents          the records being signed, told the progress
	 * @param securePinEntry     whether the PIN is entered at the reader's PIN pad
	 * @throws ConfigException if a signature cannot be made (a wrong PIN, a cancel, a card error)
	 */
	void sign(SignRequest[] requests, byte[] signParameters, Certificate[] signerCertificates, SignUnitDocuments documents,
		boolean securePinEntry) throws ConfigException;

	/**
	 * Stops a signing in progress; the signing then fails with a ConfigException.
	 */
	void cancel();
}
