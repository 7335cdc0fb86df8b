package welroren.secsignersigg;

import java.math.BigInteger;
import java.util.Date;

/**
 * <p>A certificate whose revocation status can be asked for (OCSP, RFC 6960): its issuer and
 * serial number name it, its extensions say where to ask.
 */
public interface BaseCertificate
{
	/**
	 * The issuer and serial number together name the certificate in an OCSP request.
	 */
	SubjectName getIssuer();

	BigInteger getSerialNumber();

	/**
	 * The extensions for the OID (see {@link Extension#find}), or null for none.
	 */
	Extension[] getExtensions(Oid oid);

	Date getValidNotAfter();

	byte[] getEncoded();
}
