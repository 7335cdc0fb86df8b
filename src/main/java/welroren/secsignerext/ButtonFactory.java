package welroren.secsignerext;

import java.awt.Font;

/**
 * <p>Makes the buttons of the dialogs, with their images from the dialogs' image source.
 */
public final class ButtonFactory
{
	/**
	 * All buttons share one image source, and getImageSource hands out that same instance.
	 */
	private static final ImageSource IMAGES = new ImageSource();

	private ButtonFactory()
	{
	}

	public static ImageSource getImageSource()
	{
		return IMAGES;
	}

	/**
	 * @param image     the name of the image
	 * @param overImage the name of the image while the mouse is over the button
	 */
	public static ImageButton createImageButton(String image, String overImage, String text, int width)
	{
		return new ImageButton(text, IMAGES.getIcon(image), IMAGES.getIcon(overImage), width);
	}

	public static ImageButton createTextButton(String text, int width)
	{
		// With null icons the button shows only its text.
		return new ImageButton(text, null, null, width);
	}

	/**
	 * Makes the button look as the button that confirms the dialog.
	 */
	public static void styleAsOkButton(ImageButton button)
	{
		// This replaces any text the button had. The font keeps its family and size and only
		// becomes bold.
		button.setText("OK");
		button.setFont(button.getFont().deriveFont(Font.BOLD));
	}
}
