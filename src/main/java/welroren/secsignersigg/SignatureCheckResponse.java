package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

/**
 * Response of the SecPKI API.
 * 
 */
public class SignatureCheckResponse extends SecPKIResponse {
    
	private static final long serialVersionUID = 100004L;

	/**
     * Constructs response instance.
     */
    public SignatureCheckResponse () {
        super ();
    }
    
    /**
     * Constructs response instance.
     * 
     * @param code result code of operation
     * @param body result body
     */
    public SignatureCheckResponse (int code, String body) {
        super (code, body);
    }
}
