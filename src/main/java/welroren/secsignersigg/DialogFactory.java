package welroren.secsignersigg;

import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * <p>Makes the dialogs of the desktop signer: the signature dialog and message and error dialogs.
 */
public class DialogFactory
{
	private final List<SignDialog> signDialogs = new ArrayList<>();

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
		SignDialog dialog = new SignDialog(windowOf(parent), certificate, signatureFormat, page, captcha, sign, encrypt, importSurName);
		synchronized (signDialogs)
		{
			signDialogs.add(dialog);
		}
		return dialog;
	}

	/**
	 * Closes the signature dialogs made here that run the process.
	 *
	 * @param process the process; null for all
	 */
	public void closeSignDialogs(Object process)
	{
		synchronized (signDialogs)
		{
			signDialogs.removeIf(dialog ->
			{
				if (null == process || dialog.getProcess() == process)
				{
					SwingUtilities.invokeLater(dialog::dispose);
					return true;
				}
				return false;
			});
		}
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
