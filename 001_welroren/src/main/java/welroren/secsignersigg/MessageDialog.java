package welroren.secsignersigg;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * <p>A modal dialog that shows a message (or an error) until the user confirms it.
 */
public class MessageDialog extends JDialog
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param type JOptionPane.INFORMATION_MESSAGE or JOptionPane.ERROR_MESSAGE
	 */
	public MessageDialog(Window parent, String title, String message, int type)
	{
		super(parent, title, ModalityType.APPLICATION_MODAL);
		JOptionPane pane = new JOptionPane(message, type);
		pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, e -> dispose());
		setContentPane(pane);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(parent);
	}
}
