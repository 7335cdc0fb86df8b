package welroren.secsignersigg;

import java.util.Locale;

/**
 * <p>What a portfolio view (PFViewSettings.reference) is reached from: the QR code printed on a
 * portfolio's documents.
 */
public enum ReferenceType
{
	QRCODE;

	/**
	 * The type named by the text (ignoring case and surrounding blanks); null for null.
	 *
	 * @throws IllegalArgumentException if the text names no type
	 */
	public static ReferenceType parse(String reference)
	{
		// Locale.ROOT keeps upper-casing the same under every default locale; surrounding blanks
		// are dropped first.
		return reference == null ? null : valueOf(reference.trim().toUpperCase(Locale.ROOT));
	}
}
