/*
 * Checked exception that carries an error detail text and, optionally, its cause;
 * SignMeResponseParser throws it for response nodes that are missing or cannot be parsed.
 */
package welroren.secsignersigg;

public class SignMeResponseException extends Exception
{

    private static final long serialVersionUID = -8160382719809911272L;

    public SignMeResponseException(String errorDetail)
    {
        super(errorDetail);
    }

    public SignMeResponseException(String errorDetail, Throwable throwable)
    {
        super(errorDetail, throwable);
    }

}
