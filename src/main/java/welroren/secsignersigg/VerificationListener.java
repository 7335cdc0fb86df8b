/*
 * Callback receiving a verification outcome, its text, encoded evidence records and signer emails.
 */
package welroren.secsignersigg;

public interface VerificationListener {
    public void onVerificationResult(boolean success, String result, byte[][] evidenceRecord, String[] signerEmails);
}
