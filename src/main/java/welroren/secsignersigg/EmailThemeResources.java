package welroren.secsignersigg;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.util.MissingResourceException;

import javax.imageio.ImageIO;

/**
 * <p>The resources of an email group's theme: its logo (the file "logos/&lt;logo id&gt;" of the
 * {@link ThemeFiles}) and its texts (the message texts "emailtheme.*").
 */
public class EmailThemeResources
{
	private final Long groupId;

	public EmailThemeResources(Long groupId)
	{
		this.groupId = groupId;
	}

	/**
	 * The logo of the theme; null if it shows none, has none or its file is missing.
	 *
	 * @throws IOException if the logo's file cannot be read or is no image
	 */
	public BufferedImage getLogo(EmailThemeTexts texts, Connection connection) throws IOException
	{
		ThemeFile file = findLogo(texts);
		if (file == null)
		{
			return null;
		}
		// ImageIO returns null rather than throwing for bytes that no registered reader
		// understands; that case is turned into an IOException here.
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(file.getContent()));
		if (image == null)
		{
			throw new IOException("The logo file '" + file.getPath() + "' of email group " + groupId + " is no image.");
		}
		return image;
	}

	/**
	 * The MIME type of the logo as mails carry it ({@link ImageEncoder}); null if there is no logo.
	 */
	public String getLogoMimeType(EmailThemeTexts texts, Connection connection)
	{
		// This is decided by showsLogo alone, so the type is given without the logo file being
		// loaded.
		return showsLogo(texts) ? ImageEncoder.MIME_TYPE : null;
	}

	private static boolean showsLogo(EmailThemeTexts texts)
	{
		// Both the show flag and a logo ID are needed; if either is missing, no logo is shown.
		return BooleanUtil.isTrue(texts.isShowLogo()) && texts.getLogoId() != null;
	}

	private ThemeFile findLogo(EmailThemeTexts texts) throws IOException
	{
		return showsLogo(texts) ? ThemeFiles.load("logos/" + texts.getLogoId(), groupId, false) : null;
	}

	/**
	 * The theme's text of the key for the org's users in the language; null if it has none.
	 */
	public String getText(String key, Long orgId, String language)
	{
		try
		{
			return RequestContext.current().getMessageSource(orgId).getMessage("emailtheme." + key, language);
		}
		catch (MissingResourceException e)
		{
			// A missing key yields null, so every text in EmailThemeTexts may be absent.
			return null;
		}
	}

	/**
	 * The label in the format ("{0}" stands for the label); the label as it is without a format.
	 */
	public String formatPlaceholder(String label, String format)
	{
		// Every "{0}" is replaced; for example, label "Name" with format "[{0}]" gives "[Name]".
		return format == null ? label : format.replace("{0}", label);
	}
}
