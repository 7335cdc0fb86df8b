package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

/**
 * Response of the SecPKI API.
 * 
 */
public class HashTreeResponse extends SecPKIResponse {

	/**
	 * SVUID
	 */
	private static final long serialVersionUID = 100006L;

	/**
     * Constructs response instance.
     */
    public HashTreeResponse () {
        super ();
    }
    
    /**
     * Constructs response instance.
     * 
     * @param code result code of operation
     * @param body result body
     */
    public HashTreeResponse (int code, String body) {
        super (code, body);
    }

}
