/*
 * Collects list items in insertion order and renders them as nested HTML unordered lists. addItem
 * starts a new top-level item and makes it current. addChild attaches under the current item, and
 * addNestedChild under that item's last child, so the calls only take effect in that order. build
 * walks the item tree recursively into one reusable buffer.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;

public class HtmlListBuilder {
    private StringBuilder html;
    private List<ListItem> items;
    /**
     * Last item added by addItem. It stays null until the first addItem, and until then addChild
     * and addNestedChild do nothing.
     */
    private ListItem current;

    public HtmlListBuilder() {
        this.html = new StringBuilder();
        this.items = new ArrayList<>();
    }

    public HtmlListBuilder addItem(String item) {
        ListItem elem = new ListItem(item);
        items.add(elem);
        current = elem;

        return this;
    }

    public HtmlListBuilder addChild(String item) {
        if (current != null) {
            current.addChild(new ListItem(item));
        }

        return this;
    }

    // Adds the item below the last child of the current item
    public HtmlListBuilder addNestedChild(String item) {
        if (current != null && !current.children.isEmpty()) {
            ListItem parent = current.children.get(current.children.size() - 1);
            parent.addChild(new ListItem(item));
        }

        return this;
    }

    public String build() {
        // The buffer is cleared first so build and toString can be called repeatedly without
        // duplicating output. For example, addItem("A").addChild("B") gives
        // <ul><li>A<ul><li>B</li></ul></li></ul>.
        html.setLength(0);
        html.append("<ul>");

        for (ListItem item : items) {
            appendItem(item);
        }

        html.append("</ul>");

        return html.toString();
    }

    /**
     * A nested <ul> is written only for items that have children, so leaf items stay a single
     * <li>.
     */
    private final void appendItem(ListItem item) {
        html.append("<li>").append(item.text);

        if (!item.children.isEmpty()) {
            html.append("<ul>");

            for (ListItem child : item.children) {
                appendItem(child);
            }

            html.append("</ul>");
        }

        html.append("</li>");
    }

    @Override
    public String toString() {
        return build();
    }

    private static class ListItem {
        String text;
        List<ListItem> children;

        ListItem(String text) {
            this.text = text;
            this.children = new ArrayList<>();
        }

        final void addChild(ListItem child) {
            children.add(child);
        }
    }
}
