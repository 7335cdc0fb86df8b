/*
 * Checked exception of the CRUD services that carries a message, an optional cause and an integer
 * error code.
 */
package welroren.secsignersigg;

public class CrudException extends Exception {

	private static final long serialVersionUID = 7286545586832592722L;

	/**
	 * Stays 0 when a constructor without an errorCode is used.
	 */
	private int errorCode;

	public CrudException(String message) {
		super(message);
	}

	public CrudException(String message, Exception exc) {
		super(message, exc);
	}

	public CrudException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public CrudException(String message, int errorCode, Exception exc) {
		super(message, exc);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

}
