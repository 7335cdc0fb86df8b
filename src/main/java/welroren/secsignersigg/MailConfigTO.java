package welroren.secsignersigg;

/**
 * <p>The mail settings of an org as carried between the pages and the settings services, beside
 * its SMTP sign, check and mail admin settings (see {@link SettingsHolder}).
 */
public class MailConfigTO extends TransferObject
{
	/**
	 * Keep in step with the serialized form of this class.
	 */
	private static final long serialVersionUID = 1L;
}
