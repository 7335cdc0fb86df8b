package welroren.secsignersigg;

import javax.swing.tree.TreePath;

/**
 * The part of a hash tree that leads from the root hash of an archive timestamp to the hash of
 * the protected data.
 */
public interface HashTree {

    /** The root hash node; its children are the hashes it was computed from. */
    HashTreeNode getRootNode();

    /** The path from the root to the data's hash, or null if the data's hash is not in the tree. */
    TreePath getRelevantPath();
}
