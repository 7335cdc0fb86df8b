package welroren.secsignersigg;

import org.bouncycastle.cms.CMSSignedData;

/**
 * <p>A signature embedded in a TIFF document. The server reads no TIFF signatures (the
 * {@link SignedDataParser} makes none); a signature type of TIFF documents extends this one.
 */
public abstract class TiffSignature extends SignedDataWrapper
{
	protected TiffSignature(CMSSignedData signedData)
	{
		// The signed data goes to SignedDataWrapper unchanged.
		super(signedData);
	}

	/** What the TIFF document tells of its signature (the signing date). */
	public abstract TiffDocInfo j();
}
