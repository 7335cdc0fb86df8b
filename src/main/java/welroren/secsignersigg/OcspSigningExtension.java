package welroren.secsignersigg;

/**
 * <p>The extended key usage of a certificate, as far as the OCSP check reads it: whether it
 * allows signing OCSP responses (id-kp-OCSPSigning, RFC 6960, 4.2.2.2).
 */
public class OcspSigningExtension extends Extension
{
	private final boolean ocspSigning;

	public OcspSigningExtension(boolean ocspSigning)
	{
		// The encoded value stays empty. Only the boolean flag says whether OCSP signing is
		// allowed.
		super(Oid.of(Oid.ID_KP_OCSP_SIGNING), new byte[0]);
		this.ocspSigning = ocspSigning;
	}

	public boolean hasOcspSigning()
	{
		return ocspSigning;
	}
}
