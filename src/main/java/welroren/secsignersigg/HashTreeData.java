package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.tree.TreePath;

import org.bouncycastle.asn1.tsp.PartialHashtree;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DigestCalculator;

/**
 * Rebuilds the reduced hash tree of an archive timestamp (RFC 4998): each partial hash tree is
 * one node, hashed from its values in binary ascending order (a single value is the node itself);
 * each level's node is hashed together with the node below it, sorted the same way, up to the
 * root hash that the time stamp covers.
 */
public class HashTreeData implements HashTree {

    private final HashTreeNode root;
    /**
     * Stays null when the data hash is among none of the first partial tree's values.
     */
    private TreePath relevantPath;

    /**
     * @param digestAlgorithm the archive timestamp's hash algorithm
     * @param dataHash the hash of the protected data, looked up in the first partial hash tree
     * @param reducedTree the reduced hash tree; empty when the time stamp covers the data's hash
     */
    public HashTreeData(AlgorithmIdentifier digestAlgorithm, byte[] dataHash, PartialHashtree[] reducedTree)
        throws IOException {
        // An empty reduced tree makes the data hash the root, with a one-node path.
        if (reducedTree.length == 0) {
            root = new HashTreeNode("Daten", dataHash);
            relevantPath = new TreePath(root);
            return;
        }
        DigestCalculator digest;
        try {
            digest = EvidenceRecord.digestProvider().get(digestAlgorithm);
        }
        catch (Exception ex) {
            throw new IOException("Unknown hash algorithm " + digestAlgorithm.getAlgorithm() + ": " + ex.getMessage(), ex);
        }

        HashTreeNode leaf = null;
        // The first partial tree holds the data hash; it is labelled as the root when it is the
        // only level.
        HashTreeNode node = groupNode(digest, reducedTree[0], reducedTree.length == 1 ? "Wurzel" : "Ebene 1", dataHash);
        if (reducedTree[0].getValueCount() == 1) {
            // A single-value partial tree is the node itself, and it is the leaf only if that
            // value is the data hash.
            leaf = Arrays.equals(dataHash, reducedTree[0].getValues()[0]) ? node : null;
        }
        else {
            // The loop does not stop early; if the data hash appears twice, the last match wins.
            for (int i = 0; i < node.getChildCount(); i++) {
                HashTreeNode child = (HashTreeNode) node.getChildAt(i);
                if (Arrays.equals(dataHash, child.getHash())) {
                    leaf = child;
                }
            }
        }
        for (int level = 1; level < reducedTree.length; level++) {
            HashTreeNode sibling = groupNode(digest, reducedTree[level], "Nachbar", null);
            // hash() sorts the pair, so this order affects only the displayed children, not the
            // parent hash.
            byte[][] pair = { node.getHash(), sibling.getHash() };
            String label = level == reducedTree.length - 1 ? "Wurzel" : "Ebene " + (level + 1);
            HashTreeNode parent = new HashTreeNode(label, hash(digest, pair));
            parent.add(node);
            parent.add(sibling);
            node = parent;
        }
        root = node;
        // Taken after the loop, so the path reaches up to the final root.
        if (null != leaf) {
            relevantPath = new TreePath(leaf.getPath());
        }
    }

    // A partial hash tree with several values becomes a node over them; the data's own hash among
    // them is labelled as such.
    private static HashTreeNode groupNode(DigestCalculator digest, PartialHashtree group, String label, byte[] dataHash)
        throws IOException {
        byte[][] values = group.getValues();
        if (values.length == 1) {
            return new HashTreeNode(Arrays.equals(values[0], dataHash) ? "Daten" : label, values[0]);
        }
        HashTreeNode node = new HashTreeNode(label, hash(digest, values));
        for (byte[] value : values) {
            // Children keep their stored order; only the hash input is sorted.
            node.add(new HashTreeNode(Arrays.equals(value, dataHash) ? "Daten" : "Hashwert", value));
        }
        return node;
    }

    private static byte[] hash(DigestCalculator digest, byte[][] values) throws IOException {
        // Sorting a copy leaves the partial tree's own value order untouched.
        List<byte[]> sorted = new ArrayList<byte[]>(Arrays.asList(values));
        // compareUnsigned gives binary ascending order, so 0x80… sorts after 0x7f…, not before
        // 0x00….
        sorted.sort(Arrays::compareUnsigned);
        OutputStream out = digest.getOutputStream();
        for (byte[] value : sorted) {
            out.write(value);
        }
        out.close();
        return digest.getDigest();
    }

    @Override
    public HashTreeNode getRootNode() {
        return root;
    }

    @Override
    public TreePath getRelevantPath() {
        return relevantPath;
    }
}
