package welroren.secsignersigg;

/**
 * A visual client component that shows results of evidence record verification.
 * 
 */
public interface VerificationResultListener {

    /**
     * Shows the result of evidence record verification to the user.
     * 
     * @param msg
     *            textual representation of the verification result
     * @param success
     *            indicates whether the evidence record could be verified properly
     */
    void showResult(String msg, boolean success);

}
