package welroren.secsignersigg;

import org.bouncycastle.cms.CMSSignedData;

/**
 * <p>An XML signature (XMLDSig, XAdES) embedded in an XML document. The server reads no XML
 * signatures (the {@link SignedDataParser} makes none); a signature type of XML documents
 * extends this one.
 */
public abstract class XmlDSigSignature extends SignedDataWrapper
{
	/**
	 * This takes the CMS signed data, as every SignedDataWrapper does, and subclasses add the XML
	 * parts.
	 */
	protected XmlDSigSignature(CMSSignedData signedData)
	{
		super(signedData);
	}

	/** The Id of the signer's Signature element. */
	public abstract String z(int index);

	/** The XML document with its signatures. */
	public abstract XmlDocument i();
}
