/*
 * Holds size and count figures for one workflow portfolio and checks the total against a
 * configured mail attachment limit. The short constructor copies only the portfolio's ID, type and
 * dates. The constructor taking a connection also walks the portfolio's documents through
 * DocumentUtils and adds each document's page count and byte size to the totals. The document,
 * pending and completed counts and documentSize are set only through their setters.
 * exceedsAttachmentLimit reads totalSizeBytes, so it reflects document sizes only after the
 * accumulating constructor or setTotalSizeBytes has run.
 */
package welroren.secsignerext;

import welroren.secsignersigg.ConfigException;
import welroren.secsignersigg.Log;
import welroren.secsignersigg.ServiceLocator;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;

public class PortfolioSizeInfo {

    private Long portfolioId;
    private int portfolioType;
    private Date createdDate;
    private Date modifiedDate;

    private int documentCount;
    private long documentSize;
    private int pendingCount;
    private int completedCount;

    /**
     * Running totals summed by accumulateDocument, and both start at 0.
     */
    private long totalPageCount;
    private long totalSizeBytes;

    public PortfolioSizeInfo(WorkflPortfolio portfolio) {
        this.portfolioId = portfolio.getId();
        this.portfolioType = portfolio.getType();
        this.createdDate = portfolio.getDateCreated();
        this.modifiedDate = portfolio.getDateChanged();
    }

    public PortfolioSizeInfo(WorkflPortfolio portfolio, Connection connection) throws ConfigException, SQLException {
        this(portfolio);

        DocumentUtils documentUtils = ServiceLocator.getService(DocumentUtils.class);
        // The method reference makes forEachDocument call accumulateDocument for each document it
        // visits, adding to this instance's totals.
        documentUtils.forEachDocument(portfolio.getId(), this::accumulateDocument, connection);
    }

    private final void accumulateDocument(WorkflDocument doc) {
        // Each document is cast to WorkflowDocumentRecord to read its stats, and both totals grow
        // by that document's values.
        final DocumentStats stats = DocumentUtils.getStats((WorkflowDocumentRecord) doc);
        this.setTotalPageCount(this.getTotalPageCount() + stats.getPageCount());
        this.setTotalSizeBytes(this.getTotalSizeBytes() + stats.getSizeBytes());
    }

    public int getDocumentCount() {
        return documentCount;
    }

    public void setDocumentCount(int documentCount) {
        this.documentCount = documentCount;
    }

    public long getDocumentSize() {
        return documentSize;
    }

    public void setDocumentSize(long documentSize) {
        this.documentSize = documentSize;
    }

    public int getPendingCount() {
        return pendingCount;
    }

    public void setPendingCount(int pendingCount) {
        this.pendingCount = pendingCount;
    }

    public int getCompletedCount() {
        return completedCount;
    }

    public void setCompletedCount(int completedCount) {
        this.completedCount = completedCount;
    }

    public long getTotalPageCount() {
        return totalPageCount;
    }

    public void setTotalPageCount(long totalPageCount) {
        this.totalPageCount = totalPageCount;
    }

    public long getTotalSizeBytes() {
        return totalSizeBytes;
    }

    public void setTotalSizeBytes(long totalSizeBytes) {
        this.totalSizeBytes = totalSizeBytes;
    }

    /** Compares this portfolio's total size to the global "maximum mail attachment size" config option.(number in MB)
     * Returns true if exceeding.
     *
     * @param conf Workflow configuration that has the property
     */
    public boolean exceedsAttachmentLimit(WorkflowConf conf) {
        // Bytes are converted to MB as a float, using 1024 × 1024 bytes per MB. For example,
        // 15728640 bytes give 15.0.
        final float currentPortfolioSizeMB = totalSizeBytes / (1024f * 1024f);
        final int maxMailAttachmentSize = TextUtils.parseIntOrDefault(conf.getMaxMailAttachmentSize(), -1);

        // A limit of zero or less disables the check, including the -1 default handed to the
        // parser for an option it cannot read as an integer. The comparison is strict, so 10.0 MB
        // against a limit of 10 does not exceed it, while 10.5 does.
        boolean result = maxMailAttachmentSize > 0 && currentPortfolioSizeMB > maxMailAttachmentSize;

        if(result)
            Log.warn("The max email attachment size of " + maxMailAttachmentSize + "MB is exceeded by portfolio"
                    + " with size of " + currentPortfolioSizeMB + " and with ID '" + portfolioId + "'.");
        else
            Log.info("The max email attachment size of " + maxMailAttachmentSize + "MB does not exceed the portfolio"
                    + " with size of " + currentPortfolioSizeMB + " and with ID '" + portfolioId + "'.");

        return result;
    }
}
