package welroren.secsignersigg;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * <p>Asks the user for a line of input.
 */
public final class InputDialogs
{
	private InputDialogs()
	{
	}

	/**
	 * @return the input, or null if the user cancelled
	 */
	public static String askForInput(String message, Component parentFrame)
	{
		// The dialog is modal and titled with the product name. Confirming an empty field gives an
		// empty string, not null.
		return JOptionPane.showInputDialog(parentFrame, message, ProductInfo.getName(), JOptionPane.QUESTION_MESSAGE);
	}
}
