package welroren.secsignerext;

import java.awt.Color;
import java.io.File;

import welroren.common.GeneralOptions;

/**
 * <p>The settings of the signature dialog, read from the client's properties file with its
 * general options: which sign units are offered (cards, soft keys), where soft keys and attribute
 * certificates are found, which dialogs follow and which are skipped, and how the card readers
 * are searched. Missing keys give the defaults named at each getter.
 */
public class SignSettings extends GeneralOptions
{
	/**
	 * A missing key gives the default; any value other than "true" (ignoring case) gives false.
	 */
	private boolean flag(String key, boolean defaultValue)
	{
		String value = get(key);
		return null == value ? defaultValue : Boolean.parseBoolean(value);
	}

	/**
	 * @return the path with ~ for the user's home; "" if no file or directory is there
	 */
	public String resolvePath(String path)
	{
		// Only a leading ~ is replaced, e.g. "~/keys" becomes the home directory followed by
		// "/keys".
		String resolved = path.startsWith("~") ? System.getProperty("user.home") + path.substring(1) : path;
		// Callers must test for "" rather than null to see that nothing is there.
		return new File(resolved).exists() ? new File(resolved).getAbsolutePath() : "";
	}

	/** Key dialog.skipaftercardsearch: the dialogs are skipped once a card is found and ready, default false. */
	public boolean isSkipDialogsAfterCardSearch()
	{
		return flag("dialog.skipaftercardsearch", false);
	}

	/** Key dialog.skipaftersoftkey: the dialogs are skipped once the soft key is unlocked, default false. */
	public boolean isSkipDialogsAfterSoftKey()
	{
		return flag("dialog.skipaftersoftkey", false);
	}

	/** Key attributecert.autoload: the attribute certificates of the data directory are added, default false. */
	public boolean isAttributeCertAutoLoad()
	{
		return flag("attributecert.autoload", false);
	}

	/** Key attributecert.button: the button to add attribute certificates is shown, default false. */
	public boolean isAttributeCertButtonShown()
	{
		return flag("attributecert.button", false);
	}

	/** Key dialog.linespacing: extra space between the lines of the start dialog, default 0 (pixels). */
	public int getLineSpacing()
	{
		return getInt("dialog.linespacing", 0);
	}

	/** Key softkey.allowed: soft keys are offered, default true. */
	public boolean isSoftKeyAllowed()
	{
		return flag("softkey.allowed", true);
	}

	/** Key softkey.only: only soft keys are offered, default false. */
	public boolean isSoftKeyOnly()
	{
		return flag("softkey.only", false);
	}

	/** Key signature.qualified: a qualified certificate (a card) is required, default false. */
	public boolean isQualifiedCertRequired()
	{
		return flag("signature.qualified", false);
	}

	/** Key dialog.progresscolor: the color of the progress bar (#rrggbb), default #3c78b4. */
	public Color getInitSmartcardDialogBalkColor()
	{
		String value = get("dialog.progresscolor");
		// Color.decode throws NumberFormatException for a value it cannot parse.
		return Color.decode(null == value ? "#3c78b4" : value);
	}

	/** Key pdfa.enabled: documents are converted to PDF/A, which takes a line of the dialog, default false. */
	public boolean isPdfaEnabled()
	{
		return flag("pdfa.enabled", false);
	}

	/** Key dialog.pdfannotation: the dialog to place the PDF annotation is shown, default true. */
	public boolean isPdfAnnotationDialogEnabled()
	{
		return flag("dialog.pdfannotation", true);
	}

	/** Key dialog.selectsigner: the signer may be chosen from the certificate store, default false. */
	public boolean isSignerSelectionEnabled()
	{
		return flag("dialog.selectsigner", false);
	}

	/** Key cardsearch.auto: the card readers are searched when the dialog opens, default false. */
	public boolean isAutoCardSearch()
	{
		return flag("cardsearch.auto", false);
	}

	/** Key certificatestore.check: a unit must hold a certificate of the process's certificate store, default false. */
	public boolean isCertificateStoreCheck()
	{
		return flag("certificatestore.check", false);
	}

	/** Key pin.transport.changerequired: a card with its transport PIN is refused, default false (only a warning). */
	public boolean isTransportPinChangeRequired()
	{
		return flag("pin.transport.changerequired", false);
	}

	/** Key softkey.path: the directory of the soft key file, or null. */
	public String getSoftKeyPath()
	{
		return get("softkey.path");
	}

	/** Key softkey.file: the name of the soft key file, or null. */
	public String getSoftKeyFileName()
	{
		return get("softkey.file");
	}

	/** Key softkey.alias: the name the soft key is shown with, or null for its file's name. */
	public String getSoftKeyAlias()
	{
		return get("softkey.alias");
	}

	/** Key softkey.fromenvironment: the soft key file is named by the environment variable SECSIGNER_SOFTKEY, default false. */
	public boolean isSoftKeyFromEnvironment()
	{
		return flag("softkey.fromenvironment", false);
	}

	/** Key cardreader.terminalfactory.type: the javax.smartcardio terminal factory type, or null for the system's default (PC/SC). */
	public String getTerminalFactoryType()
	{
		return get("cardreader.terminalfactory.type");
	}

	/** Key cardreader.terminalfactory.provider: the class of the security provider of that type, or null for the installed ones. */
	public String getTerminalFactoryProvider()
	{
		return get("cardreader.terminalfactory.provider");
	}
}
