package welroren.secsignersigg;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Base state of a signature process: the signers, the cached first signer profile, the image data,
 * the timeout and the finished or error state. Reset releases the signers and drops the image.
 */
public class SignatureProcessBase {
    /** An optional label. */
    private String label;
    /** Contains the loaded image bytes. */
    private byte[] imageBytes;
    /** Contains the content type of the image bytes. */
    private String contentType;
    /** The signers of this process. */
    protected List<DocumentHash> signers;
    /** An optional data map. */
    private Map<String, Object> dataMap;
    /** The ID of the organisation this process takes place */
    private final Long orgId;
    /** The time (in milliseconds) when starting this process. */
    private final long startTime;
    /** The timeout of this signature process. */
    protected long timeoutSeconds;
    /** The workflow ID of the current process. */
    protected Long workflowId;
    /** Indicates if this process is already finished. */
    private boolean finished;
    private String errorMessage;
    /** The id the process store registered the process under (see {@link ProcessStore}). */
    private String id;
    /** The id of the user the process is bound to, or null for none. */
    private Long userId;
    
    /** Fallback profile used when there is no signer. */
    @NotNull
    private final static SignatureProfile emptyItem = new SignatureProfile();

    /** Stores and caches the current item (if provided multiple items, the first is used, if no item at all, an empty one will be used) */
    private SignatureProfile cachedItem;    
    
    /** Explicit signer limit; while null, the limit of the current item is used. */
    private Integer signerLimit;

	/**
	 * Constructs a new signature process.
	 *
	 * @param orgId The organisation ID
	 */
	public SignatureProcessBase(Long orgId) {
		super();
		
		Objects.requireNonNull(orgId, "Cannot create signature process. The org ID is null.");
		this.orgId = orgId;
		startTime = System.currentTimeMillis();
		// The default timeout is 15 minutes, counted from construction and not from the last
		// activity.
		timeoutSeconds = 15 * 60;
	}

	/**
	 * Resets this item: releases and clears the signers and drops the image data.
	 */
	public synchronized void reset() {
		if (this.signers != null) {
			// Each signer is released before the list is cleared. The cached item is not refreshed
			// here and keeps the previous first signer.
			this.signers.forEach(DocumentHash::release);
			this.signers.clear();
		}
		imageBytes = null;
		contentType = null;
	}

	/**
	 * Checks whether this signature process has timed out.
	 *
	 * @return True if the process has timed out, otherwise false
	 */
	public boolean isTimedOut() {
		// With the default timeout of 900 seconds, the deadline is the start time plus 900000
		// milliseconds.
		return System.currentTimeMillis() > (startTime + (timeoutSeconds * 1000));
	}

	/**
	 * Gets the label.
	 *
	 * @return The label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Sets the label.
	 *
	 * @param label The label
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Gets the organisation ID.
	 *
	 * @return The ID
	 */
	public Long getOrgId() {
		return orgId;
	}

	/**
	 * Gets the image bytes.
	 *
	 * @return The bytes
	 */
	public byte[] getImageBytes() {
		return imageBytes;
	}

	/**
	 * Sets the image bytes.
	 *
	 * @param imageBytes The image to set
	 */
	public void setImageBytes(byte[] imageBytes) {
		this.imageBytes = imageBytes;
	}

	/**
	 * Gets the content type of the image.
	 *
	 * @return The content type
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * Sets the content type of the image.
	 *
	 * @param contentType The content type
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * Gets the workflow ID.
	 *
	 * @return The ID
	 */
	public Long getWorkflowId() {
		return workflowId;
	}

	/**
	 * Sets the workflow ID.
	 *
	 * @param workflowId The ID
	 */
	public void setWorkflowId(Long workflowId) {
		this.workflowId = workflowId;
	}

	/**
	 * Sets the data map.
	 *
	 * @param dataMap The data map
	 */
	public void setDataMap(Map<String, Object> dataMap) {
		this.dataMap = dataMap;
	}

	/**
	 * Gets a list of available signers for this process.
	 *
	 * @return The list
	 */
	public List<DocumentHash> getSigners() {
		return signers;
	}

    /**
     * Get a specific signer by its index.
     *
     * @param i the 0-based index of the signer to return
     * @return a specific signer by its index
     * @throws IndexOutOfBoundsException if the given index is out of range
     */
    public DocumentHash getSigner(int i) {
        // Throws a NullPointerException when no signers have been set.
        return signers.get(i);
    }

    /**
     * Searches for a signer matching the given ID.
     *
     * @return a specific signer found or NULL if no match was found
     */
    public DocumentHash findSigner(Long profileId) {
    	if (Objects.isNull(profileId)) {
    		return null;
    	}
    	if (Objects.isNull(signers)) {
    		return null;
    	}
        for (final DocumentHash dh : signers) {
        	// Matches either of two signer IDs; the first signer matching either one is returned.
        	if (profileId.equals(dh.getId())) {
        		return dh;
        	}
        	if (profileId.equals(dh.getDocumentDbId())) {
        		return dh;
        	}
        }
        return null;
    }

	/**
	 * Sets a list of available signers for this process.
	 *
	 * @param signers The signers
	 */
	public void setSigners(List<DocumentHash> signers) {
		// Copies the list, so later changes by the caller are not seen; a null list throws a
		// NullPointerException. The cached item is refreshed, but an empty list keeps the old
		// cached value.
		this.signers = new ArrayList<>(signers);
		this.refreshItem(); // Ensure that the cached item is still up to date.
	}

	/**
	 * Gets the number of signers.
	 *
	 * @return The number of signers
	 */
	public int getSignerCount() {
		if (signers == null) {
			return 0;
		} else {
			return signers.size();
		}
	}

	/**
	 * Returns the items represented by this process.
	 *
	 * @return The item
	 */
	public List<SignatureProfile> getItems() {
		if (CollectionUtils.isEmpty((Collection) signers)) {
			return Collections.emptyList();
		}
		// A single signer's profile is returned even when it is null or would fail the filter
		// below. With several signers, both are removed.
		if (signers.size() == 1) {
			return Collections.singletonList(signers.get(0).getSignatureProfile());
		} else {
			return signers.stream().map(DocumentHash::getSignatureProfile)
				.filter(Objects::nonNull)
				.filter(i -> i.getPortfolio() != null)
				.collect(Collectors.toList());
        }
	}

    /**
     * Get the item of the first signer, or the empty item if there are no signers.
     *
     * @return the item of the first signer
     */
    @NotNull
    private final SignatureProfile currentItem() {
        // With no signers, the shared empty profile is returned and the cache is left untouched.
        if (CollectionUtils.isEmpty((Collection) signers)) {
            return emptyItem;
        }
        if (this.cachedItem == null) {
            this.cachedItem = Objects.requireNonNullElse(signers.get(0).getSignatureProfile(), emptyItem);
        }
        return this.cachedItem;
    }

    /**
     * Refresh the cached item after changing the signers list.
     */
    private final void refreshItem() {
        if (CollectionUtils.isEmpty((Collection) signers)) {
            return;
        }
        this.cachedItem = Objects.requireNonNullElse(signers.get(0).getSignatureProfile(), emptyItem);
    }

    /**
     * Sets the signers limit for the current item.
     *
     * @param cnt the number of allowed signers
     */
    public void setSignerLimit(Integer cnt) {
        this.signerLimit = cnt;
    }

    /**
     * Returns the primary ID of the current item.
     *
     * @return the primary ID of the current item
     */
    public Long getPrimaryId() {
        return currentItem().getPortfolio() == null ? null : currentItem().getPortfolio().getId();
    }

    /**
     * Returns the secondary ID of the current item.
     *
     * @return the secondary ID of the current item
     */
    public Long getSecondaryId() {
        return currentItem().getStep() == null ? null : currentItem().getStep().getId();
    }

    /**
     * Returns the explicit signer limit, or else the limit of the current item.
     *
     * @param cn the {@link Connection} to be used
     * @return the signer limit
     */
    public Integer resolveSignerLimit(Connection cn) {
    	// An explicit limit, set by setSignerLimit, takes precedence over the item's own limit,
    	// even if it is zero.
    	if (Objects.nonNull(this.signerLimit)) {
    		return this.signerLimit;
    	}
        return currentItem().getSignerLimit();
    }

    /**
     * Maps the current item to a display name.
     *
     * @return name
     */
    public String getDisplayName() {
        return currentItem().getDisplayName();
    }

    /**
     * @return Flag indicating if process is finished
     */
	public boolean isFinished() {
        return finished;
	}

	public void finish() {
		finished = true;
		// Finishing and setting an error message both reset the process, so signers and image data
		// are gone afterwards.
		this.reset();
	}

    /**
     * @param errorMessage sets errorMessage
     */
    public void setErrorMessage(final String errorMessage) {
        this.errorMessage = errorMessage;
        this.reset();
    }

    /**
     * @return errorMessage
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Method to check if there is an error.
     *
     * @return <code>true</code>, if there is an error, <code>false</code> otherwise.
     */
	public boolean hasError () {
	    return StringUtils.isNotEmpty(getErrorMessage());
    }

    /**
     * Check if process was cancelled
     *
     * @return true when cancelled
     */
	public boolean isCancelled() {
		// The base class never reports cancellation; SignatureProcess overrides this based on its
		// status.
		return false;
	};
	

	/**
	 * The id the process store registered the process under, or null before.
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * The id of the user the process is bound to (only he may reach it), or null for none.
	 */
	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}
}
