package welroren.secpki.bo;

import java.io.Serializable;

/**
 * The result of the check of one certificate of a signature.
 */
public class CertificateCheckResult implements Serializable
{
	/**
	 * The class declares no fields, so an instance carries no check data of its own.
	 */
	private static final long serialVersionUID = 1L;

}
