/*
 * Draws two 12 by 12 pixel icons once, a dark teal check mark and a red cross, on the given
 * background color, and returns the same ImageIcon objects on every call. The image type has no
 * alpha channel, so the filled background is opaque and shows around the symbol wherever the icon
 * is drawn.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

public class StatusIcons
{
    private ImageIcon checkIcon;

    private ImageIcon crossIcon;

    public StatusIcons(Color backgroundColor)
    {
        BufferedImage thumbnail = new BufferedImage(12, 12, BufferedImage.TYPE_3BYTE_BGR);
        Graphics g = thumbnail.getGraphics();
        g.setColor(backgroundColor);
        g.fillRect(0, 0, 12, 12);
        g.setColor(new Color(0, 95, 102));
        // Each stroke of the check is drawn as three one-pixel lines, each shifted down by one
        // row, which makes it three pixels thick.
        g.drawLine(1, 4, 4, 7);
        g.drawLine(1, 5, 4, 8);
        g.drawLine(1, 6, 4, 9);
        g.drawLine(5, 6, 10, 1);
        g.drawLine(5, 7, 10, 2);
        g.drawLine(5, 8, 10, 3);
        this.checkIcon = new ImageIcon(thumbnail);

        thumbnail = new BufferedImage(12, 12, BufferedImage.TYPE_3BYTE_BGR);
        g = thumbnail.getGraphics();
        g.setColor(backgroundColor);
        g.fillRect(0, 0, 12, 12);
        g.setColor(Color.red);
        g.drawLine(1, 2, 5, 6);
        g.drawLine(2, 2, 9, 9);
        g.drawLine(1, 9, 4, 6);
        g.drawLine(2, 9, 4, 7);
        g.drawLine(7, 4, 9, 2);
        g.drawLine(10, 9, 6, 5);
        g.drawLine(7, 5, 10, 2);
        this.crossIcon = new ImageIcon(thumbnail);
    }

    public ImageIcon getCheckIcon()
    {
        return this.checkIcon;
    }

    public ImageIcon getCrossIcon()
    {
        return this.crossIcon;
    }
}
