/*
 * Renders hash tree nodes with their own display text, coloured and bolded by depth. Levels one to
 * four each get a distinct colour in bold monospaced type. The root at level zero, deeper levels
 * and values that are not HashTreeNode instances fall back to black, plain monospaced text.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * The cell renderer: tree node value visualisation.
 * 
 */
public class HashTreeCellRenderer extends DefaultTreeCellRenderer {
    
    protected final static Color level1Color = new Color (236, 7, 114);
    protected final static Color level2Color = new Color (127, 10, 236);
    protected final static Color level3Color = new Color (233, 149, 24);
    protected final static Color level4Color = new Color (124, 131, 0);
    private final static Font plainFont = new Font ("Monospaced", Font.PLAIN, 12); 
    private final static Font boldFont = new Font ("Monospaced", Font.BOLD, 12); 

    @Override
    public Component getTreeCellRendererComponent (JTree tree, Object value, boolean sel, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {
        // The superclass call sets icon, background and default text first, so the text, colour
        // and font set afterwards override it.
        super.getTreeCellRendererComponent (tree, value, sel, expanded, leaf, row, hasFocus);
        Font valueFont = plainFont;
        Color valueColor = Color.black;
        if (value instanceof HashTreeNode) {
            HashTreeNode tn = (HashTreeNode) value;
            setText (tn.getDisplayText ());
            // color values according to depth, other levels are displayed in black
            switch (tn.getLevel ()) {
                case 0: break;
                case 1: valueColor = level1Color; valueFont = boldFont; break;
                case 2: valueColor = level2Color; valueFont = boldFont; break;
                case 3: valueColor = level3Color; valueFont = boldFont; break;
                case 4: valueColor = level4Color; valueFont = boldFont; break;
            }
        }
        // Colour and font are reset for every cell, including selected ones, because the same
        // component is returned for all cells and would otherwise keep the previous node's style.
        setForeground (valueColor);
        setFont (valueFont);
        return this;
    }
}
