/*
 * Builds a tree of nodes, each holding one value and an ordered list of children, and answers
 * questions about it with a pre-order walk. traverse visits a node before its children, and inner
 * visitor classes carry the per-node work. isDuplicated counts matching values over the whole
 * subtree, and describePath lists every visited value's class name in walk order.
 */
package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class DependencyNode {
    private Object value;
    private List<DependencyNode> children = new ArrayList<>();

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * True when at least two nodes in this subtree, this node included, hold a value equal to the
     * argument; for a root A with children B and A the count is 2.
     */
    public boolean isDuplicated(Object duplicate) {
        long count = countOccurrences(duplicate);
        return count > 1l;
    }

    private final long countOccurrences(Object duplicate) {
        AtomicLong counter = new AtomicLong(0l);

        NodeVisitor visitor = new NodeVisitor() {
            @Override
            public void visit(DependencyNode n) {
                if (duplicate.equals(n.getValue())) {
                    counter.incrementAndGet();
                }
            }
        };

        this.traverse(visitor);

        return counter.get();
    }

    private final void traverse(NodeVisitor visitor) {
        visitor.visit(this);
        for (DependencyNode child : children) {
            child.traverse(visitor);
        }
    }

    public void addChild(DependencyNode dn) {
        this.children.add(dn);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("DependencyNode [instance=");
        sb.append(value);
        sb.append("]");
        return sb.toString();
    }

    public Object getValue() {
        return value;
    }

    /**
     * Joins the class names of all subtree values in pre-order and brackets those equal to the
     * argument, e.g. a String root with one Integer child, called with that Integer, gives
     * "java.lang.String -> [java.lang.Integer]".
     */
    public String describePath(final Object lastVisisted) {
        final StringBuilder sb = new StringBuilder();
        NodeVisitor visitor = new NodeVisitor() {

            @Override
            public void visit(DependencyNode n) {
                boolean isInteresting = lastVisisted.equals(n.getValue());
                if (isInteresting) {
                    sb.append("[");
                }
                sb.append(n.getValue().getClass().getName());
                if (isInteresting) {
                    sb.append("]");
                }
                if (sb.length() != 0)
                    sb.append(" -> ");
            }
        };
        traverse(visitor);
        // A separator follows every name, so the trailing one is cut off here.
        return sb.substring(0, sb.length() - " -> ".length());
    }

    abstract class NodeVisitor {
        public abstract void visit(DependencyNode n);
    }
}
