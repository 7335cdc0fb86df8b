package welroren.secsignersigg;

import java.awt.Window;

import javax.swing.JOptionPane;

/**
 * <p>A message (or an error) for the user, shown in a modal dialog until the user confirms it.
 */
public class MessageDialog
{
	private final Window parent;

	private final String title;

	private final String message;

	private final int type;

	/**
	 * @param parent the window the dialog belongs to, or null
	 * @param type   JOptionPane.INFORMATION_MESSAGE or JOptionPane.ERROR_MESSAGE
	 */
	public MessageDialog(Window parent, String title, String message, int type)
	{
		this.parent = parent;
		this.title = title;
		this.message = message;
		this.type = type;
	}

	public boolean isError()
	{
		// Every type but ERROR_MESSAGE counts as no error, warnings included.
		return type == JOptionPane.ERROR_MESSAGE;
	}

	/**
	 * Shows the message and returns once the user confirmed it; false does nothing.
	 */
	public void setVisible(boolean visible)
	{
		if (visible)
		{
			// This blocks until the user closes the dialog; a null parent lets JOptionPane use its
			// default frame.
			JOptionPane.showMessageDialog(parent, message, title, type);
		}
	}
}
