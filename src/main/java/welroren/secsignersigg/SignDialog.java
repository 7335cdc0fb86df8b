package welroren.secsignersigg;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import welroren.secsignerext.AbstractSignPanel;
import welroren.secsignerext.SignDialogPanel;
import welroren.secsignerext.SignProcess;
import welroren.secsignerext.SignUnitListener;

/**
 * <p>The signature dialog: its pages, one at a time, lead the user from the choice of the sign
 * unit (the start page, {@link SignDialogPanel}) through the pages the start page asks for to the
 * signing ({@link #SIGN}), whose report the user confirms before the process hands its results
 * on. A page that is asked for but not part of the dialog is passed over. The pages are shown in
 * a window of their own ({@link #open}) or in the owner's window ({@link #start}).
 */
public class SignDialog
{
	/** The start page, with the choice of the sign unit. */
	public static final String START = "DlgStart";

	/** The signing, the last step. */
	public static final String SIGN = "DlgSignDoc";

	/**
	 * This is the fixed size of every page. Content has no layout manager, so this preferred size
	 * is what pack sizes the window to.
	 */
	private static final int PANEL_WIDTH = 576;

	private static final int PANEL_HEIGHT = 420;

	private final Window owner;

	private final String title;

	private final Certificate certificate;

	private final Integer signatureFormat;

	private final JPanel content = new JPanel(null);

	private final Map<String, AbstractSignPanel> pages = new HashMap<>();

	/** The pages that follow the shown one, in order. */
	private final LinkedList<String> nextPages = new LinkedList<>();

	private JDialog window;

	private SignProcess process;

	private AbstractSignPanel current;

	/**
	 * Read only by the close handler of the dialog's own window.
	 */
	private boolean navigationEnabled = true;

	private int unitCount;

	/**
	 * Set when signing starts and cleared after the report is shown. While it is set, closing the
	 * window does not cancel.
	 */
	private volatile boolean signing;

	private boolean closed;

	/**
	 * @param owner           the window the dialog belongs to, or null
	 * @param certificate     the certificate the signatures must be made with, or null for any
	 * @param signatureFormat the signature format of the documents, or null for theirs
	 * @param page            the page of a PDF annotation (for the annotation page), or null
	 * @param captcha         a text the user confirms before signing, or null
	 * @param sign            whether the process signs
	 * @param encrypt         whether the process encrypts
	 * @param importSurName   whether the signer's surname is taken from the certificate
	 */
	public SignDialog(Window owner, Certificate certificate, Integer signatureFormat, Integer page, String captcha, boolean sign, boolean encrypt,
		boolean importSurName)
	{
		this.owner = owner;
		// Sign and encrypt picks 10285003, sign alone picks 10285001, and no sign picks 10285002
		// whatever encrypt says.
		this.title = ProductInfo.getName() + " - " + ErrorMessages.getMessage(sign ? encrypt ? 10285003 : 10285001 : 10285002);
		this.certificate = certificate;
		this.signatureFormat = signatureFormat;
		content.setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
	}

	/**
	 * Shows the start page for the process in the owner's window: the owner places
	 * {@link #getContent()}.
	 */
	public void start(SignProcess signProcess)
	{
		// The process must be set before addPage, which hands it to the panel's init.
		this.process = signProcess;
		addPage(START, new SignDialogPanel());
		// SIGN is queued so that confirming the start page with no further pages asked for leads
		// straight to signing.
		nextPages.add(SIGN);
		showPage(START);
	}

	/**
	 * Shows the dialog with its start page for the process in a window of its own.
	 */
	public void open(SignProcess signProcess)
	{
		window = new JDialog(owner, title, JDialog.ModalityType.MODELESS);
		// Swing does not close the window itself; the listener below turns closing into a cancel
		// of the shown page.
		window.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		window.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				// Closing is ignored while navigation is off, during signing, or before any page
				// is shown.
				if (navigationEnabled && !signing && null != current)
				{
					current.cancelDialog();
				}
			}
		});
		window.setContentPane(content);
		start(signProcess);
		// Packed after the first page is in place, so the window takes the content's fixed
		// preferred size.
		window.pack();
		window.setLocationRelativeTo(owner);
		window.setVisible(true);
	}

	/**
	 * @return the component the pages are shown in
	 */
	public JPanel getContent()
	{
		return content;
	}

	/**
	 * @return the dialog's window, or the owner's if it has none of its own
	 */
	public Window getWindow()
	{
		// Null when there is neither an own window nor an owner.
		return null == window ? owner : window;
	}

	public String getTitle()
	{
		return title;
	}

	/**
	 * Makes the panel a page of the dialog.
	 */
	public void addPage(String name, AbstractSignPanel panel)
	{
		// init comes before layoutComponents. A panel added under a name already used replaces the
		// earlier one.
		panel.init(this, process, owner);
		panel.layoutComponents();
		pages.put(name, panel);
	}

	private void showPage(String name)
	{
		if (null != current)
		{
			content.remove(current);
		}
		// An unknown name gives null and the next line throws NullPointerException; showDialog and
		// next check the name first.
		current = pages.get(name);
		// Placed by hand because content has no layout manager.
		current.setLocation(0, 0);
		content.add(current);
		current.refreshState();
		// Needed after swapping children of a container that may already be shown.
		content.revalidate();
		content.repaint();
	}

	/**
	 * @return the page shown
	 */
	public AbstractSignPanel getCurrentPage()
	{
		return current;
	}

	/**
	 * @return the process the dialog runs, null before it is started
	 */
	public SignProcess getProcess()
	{
		return process;
	}

	public int getPanelWidth()
	{
		return PANEL_WIDTH;
	}

	public int getPanelHeight()
	{
		return PANEL_HEIGHT;
	}

	/**
	 * Allows or forbids leaving the shown page (closing the dialog).
	 */
	public void setNavigationEnabled(boolean enabled)
	{
		navigationEnabled = enabled;
	}

	/**
	 * @return the number of the sign unit the pages show: the one added last
	 */
	public int getCurrentUnit()
	{
		// With no unit counted this gives 0 rather than -1; three units added give 2.
		return Math.max(0, unitCount - 1);
	}

	/**
	 * A page added the place of a further sign unit.
	 */
	public void unitAdded()
	{
		unitCount++;
	}

	/**
	 * The pages dropped the places of all sign units.
	 */
	public void unitsCleared()
	{
		unitCount = 0;
	}

	/**
	 * Makes the page the next one.
	 */
	public void setNextDialog(String name)
	{
		// This replaces the whole queue, so only this page and then SIGN follow. Naming SIGN
		// itself queues it once.
		nextPages.clear();
		nextPages.add(name);
		if (!SIGN.equals(name))
		{
			nextPages.add(SIGN);
		}
	}

	/**
	 * Puts the page before the next one.
	 */
	public void insertDialog(String name)
	{
		// Removing first keeps a name from being queued twice; a page already queued is moved to
		// the front.
		nextPages.remove(name);
		nextPages.addFirst(name);
	}

	/**
	 * Shows the page now; the pages to follow stay.
	 */
	public void showDialog(String name)
	{
		// An unknown name only brings up a message, and the shown page stays.
		if (pages.containsKey(name))
		{
			showPage(name);
		}
		else
		{
			process.getSession().getDialogs().createMessageDialog(getWindow(), ErrorMessages.getMessage(10285004, name)).setVisible(true);
		}
	}

	/**
	 * Goes on to the next page (the shown page was confirmed): a page of the dialog is shown, a page
	 * that is not part of it passed over, and at the end the documents are signed.
	 */
	public void next()
	{
		// Names that are not pages are dropped one after the other. An empty queue leaves the
		// shown page as it is.
		while (!nextPages.isEmpty())
		{
			String name = nextPages.removeFirst();
			if (SIGN.equals(name))
			{
				sign();
				return;
			}
			if (pages.containsKey(name))
			{
				showPage(name);
				return;
			}
			Log.info("The page " + name + " is not part of the dialog and is passed over.");
		}
	}

	/**
	 * Signs with the session's sign units in the background; shows the report, and when the
	 * signing succeeded hands the results on and closes, else lets the user try again.
	 */
	private void sign()
	{
		signing = true;
		// Kept so the listener and the buttons belong to the page shown when signing started.
		AbstractSignPanel page = current;
		page.getOkButton().setEnabled(false);
		page.getCancelButton().setEnabled(false);
		// Only a page that is a SignUnitListener hears of progress; otherwise null is passed.
		SignUnitListener listener = page instanceof SignUnitListener ? (SignUnitListener) page : null;
		Thread thread = new Thread(() ->
		{
			String report;
			boolean signed;
			try
			{
				// unitsToSignWith runs on this thread, so a missing matching unit ends as a failed
				// report, not as an exception for the caller.
				report = process.sign(unitsToSignWith(), listener);
				signed = true;
			}
			catch (ConfigException | RuntimeException e)
			{
				Log.error(e, "Signing failed");
				report = ErrorMessages.getMessage(10285005) + " " + e.getMessage();
				signed = false;
			}
			// Copied into final locals for the lambda below.
			String text = report;
			boolean done = signed;
			// The outcome goes back to the event dispatch thread, where the Swing components are
			// touched.
			SwingUtilities.invokeLater(() -> finishSigning(done, text));
		}, "sign-dialog");
		// Daemon, so a signing still running does not keep the virtual machine alive.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * @return the session's units, only those with the dialog's certificate if it has one; with the
	 *         dialog's signature format set on the records of a record process
	 * @throws ConfigException if no unit has the dialog's certificate
	 */
	private SignUnit[] unitsToSignWith() throws ConfigException
	{
		if (null != signatureFormat && process instanceof AbstractSignatureProcess)
		{
			for (SignatureRecord record : ((AbstractSignatureProcess) process).getRecords())
			{
				record.setSignatureFormatType(signatureFormat);
			}
		}
		List<SignUnit> units = new ArrayList<>();
		for (SignUnit unit : process.getSession().getSignUnits())
		{
			// A null dialog certificate takes every unit.
			if (null == certificate || certificate.equals(unit.getSignatureCertificate()))
			{
				units.add(unit);
			}
		}
		if (units.isEmpty())
		{
			throw new ConfigException(ErrorMessages.getMessage(10020108));
		}
		return units.toArray(new SignUnit[0]);
	}

	private void finishSigning(boolean signed, String report)
	{
		DialogFactory dialogs = process.getSession().getDialogs();
		(signed ? dialogs.createMessageDialog(getWindow(), report) : dialogs.createErrorDialog(getWindow(), report)).setVisible(true);
		signing = false;
		if (signed)
		{
			try
			{
				// A failure to hand on the results is shown, and the dialog is closed all the
				// same.
				process.finish(getWindow());
			}
			catch (ConfigException e)
			{
				Log.error(e, "The signatures cannot be handed on");
				dialogs.createErrorDialog(getWindow(), e.getMessage()).setVisible(true);
			}
			dispose();
		}
		else
		{
			// SIGN is put back at the front so the next confirmation signs again.
			nextPages.addFirst(SIGN);
			current.getOkButton().setEnabled(true);
			current.getCancelButton().setEnabled(true);
		}
	}

	/**
	 * The user cancelled: the process is told.
	 */
	public void cancelProcess()
	{
		process.cancel();
	}

	/**
	 * Closes the dialog (its window, if it has one).
	 */
	public void dispose()
	{
		// Set even without an own window, so isDisplayable turns false for a dialog shown in the
		// owner's window.
		closed = true;
		if (null != window)
		{
			window.dispose();
		}
	}

	/**
	 * @return whether the dialog is open
	 */
	public boolean isDisplayable()
	{
		return !closed && (null == window || window.isDisplayable());
	}
}
