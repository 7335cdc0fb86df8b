package welroren.secsignerext;

import java.awt.Image;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

import welroren.secsignersigg.Log;

/**
 * <p>The images of the dialogs, loaded from the class path by name (e.g. "gfx/pfeil.gif") and
 * kept once loaded.
 */
public class ImageSource
{
	private final Map<String, ImageIcon> images = new HashMap<>();

	/**
	 * @return the image, or null if there is none of the name
	 */
	public synchronized ImageIcon getIcon(String name)
	{
		// containsKey rather than a null check, so a missing image is cached as null and warned
		// about only once.
		if (!images.containsKey(name))
		{
			// Looked up from the class path root through the class loader, so names carry no
			// leading slash.
			URL url = ImageSource.class.getClassLoader().getResource(name);
			if (null == url)
			{
				Log.warn("Image not found: " + name);
			}
			images.put(name, null == url ? null : new ImageIcon(url));
		}
		return images.get(name);
	}

	/**
	 * @return the image, or null if there is none of the name
	 */
	public Image getImage(String name)
	{
		ImageIcon icon = getIcon(name);
		return null == icon ? null : icon.getImage();
	}
}
