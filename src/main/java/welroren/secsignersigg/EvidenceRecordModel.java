package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javax.swing.tree.TreePath;

import org.bouncycastle.operator.DigestCalculator;

/**
 * What the hash tree panel shows of a checked evidence record: the result, the hash tree of the
 * first archive timestamp with the path to the data's hash, and all archive timestamps.
 */
public class EvidenceRecordModel {

    private final EvidenceRecordInfo info;
    private final ArchiveTimestamp[] timestamps;
    private final HashTree hashTree;

    public EvidenceRecordModel(EvidenceRecordInfo info) throws IOException {
        this.info = info;
        List<ArchiveTimestamp> list = info.getEvidenceRecord().getArchiveTimestamps();
        this.timestamps = list.toArray(new ArchiveTimestamp[0]);
        // The hash tree comes from the first time stamp, since only it covers the data itself.
        ArchiveTimestamp first = timestamps[0];
        DigestCalculator digest;
        try {
            // The data is hashed with the first time stamp's algorithm, which renewals may not
            // share, so that the leaf fits the tree.
            digest = EvidenceRecord.digestProvider().get(first.getDigestAlgorithm());
        }
        catch (Exception ex) {
            throw new IOException("Unknown hash algorithm " + first.getDigestAlgorithm().getAlgorithm(), ex);
        }
        OutputStream out = digest.getOutputStream();
        out.write(info.getData());
        // Closing ends the input before the digest is read.
        out.close();
        this.hashTree = new HashTreeData(first.getDigestAlgorithm(), digest.getDigest(), first.getReducedHashTree());
    }

    public HashTree getHashTree() {
        return hashTree;
    }

    /** Shown after the fixed description when the record was renewed; null otherwise. */
    public String getAdditionalText() {
        // There is one renewal for each time stamp after the first: three time stamps give "2-mal
        // erneuert".
        return timestamps.length > 1
            ? "Der Beweisdatensatz wurde " + (timestamps.length - 1) + "-mal erneuert." : null;
    }

    public String getResultText() {
        return info.getResultText();
    }

    public boolean isValid() {
        return info.isValid();
    }

    public HashTreeNode getRootNode() {
        return hashTree.getRootNode();
    }

    public TreePath getRelevantPath() {
        return hashTree.getRelevantPath();
    }

    public ArchiveTimestamp[] getTimestamps() {
        // This is a copy, so callers cannot reorder the model's array.
        return timestamps.clone();
    }
}
