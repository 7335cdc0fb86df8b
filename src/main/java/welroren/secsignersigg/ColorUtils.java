package welroren.secsignersigg;

/**
 * <p>Colors as the annotation settings store them: CSS hex text, "#rrggbb" or "#rgb" (the "#"
 * may be left out).
 */
public final class ColorUtils
{
	private ColorUtils()
	{
	}

	/**
	 * The red, green and blue parts of the color, each from 0 to 1, as a PDF annotation takes them.
	 *
	 * @throws IllegalArgumentException if the text is no hex color
	 */
	public static float[] b(String color)
	{
		String hex = color.trim().startsWith("#") ? color.trim().substring(1) : color.trim();
		if (hex.length() == 3)
		{
			// Short form: "#f80" becomes "ff8800".
			hex = new StringBuilder().append(hex.charAt(0)).append(hex.charAt(0)).append(hex.charAt(1)).append(hex.charAt(1))
				.append(hex.charAt(2)).append(hex.charAt(2)).toString();
		}
		if (hex.length() != 6 || !StringUtils.isHex(hex))
		{
			throw new IllegalArgumentException("Not a color: " + color);
		}
		float[] rgb = new float[3];
		for (int i = 0; i < 3; i++)
		{
			// Each pair is scaled to 0..1. For example, "ff8000" gives 1.0, about 0.502 and 0.0. A
			// null color throws NullPointerException at trim.
			rgb[i] = Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16) / 255f;
		}
		return rgb;
	}
}
