package welroren.secsignersigg;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * <p>Makes the dialogs of the desktop signer: the signature dialog and message and error dialogs.
 */
public class DialogFactory
{
	private static Window windowOf(Component parent)
	{
		return null == parent || parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
	}

	/**
	 * @see SignDialog#SignDialog(Window, Certificate, Integer, Integer, String, boolean, boolean, boolean)
	 */
	public SignDialog createSignDialog(Component parent, Certificate certificate, Integer signatureFormat, Integer page, String captcha,
		boolean sign, boolean encrypt, boolean importSurName)
	{
		return new SignDialog(windowOf(parent), certificate, signatureFormat, page, captcha, sign, encrypt, importSurName);
	}

	public MessageDialog createMessageDialog(Component parent, String title, String message)
	{
		return new MessageDialog(windowOf(parent), title, message, JOptionPane.INFORMATION_MESSAGE);
	}

	public MessageDialog createMessageDialog(Window parent, String message)
	{
		return new MessageDialog(parent, ProductInfo.getName(), message, JOptionPane.INFORMATION_MESSAGE);
	}

	public MessageDialog createErrorDialog(Component parent, String message)
	{
		return new MessageDialog(windowOf(parent), ProductInfo.getName(), message, JOptionPane.ERROR_MESSAGE);
	}
}
