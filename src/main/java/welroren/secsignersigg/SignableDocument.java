package welroren.secsignersigg;

/**
 * <p>A document that can be handed to a signature service: its content type, the hash of its
 * plain content with the hash's algorithm, its name, and the signature it got back.
 */
public interface SignableDocument
{
	/**
	 * The MIME type of the content, or null if not known.
	 */
	public String getMimeType();

	/**
	 * The ID of the stored document the content belongs to, or null.
	 */
	public Long getDocumentId();

	/**
	 * The hash of the plain content, or null if none was taken.
	 */
	public byte[] getHash();

	/**
	 * The algorithm of the hash.
	 */
	public HashInfo getHashInfo();

	/**
	 * The interface has no getter for the name, so how the name is used is up to the implementing
	 * class.
	 */
	public void setName(String name);

	/**
	 * Sets the signed attributes (DER) that go with the document's hash into its signature (see
	 * {@link SignatureAttributeBuilder}).
	 */
	public void setAttributes(byte[] attributes);

	/**
	 * The signature the signature service made, or null before signing.
	 */
	public byte[] getSignature();
}
