package welroren.secsignerext;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import welroren.secsignersigg.ErrorMessages;
import welroren.secsignersigg.SignDialog;

/**
 * <p>Base of the pages of the signature dialog: the page's process and dialog, its OK and cancel
 * buttons (OK goes on to the next page once {@link #prepareSign()} agrees, cancel ends the
 * process), its texts by message id, and its fonts and colors.
 */
public abstract class AbstractSignPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	protected Font titleFont = new Font(Font.SANS_SERIF, Font.BOLD, 13);

	protected Font textFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);

	protected Color backgroundColor = Color.WHITE;

	protected Color textColor = new Color(0x15, 0x18, 0x1E);

	protected Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

	/** Whether the page has a header line above its content. */
	protected boolean hasHeader;

	/** The window the dialog belongs to; null for a dialog of its own. */
	protected Window owner;

	private SignDialog dialog;

	private SignProcess process;

	private ImageButton okButton;

	private ImageButton cancelButton;

	/**
	 * Joins the page to its dialog and process.
	 */
	public void init(SignDialog signDialog, SignProcess signProcess, Window ownerWindow)
	{
		// Must run before layoutComponents, which reads the dialog's panel size.
		this.dialog = signDialog;
		this.process = signProcess;
		this.owner = ownerWindow;
	}

	public SignProcess getProcess()
	{
		return process;
	}

	public SignDialog getDialog()
	{
		return dialog;
	}

	public ImageButton getOkButton()
	{
		return okButton;
	}

	public ImageButton getCancelButton()
	{
		return cancelButton;
	}

	/**
	 * @return the text of the message id
	 */
	public String getString(int id)
	{
		return ErrorMessages.getMessage(id);
	}

	/**
	 * @return the text of the message id with its %s filled with the parameter
	 */
	public String formatString(int id, String parameter)
	{
		return ErrorMessages.getMessage(id, parameter);
	}

	/**
	 * Places the page's components; the base places the OK and cancel buttons at the bottom right.
	 */
	public void layoutComponents()
	{
		// Positions are absolute: the buttons are placed with setLocation, which a layout manager
		// would override.
		setLayout(null);
		setBackground(backgroundColor);
		okButton = ButtonFactory.createTextButton(getString(91000001), 90);
		cancelButton = ButtonFactory.createTextButton(getString(91000002), 90);
		// For example, with 90-wide buttons a panel 400 wide puts OK at x=195 and cancel at x=295,
		// 10 apart, with cancel ending 15 from the right edge.
		int y = dialog.getPanelHeight() - ImageButton.HEIGHT - 15;
		okButton.setLocation(dialog.getPanelWidth() - 2 * 90 - 25, y);
		cancelButton.setLocation(dialog.getPanelWidth() - 90 - 15, y);
		okButton.setCursor(handCursor);
		cancelButton.setCursor(handCursor);
		okButton.addActionListener(e ->
		{
			// The page stays put when prepareSign returns false.
			if (prepareSign())
			{
				dialog.next();
			}
		});
		cancelButton.addActionListener(e -> cancel());
		add(okButton);
		add(cancelButton);
	}

	/**
	 * Shows the page's state anew; the base shows its buttons.
	 */
	public void refreshState()
	{
		// Calling this before layoutComponents throws NullPointerException, because the buttons
		// are created there.
		okButton.setVisible(true);
		cancelButton.setVisible(true);
	}

	/**
	 * @return whether the page lets the signing start; the base always does
	 */
	public boolean prepareSign()
	{
		return true;
	}

	public void setNextDialog(String name)
	{
		dialog.setNextDialog(name);
	}

	public void insertDialog(String name)
	{
		dialog.insertDialog(name);
	}

	public void showDialog(String name)
	{
		dialog.showDialog(name);
	}

	/**
	 * Gives the component the keyboard focus once the events in the queue are done.
	 */
	public void setFocus(JComponent component)
	{
		SwingUtilities.invokeLater(component::requestFocusInWindow);
	}

	/**
	 * @return the window the page is shown in
	 */
	public Window getParentWindow()
	{
		Window window = SwingUtilities.getWindowAncestor(this);
		// Before the page sits in a window, the dialog's window is used instead.
		return null == window ? dialog.getWindow() : window;
	}

	/**
	 * Goes on without waiting for the user to confirm the page.
	 */
	protected void skipDialogs()
	{
		dialog.next();
	}

	/**
	 * Shows the session's sign units anew.
	 */
	protected void reloadUnits()
	{
		// Runs on the event thread, so this method may be called from any thread.
		SwingUtilities.invokeLater(() ->
		{
			dialog.unitsCleared();
			refreshState();
		});
	}

	/**
	 * Ends the process: the user cancelled.
	 */
	protected void cancel()
	{
		dialog.cancelProcess();
	}

	/**
	 * Closes the dialog.
	 */
	protected void close()
	{
		dialog.dispose();
	}

	/**
	 * The user closed the dialog's window.
	 */
	public void cancelDialog()
	{
		cancel();
		// The dialog is disposed only while it is still displayable, e.g. not already disposed.
		if (dialog.isDisplayable())
		{
			close();
		}
	}
}
