package welroren.secsignerext;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JComponent;

/**
 * <p>The arrow that points at a line of a dialog: an image from an image source, painted at the
 * component's top left.
 */
public class ArrowIcon extends JComponent
{
	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to the buttons' image source. Call setImageSource before setImage to load from
	 * another source.
	 */
	private ImageSource imageSource = ButtonFactory.getImageSource();

	private Image image;

	public void setImageSource(ImageSource imageSource)
	{
		this.imageSource = imageSource;
	}

	/**
	 * @param name the image's name in the image source
	 */
	public void setImage(String name)
	{
		// The image is looked up once here; changing the source afterwards does not reload it.
		image = imageSource.getImage(name);
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		// Nothing is drawn until a non-null image has been set.
		if (null != image)
		{
			g.drawImage(image, 0, 0, this);
		}
	}
}
