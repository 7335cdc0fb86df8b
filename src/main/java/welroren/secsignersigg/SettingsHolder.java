/*
 * Holds four configuration objects: an SmtpSettings, an SmtpSignConfigTO, an SmtpCheckConfigTO and
 * a MailConfigTO, each with a getter and setter. The constructor fills every slot with a fresh
 * default instance, so the getters return non-null until a setter is given null. Setters store the
 * reference they receive.
 */
package welroren.secsignersigg;

public class SettingsHolder {
    private SmtpSettings signerConfig;
    private SmtpSignConfigTO timestampConfig;
    private SmtpCheckConfigTO hashConfig;
    private MailConfigTO mailConfig;

    public SettingsHolder() {
        setSignerConfig(new SmtpSettings());
        setMailConfig(new MailConfigTO());
        setHashConfig(new SmtpCheckConfigTO());
        setTimestampConfig(new SmtpSignConfigTO());
    }

    public SmtpSettings getSignerConfig() {
        return signerConfig;
    }

    public void setSignerConfig(SmtpSettings signerConfig) {
        this.signerConfig = signerConfig;
    }

    public SmtpSignConfigTO getTimestampConfig() {
        return timestampConfig;
    }

    public void setTimestampConfig(SmtpSignConfigTO timestampConfig) {
        this.timestampConfig = timestampConfig;
    }

    public SmtpCheckConfigTO getHashConfig() {
        return hashConfig;
    }

    public void setHashConfig(SmtpCheckConfigTO hashConfig) {
        this.hashConfig = hashConfig;
    }

    public MailConfigTO getMailConfig() {
        return mailConfig;
    }

    public void setMailConfig(MailConfigTO mailConfig) {
        this.mailConfig = mailConfig;
    }
}
