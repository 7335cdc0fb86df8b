package welroren.secsignersigg;

/**
 * <p>The place of a signature on its page: left and top, in PDF points ("pt") or in percent of the
 * page ("%"), as a request gives them ("120", "25%").
 */
public class SigPosCoords
{
	/** PDF points. */
	public static final String POINTS = "pt";
	/** Percent of the page's width and height. */
	public static final String PERCENT = "%";

	public final int x;
	public final int y;
	public final String unit;

	public SigPosCoords(int x, int y, String unit)
	{
		this.x = x;
		this.y = y;
		this.unit = unit;
	}

	/**
	 * The place an automatic signature position found (left and top, in points).
	 */
	public SigPosCoords(float[] position)
	{
		// Rounds half up to the nearest point. Example: 12.5 becomes 13 and 12.4 becomes 12.
		this(Math.round(position[0]), Math.round(position[1]), POINTS);
	}

	/**
	 * The place of the left and top values; a value in percent ends in "%" (both then are); a
	 * missing value is 0.
	 *
	 * @throws NumberFormatException if a value is no number
	 */
	public static SigPosCoords parse(Object left, Object top)
	{
		// Only null becomes 0. An empty or blank text throws NumberFormatException.
		String l = left == null ? "0" : left.toString().trim();
		String t = top == null ? "0" : top.toString().trim();
		// One "%" makes both values percent. Example: "120" and "25%" give 120, 25, "%".
		boolean percent = l.endsWith(PERCENT) || t.endsWith(PERCENT);
		return new SigPosCoords(number(l), number(t), percent ? PERCENT : POINTS);
	}

	private static int number(String text)
	{
		// Only one trailing "%" is stripped, then the rest is trimmed again.
		String value = text.endsWith(PERCENT) ? text.substring(0, text.length() - 1).trim() : text;
		// Decimals are rounded. Example: "12.6" becomes 13. The long result is cast to int, so
		// values beyond the int range wrap.
		return (int) Math.round(Double.parseDouble(value));
	}
}
