/*
 * Collects list items with up to three nesting levels (top items, sub-items and nested items) and
 * renders them as nested HTML `<ul>`/`<li>` markup. Items are kept as a tree of ListItem nodes.
 * `addItem` sets the `current` pointer that `addSubItem` and `addNestedItem` attach to, so the
 * order of calls decides where each text lands. `render` rebuilds the whole string from the tree
 * on every call.
 */
package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.List;

public class HtmlListBuilder {
    /**
     * Shared output buffer reused by `render`; `renderItem` appends into it, so it is only valid
     * between the reset and the `toString` inside `render`.
     */
    private StringBuilder builder = new StringBuilder();
    private List<ListItem> items = new ArrayList<>();
    /**
     * Most recently added top-level item; it stays null until the first `addItem`, and sub-item
     * calls made before that are silently ignored.
     */
    private ListItem current;

    public HtmlListBuilder addItem(String text) {
        ListItem item = new ListItem(text);
        items.add(item);
        current = item;
        return this;
    }

    public HtmlListBuilder addSubItem(String text) {
        if (current != null) {
            current.addChild(new ListItem(text));
        }
        return this;
    }

    public HtmlListBuilder addNestedItem(String text) {
        // Attaches under the last sub-item of the current top item. Example:
        // `addItem("A").addSubItem("B").addNestedItem("C")` puts C under B; without a prior
        // sub-item the call does nothing.
        if (current != null && !current.children.isEmpty()) {
            ListItem last = current.children.get(current.children.size() - 1);
            last.addChild(new ListItem(text));
        }
        return this;
    }

    public String render() {
        // Clearing first makes repeated calls (including `toString`) produce the same output
        // instead of appending to the previous rendering.
        builder.setLength(0);
        builder.append("<ul>");
        for (ListItem item : items) {
            renderItem(item);
        }
        builder.append("</ul>");
        return builder.toString();
    }

    /**
     * Recursive depth-first walk; an inner `<ul>` is opened only when the item has children, so
     * leaves render as plain `<li>text</li>`.
     */
    private final void renderItem(ListItem item) {
        builder.append("<li>").append(item.text);
        if (!item.children.isEmpty()) {
            builder.append("<ul>");
            for (ListItem child : item.children) {
                renderItem(child);
            }
            builder.append("</ul>");
        }
        builder.append("</li>");
    }

    @Override
    public String toString() {
        return render();
    }
    
    private static class ListItem {
        String text;
        List<ListItem> children;

        ListItem(String text) {
            this.text = text;
            this.children = new ArrayList<>();
        }

        final void addChild(ListItem item) {
            children.add(item);
        }
    }
}
