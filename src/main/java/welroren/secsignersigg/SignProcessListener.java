package welroren.secsignersigg;

import java.awt.Component;

/**
 * <p>Is told the steps of a signing and asked what the user decides: it makes the dialogs of the
 * signing and says whether the signing runs silently, interactively or finishes by itself.
 */
public interface SignProcessListener
{
	void onSignatureStart();

	void onSignatureEnd();

	/**
	 * @return whether the signing is to stop
	 */
	boolean isSigningAborted();

	/**
	 * isSilent, isInteractive and isAutoFinish are separate flags. Nothing in this interface stops
	 * more than one of them from being true at once.
	 */
	boolean isSilent();

	boolean isInteractive();

	boolean isAutoFinish();

	void setAutoFinish(boolean autoFinish);

	/**
	 * @return the user's input, or null if the user cancelled
	 */
	String askForInput(String message, Component parentFrame);

	SignDialog createSignDialog(Certificate certificate, Integer signatureFormat, Integer page, String captcha, boolean sign, boolean encrypt,
		boolean importSurName);

	MessageDialog createMessageDialog(String title, String message);
}
