package welroren.secsignersigg;

/**
 * <p>What sign-me is asked to sign for a document: the document's MIME type, the form of the
 * signature made with the signature value over its hash, whether it is a seal, and whether the
 * signer is named by his identity id (else by his user name). sign-me gets it with the hash of
 * each document of a sign process.
 */
public final class SignMeSigner
{
	private SignMeSigner()
	{
	}

	/**
	 * @param digitalSeal whether the document is sealed remotely
	 * @param anyDigitalSeal whether the document is sealed (remotely or locally)
	 * @param bySignerIdentity whether the signer is named by his identity id
	 */
	public static String createContent(byte[] document, SignatureFormat format, boolean digitalSeal, boolean anyDigitalSeal,
			boolean bySignerIdentity)
	{
		// PDF is checked before XML; anything else is sent as octet-stream.
		String mimeType = StringUtils.isPdf(document) ? "application/pdf"
				: StringUtils.isXml(document, null) ? "application/xml" : "application/octet-stream";
		// A remote seal wins over a local one, e.g.
		// "application/pdf;format=<format>;seal=remote;signer=identity", where format is the
		// format's toString.
		return mimeType + ";format=" + format + ";seal=" + (digitalSeal ? "remote" : anyDigitalSeal ? "local" : "none")
				+ ";signer=" + (bySignerIdentity ? "identity" : "username");
	}
}
