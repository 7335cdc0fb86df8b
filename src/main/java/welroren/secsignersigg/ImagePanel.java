package welroren.secsignersigg;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Paints one image loaded from the class path, e.g. "gfx/i_gueltig.gif"; an image that is not
 * there leaves the panel empty.
 */
public class ImagePanel extends JPanel {

    private Image image;

    public void setImage(String path) {
        URL url = getClass().getClassLoader().getResource(path);
        if (null == url) {
            Log.warn("Image not found: " + path);
            // Clears any earlier image so nothing is painted. The preferred size stays as it was.
            image = null;
        }
        else {
            image = new ImageIcon(url).getImage();
            // ImageIcon has loaded the image by now, so its size is known. A file that fails to
            // load gives -1 for both.
            setPreferredSize(new Dimension(image.getWidth(null), image.getHeight(null)));
        }
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (null != image) {
            g.drawImage(image, 0, 0, this);
        }
    }
}
