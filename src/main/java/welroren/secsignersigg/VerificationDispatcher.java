package welroren.secsignersigg;

public class VerificationDispatcher {

    /** visual representation */
    private VerificationTabController tabController;
    
    /** client component, waiting for computation results */
    private VerificationListener listener;

    /**
     * Connects the dialog's controller with the client component that waits for the result.
     */
    public VerificationDispatcher(VerificationTabController tabController, VerificationListener listener) {
        this.tabController = tabController;
        this.listener = listener;
    }

    /**
     * Hides the dialog frame before handing the result to the client listener.
     */
    protected void notifyListener(boolean success, String msg, byte[][] evidenceRecord, String[] signerEmails) {
    	tabController.setFrameVisible(false);
        listener.onVerificationResult(success, msg, evidenceRecord, signerEmails);
    }

}
