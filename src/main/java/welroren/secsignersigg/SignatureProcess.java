package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Handles the status of an ongoing signature process.
 */
public class SignatureProcess extends SignatureProcessBase {
    /** The subject. */
    private String subject;
    /** The ID of the current request. */
    private Long requestId;
    /** The result of the last performed signature process. */
    private SignatureResult result;
    /** The current signature attachment. */
    private SignatureAttachment attachment;
    /** The status of the signature process. */
    private ProcessStatus status;
    /** An optional data map; a copy of the given map is stored. */
    private Map<String, Object> data;
    /** Indicates if the current task has been fully completed */
    private boolean completed;
    /** The answer of the finished process (its state and signatures' check), kept for later checks. */
    private Map<String, Object> resultMap;
    /** The workflow action type the signer chose, or null to take that of the documents. */
    private Integer chosenActionType;
    /** The remote signature provider the process runs at, and the provider's id of it. */
    private Long providerId;
    private String remoteProcessId;
    /** Whether the process still waits for the remote signature provider. */
    private boolean pending = true;

    public SignatureProcess(Long orgId) {
        super(orgId);
    }

    /**
     * Gets the subject.
     *
     * @return The subject
     */
    public String getSubject() {
        return subject;
    }

    /**
     * Sets the subject.
     *
     * @param subject The subject
     */
    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * Gets the ID of the current request.
     *
     * @return The request ID
     */
    public Long getRequestId() {
        return requestId;
    }

    /**
     * Sets the ID of the current request.
     *
     * @param requestId The request ID
     */
    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    /**
     * Sets the status of the signature process.
     *
     * @param status The status
     */
    public void setStatus(ProcessStatus status) {
        this.status = status;
    }

    /**
     * Gets the status of the signature process.
     *
     * @return The status
     */
    public ProcessStatus getStatus() {
        return status;
    }

    /**
     * Gets the data.
     *
     * @return The data
     */
    public Map<String, Object> getData() {
        return this.data;
    }

    /**
     * Sets the data.
     *
     * @param m The data
     */
    public void setData(Map<String, Object> m) {
        // Stores a copy so later changes to the caller's map do not affect this process. A null
        // map throws a NullPointerException.
        this.data = new HashMap<>(m);
    }

    /**
     * Gets the result of the last signature process.
     *
     * @return The result
     */
    public SignatureResult getSignatureResult() {
        return result;
    }

    /**
     * Sets the result of the last signature process.
     *
     * @param result The result
     */
    public void setSignatureResult(SignatureResult result) {
        this.result = result;
    }

    /**
     * Gets the current signature attachment.
     *
     * @return The attachment
     */
    public SignatureAttachment getAttachment() {
        return attachment;
    }

    /**
     * Sets the current signature attachment.
     *
     * @param attachment The attachment
     */
    public void setAttachment(SignatureAttachment attachment) {
        this.attachment = attachment;
    }

    @Override
    public synchronized void reset() {
        super.reset();

        if (this.data != null) {
            this.data.clear();
            this.data = null;
        }
        if (this.result != null) {
            result.release();
            this.result = null;
        }
    }

    @Override
    public boolean hasError() {
        // Also counts an error status as an error, even when no error message was set.
        return StringUtils.isNotEmpty(getErrorMessage()) || ProcessStatus.NOK_ERROR == getStatus();
    }

    @Override
    public boolean isCancelled() {
        return ProcessStatus.CANCELLED == getStatus();
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    /**
     * The answer of the finished process, or null while it runs.
     */
    public Map<String, Object> getResult() {
        return resultMap;
    }

    public void setResult(Map<String, Object> resultMap) {
        this.resultMap = resultMap;
    }

    public void setChosenActionType(Integer chosenActionType) {
        this.chosenActionType = chosenActionType;
    }

    /**
     * The workflow action type of the process: the one the signer chose, else that of the first
     * document, else that of the step the first document is signed in; null if none is known.
     */
    public Integer getActionType(Connection connection) throws SQLException {
        if (chosenActionType != null) {
            return chosenActionType;
        }
        if (CollectionUtils.isEmpty((Collection) signers)) {
            return null;
        }
        DocumentHash first = signers.get(0);
        if (first.getActionTypeId() != null) {
            return first.getActionTypeId();
        }
        return first.getSignatureProfile() == null ? null : first.getSignatureProfile().getActionType(connection);
    }

    public Long getProviderId() {
        return providerId;
    }

    public void setProviderId(Long providerId) {
        this.providerId = providerId;
    }

    public String getRemoteProcessId() {
        return remoteProcessId;
    }

    public void setRemoteProcessId(String remoteProcessId) {
        this.remoteProcessId = remoteProcessId;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }
}
