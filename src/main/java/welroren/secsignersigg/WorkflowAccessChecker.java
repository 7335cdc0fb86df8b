package welroren.secsignersigg;

import java.sql.SQLException;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Per-step access checks for workflow portfolios. Each factor (OTP, password, eID) is checked
 * separately for opening a step and for approving a signature.
 */
public interface WorkflowAccessChecker {

    // OTP

    /**
     * Returns whether step access has to be protected by OTP to a step.
     *
     * @param workflPortfolio
     *            The workflow portfolio.
     * @param workflPfStep
     *            The workflow step. May be null if the portfolio is step independent.
     * @return Whether step access has to be protected by OTP.
     * @throws PortalException
     * @throws SQLException
     */
    boolean isOtpStepAccessRequired(WorkflPortfolio workflPortfolio, WorkflPfStep workflPfStep)
        throws SQLException, PortalException;

    /**
     * Returns if signature access has to be protected by OTP to a step.
     *
     * @param workflPortfolio
     *            The workflow portfolio.
     * @param workflPfStep
     *            The workflow step. May be null if the portfolio is step independent.
     * @return Whether signature access has to be protected by OTP.
     * @throws PortalException
     * @throws SQLException
     */
    boolean isOtpSigApprovalRequired(WorkflPortfolio workflPortfolio, WorkflPfStep workflPfStep)
        throws SQLException, PortalException;

    // Password

    boolean isPasswordStepAccessRequired(WorkflPortfolio workflPortfolio, WorkflPfStep workflPfStep)
        throws SQLException, PortalException;

    /**
     * Marks the password check for this portfolio and step as not passed, so the user has to
     * authenticate again.
     */
    void clearPasswordStepAccess(WorkflPortfolio workflPortfolio, WorkflPfStep workflPfStep);

    boolean isPasswordSigApprovalRequired(WorkflPortfolio workflPortfolio, WorkflPfStep workflPfStep)
        throws SQLException, PortalException;

    void clearPasswordSigApproval(WorkflPortfolio workflPortfolio, WorkflPfStep workflPfStep);

    // eID

    boolean isEidStepAccessRequired(WorkflPortfolio workflPortfolio, WorkflPfStep workflPfStep)
        throws SQLException, PortalException;

    void clearEidStepAccess(WorkflPortfolio workflPortfolio, WorkflPfStep workflPfStep);

    boolean isEidSigApprovalRequired(WorkflPortfolio workflPortfolio, WorkflPfStep workflPfStep)
        throws SQLException, PortalException;

    void clearEidSigApproval(WorkflPortfolio workflPortfolio, WorkflPfStep workflPfStep);

    /**
     * Returns the stored eID response for this portfolio and step, or null if none is stored.
     */
    EidAbortListener getEidResponseForStepAccess(Long portfolioId, Long stepId);

    EidAbortListener getEidResponseForSigApproval(Long portfolioId, Long stepId);

    void setEidResponseForStepAccess(EidAbortListener eidResponse, Long portfolioId, Long stepId);

    void setEidResponseForSigApproval(EidAbortListener eidResponse, Long portfolioId, Long stepId);

    /**
     * Drops every cached OTP, password, eID and eID-response entry for this portfolio and step.
     */
    void clearAccessState(WorkflPortfolio workflPortfolio, WorkflPfStep workflPfStep);

    // OTPs

    String getStepAccessOtp(Long portfolioId, Long stepId);

    String getSigApprovalOtp(Long portfolioId, Long stepId);

    /**
     * The "Sent" variants store the OTP that was issued, separately from the OTP the user entered.
     */
    String getStepAccessOtpSent(Long portfolioId, Long stepId);

    String getSigApprovalOtpSent(Long portfolioId, Long stepId);

    void setStepAccessOtp(String otp, Long portfolioId, Long stepId);

    void setSigApprovalOtp(String otp, Long portfolioId, Long stepId);

    void setStepAccessOtpSent(String otpSent, Long portfolioId, Long stepId);

    void setSigApprovalOtpSent(String otpSent, Long portfolioId, Long stepId);

    /**
     * True when either step access or signature approval requires the same signer.
     */
    boolean isSameSignerRequired(WorkflPfStep workflPfStep);
}
