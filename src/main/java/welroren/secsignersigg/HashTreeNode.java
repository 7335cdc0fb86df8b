package welroren.secsignersigg;

import javax.swing.tree.DefaultMutableTreeNode;

import org.bouncycastle.util.encoders.Hex;

/**
 * A hash of a hash tree; its level (depth below the root hash) picks its colour in the view.
 */
public class HashTreeNode extends DefaultMutableTreeNode {

    private final String label;
    private final byte[] hash;

    public HashTreeNode(String label, byte[] hash) {
        this.label = label;
        // The array is copied here and in getHash, so no caller can change the hash a node shows.
        this.hash = hash.clone();
    }

    public byte[] getHash() {
        return hash.clone();
    }

    /** Label and hash in hex, e.g. "Wurzel: 3fa4...". */
    public String getDisplayText() {
        return label + ": " + Hex.toHexString(hash);
    }
}
