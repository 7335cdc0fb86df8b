package welroren.secsignerext;

import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * <p>A button of the dialogs with a fixed size, showing its text and, if it has one, its image,
 * which changes while the mouse is over the button.
 */
public class ImageButton extends JButton
{
	private static final long serialVersionUID = 1L;

	/** The height of all buttons. */
	static final int HEIGHT = 22;

	/**
	 * @param image     the image, or null
	 * @param overImage the image while the mouse is over the button, or null
	 */
	public ImageButton(String text, Icon image, Icon overImage, int width)
	{
		super(text, image);
		// Rollover is turned on only with an over image; without one the button keeps its plain
		// look.
		if (null != overImage)
		{
			setRolloverIcon(overImage);
			setRolloverEnabled(true);
		}
		setFocusPainted(false);
		setMargin(new Insets(2, 4, 2, 4));
		// setSize fixes only the bounds; a layout manager of the container may resize the button
		// again.
		setSize(width, HEIGHT);
	}
}
