package welroren.secsignerext;

import welroren.secsignersigg.AbstractCard;
import welroren.secsignersigg.CardInfo;
import welroren.secsignersigg.Certificate;
import welroren.secsignersigg.ConfigException;
import welroren.secsignersigg.ConnectorCard;
import welroren.secsignersigg.ErrorMessages;
import welroren.secsignersigg.Log;
import welroren.secsignersigg.SignUnit;
import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import welroren.cryptolib.SoftKey;
import welroren.secsignersigg.SignatureRecord;
import welroren.secsignersigg.StringUtils;

/**
 * Start panel of the signature dialog.
 *
 * Offers and drives the card reader search and the authentication with a smartcard
 * or with a soft key.
 */
public class SignDialogPanel extends AbstractSignPanel implements SignUnitListener, SignUnitProvider, ReaderRetryListener
{
	/**
	 * To be done after the background card reader search,
	 * to process the results in the GUI.
	 */
	class SearchDoneTask implements Runnable
	{
		private String message;

		private boolean cancelRequested;

		public SearchDoneTask(String m, boolean cancel)
		{
			message = m;
			cancelRequested = cancel;
		}

		@Override
		public void run()
		{
			SignProcess process = getProcess();

			// Find the desired signature certificate
			byte[] certDER = null;
			// Only a PdfSignProcess can demand a particular signature certificate. For other
			// processes no certificate match is made.
			if (process instanceof PdfSignProcess)
				certDER = ((PdfSignProcess) process).getSignatureCertificate();
			if (null != certDER) {
				try {
					matchCertificate(certDER);
				} catch (ConfigException ex) {
					// A certificate mismatch replaces any search message. checkPinReplaced then
					// runs anyway, and a failure there overwrites this message with its own.
					message = ErrorMessages.getMessage(10020108);
				}
			}
			try {
				checkPinReplaced();
			} catch (ConfigException e) {
				message = e.getMessage();
			}

			// A null message means both the search and the checks succeeded.
			if (null == message) {
				loadAttributeCerts();
				boolean unitReady = verifyUnits();
				updateStatusText(unitReady);
				getOkButton().setEnabled(unitReady);
				// attributeCertsAdded makes the automatic skip happen only once, even when later
				// searches finish successfully again.
				if (settings.isSkipDialogsAfterCardSearch()
					&& unitReady // don't call skipDialogs if the units have become not ready
					&& !attributeCertsAdded)
				{
					attributeCertsAdded = true;

					skipDialogs();
				}
			} else {
				// On failure the auth method goes back to 0 so that refreshState shows both the
				// smartcard and the soft key button again.
				getProcess().setAuthMethod(0);
				softKeyButton.setVisible(softKeyAllowed);
				Window d = getParentWindow();
				// The message dialog and the unit reset run only while the parent window is still
				// displayable. A window closed during the search gets no dialog.
				if (d.isDisplayable()) {
					session.getDialogs().createMessageDialog(d, message).setVisible(true);
					setFocus(smartcardButton);
					resetUnits();
				}

				// The cards are reset on every failure, even when the window is gone.
				session.resetCards();
			}

			getCancelButton().setVisible(true);
			getCancelButton().setEnabled(true);
			// The OK button is enabled here only when there is no message. This also covers the
			// success path after skipDialogs has run.
			getOkButton().setEnabled(null == message);
			smartcardButton.setEnabled(true);
			smartcardButton.setVisible(true);
			boolean moreReaders = session.hasMoreReaders();
			retryButton.setEnabled(moreReaders);
			retryButton.setVisible(moreReaders);
			getDialog().setNavigationEnabled(true);

			// The units are reloaded only after all buttons and navigation have been turned back
			// on.
			if (cancelRequested) {
				Log.info("Canceling SecSigner because the inserted certificate has been rejected by a listener.");
				SignDialogPanel.super.reloadUnits();
			}
		}

	}

	class ReloadTask implements Runnable
	{
		/**
		 * Reloads all unit panels, resets the cards and continues with the reload of the superclass.
		 */
		@Override
		public void run()
		{
			// Walks units.values() with an explicit iterator. The synchronized map's views are not
			// locked during iteration, so a concurrent put from findUnit may break this walk.
			if (units != null) {
				Iterator<SignUnitPanel> panels = units.values().iterator();
				while (panels.hasNext()) {
					SignUnitPanel panel = panels.next();
					panel.reload();
				}
			}

			session.resetCards();

			// Runs on the background thread started by reloadUnits, so the superclass reload is
			// not on the Swing event thread.
			SignDialogPanel.super.reloadUnits();
		}
	}

	/**
	 * Background card reader search function.
	 */
	class CardSearchThread extends Thread
	{
		private CardReaderSearch search;

		private SignUnitListener listener;

		boolean interactive;

		public CardSearchThread(
			CardReaderSearch srch,
			SignUnitListener lstnr,
			boolean interactv)
		{
			// Daemon thread, so a pending search does not keep the JVM running after the dialog
			// has gone.
			setDaemon(true);
			listener = lstnr;
			search = srch;
			interactive = interactv;
		}

		@Override
		public void run()
		{
			String message = null;
			boolean suggestRetry = false;
			try {
				// A session that is already authenticated skips the search, and the done task is
				// still queued with a null message.
				if (!session.isAuthenticated()) {
					// Passes the reader name of unit 0, if a card was already found there, to the
					// search. findUnit is called with create false so that the search never adds
					// an empty panel.
					SignUnitPanel unit = findUnit(0, false);
					CardInfo cardInfo = null != unit ? unit.getCardInfo() : null;
					String cardReaderName = null != cardInfo ? cardInfo.getTerminal() : null;
					session.searchCards(search, interactive, cardReaderName, listener);
				}
			} catch (IOException e) {
				Log.exception(e);
				message = ErrorMessages.getMessage(90000024);
				Log.error(message);
			} catch (ConfigException e) {
				Log.exception(e);
				// NO_CARD and NO_READER map to fixed catalog texts; any other code gets a generic text
				// followed by ": " and the exception message.
				if (e.getCode() == CardReaderSearch.NO_CARD)
					message =
						ErrorMessages.getMessage(12000009);
				else if (e.getCode() == CardReaderSearch.NO_READER)
					message =
						ErrorMessages.getMessage(92000026);
				else {
					String orig = e.getMessage();
					message =
						ErrorMessages.getMessage(92000023)
							+ ": "
							+ orig;
				}
				Log.error(message);
				// Only error code 615 sets the cancel flag, which SearchDoneTask turns into a
				// reload of the units through the superclass after its message has been shown.
				suggestRetry = e.getCode() == 615;
			}

			// Cleared before the done task is queued; tryOtherReader then starts a new search with
			// the previous search state instead of forwarding to the listener.
			searchThread = null;
			// Hands the result back to the Swing event thread, since SearchDoneTask changes
			// components. searchThread is cleared first so that isSearching and tryOtherReader
			// already see the search as finished when the task runs.
			SwingUtilities.invokeLater(new SearchDoneTask(message, suggestRetry));
		}
	}

	/**
	 * Listener intended for the activation of buttons in the dialog panel.
	 */
	class ButtonListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			Object source = e.getSource();
			if (source == smartcardButton)
				startCardSearch(false, false);
			else if (source == retryButton)
				startCardSearch(true, false);
			else if (source == attributeCertButton)
				openAttributeCertDialog();
			else if (source == softKeyButton)
				startSoftKeySign((SoftKey) null);
			else if (source == loadKeyFileButton)
				loadKeyFile();
			else if (source == passwordButton)
				verifyPassword();
		}
	}

	/**
	 * Reaction to the confirmation of an entered password with the "enter" key.
	 * Verifies the password immediately.
	 */
	class KeyEnterListener extends KeyAdapter
	{
		@Override
		public void keyReleased(KeyEvent evt)
		{
			// Only the Enter key ('\n') triggers verification; every other key goes on to the
			// default handler.
			if (evt.getKeyChar() == '\n')
				verifyPassword();
			else
				super.keyReleased(evt);
		}
	}

	/**
	 * Link to the highlevel object with the session and with the settings.
	 */
	private SignSession session;

	/**
	 * Settings data object.
	 */
	private SignSettings settings;

	/**
	 * Panels of the sign units by index.
	 */
	private Map<Integer, SignUnitPanel> units =
		Collections.synchronizedMap(new HashMap<Integer, SignUnitPanel>());

	/**
	 * Listener to be addressed when the user wants to open another reader for card authentication.
	 */
	private ReaderRetryListener listener;

	/**
	 * Sign unit panel which is currently displayed.
	 */
	private SignUnitPanel currentUnit;

	/**
	 * Thread for background processing of the card reader search.
	 */
	private CardSearchThread searchThread;

	private CardReaderSearch cardReaderSearch;

	/**
	 * Encrypted key data of the soft key
	 */
	private byte[] encryptedKey;

	/**
	 * DER encoded certificate
	 */
	private byte[] certificateDer;

	/**
	 * Name of the soft key
	 */
	private String keyAlias;

	private char[] password;

	boolean softKeyAllowed;

	/**
	 * Path of the soft key file
	 */
	private String keyFilePath;

	/**
	 * Persistent path for a softKeyData file
	 */
	private String softKeyDataPath;

	/**
	 * Path from which attribute certificates can be loaded
	 */
	private String attributeCertDir;

	private boolean attributeCertsEnabled;

	/**
	 * Whether the dialogs have already been skipped automatically after a card search.
	 */
	private boolean attributeCertsAdded;

	private JPanel attributePanel = new JPanel();

	private TextLabel attributeLabel = new TextLabel();

	private TextLabel keyFileLabel = new TextLabel();

	private ImageButton attributeCertButton;

	private ImageButton smartcardButton;

	private ImageButton retryButton;

	private ImageButton softKeyButton;

	private ImageButton loadKeyFileButton;

	private ImageButton passwordButton;

	private JPasswordField pinField = new JPasswordField();

	private JLabel pinLabel = new JLabel();

	private TextLabel statusLabel = new TextLabel();

	private JProgressBar progressBar = new JProgressBar(0, 0, 100);

	private ArrowIcon arrowTop = new ArrowIcon();

	private ArrowIcon attributeArrow = new ArrowIcon();

	/**
	 * Visual layout
	 */
	@Override
	public void layoutComponents()
	{
		session = getProcess().getSession();
		settings = session.getSettings();
		boolean moreReaders = session.hasMoreReaders();
		super.layoutComponents();
		setLayout(null);
		setSize(getDialog().getPanelWidth(), getDialog().getPanelHeight());

		ImageSource imageSource = ButtonFactory.getImageSource();

		attributeCertDir =
			StringUtils.nullIfEmpty(settings.resolvePath(session.getDataPath() + "AttributeCertificates"));
		attributeCertsEnabled =
			settings.isAttributeCertAutoLoad();
		attributeCertButton =
			ButtonFactory.createImageButton(
				"gfx/b_att_zert_einbinden_off.gif",
				"gfx/b_att_zert_einbinden_on.gif",
				getString(91000003),
				210);

		String authButtonText = getString(moreReaders ? 91000072 : 91000029);
		smartcardButton =
			ButtonFactory.createImageButton(
				"gfx/b_smartcard_suchen_off.gif",
				"gfx/b_smartcard_suchen_on.gif",
				authButtonText,
				moreReaders ? 75 : 156);
		retryButton =
			ButtonFactory.createTextButton(
				getString(91000073),
				75);

		softKeyButton =
			ButtonFactory.createImageButton(
				"gfx/b_softkey_suchen_off.gif",
				"gfx/b_softkey_suchen_on.gif",
				getString(91000057),
				156);
		loadKeyFileButton =
			ButtonFactory.createTextButton(getString(92000805),166);
		passwordButton =
			ButtonFactory.createTextButton(getString(91000032),71);

		statusLabel.setFont(titleFont);
		statusLabel.setBounds(
			15,
			hasHeader ? 47 : 12,
			535,
			61);

		// top line arrow
		arrowTop.setBounds(0, hasHeader ? 51 : 16, 13, 11);


		// card reader button

		int yOffset = 0;
		int dy = settings.getLineSpacing();

		smartcardButton.setVisible(false);
		smartcardButton.setCursor(handCursor);
		smartcardButton.setLocation(15, 94);

		retryButton.setVisible(false);
		retryButton.setCursor(handCursor);
		retryButton.setLocation(15 + 80, 94);

		yOffset += dy;


		softKeyAllowed =
			settings.isSoftKeyAllowed()
				&& !settings.isQualifiedCertRequired();

		softKeyButton.setLocation(15, 121 + yOffset);
		softKeyButton.setVisible(false);
		add(softKeyButton);

		keyFileLabel.setFont(textFont);
		keyFileLabel.setBounds(
			250,
			92,
			300,
			20);
		keyFileLabel.setVisible(false);
		add(keyFileLabel);

		pinLabel.setFont(textFont);
		pinLabel.setText(getString(10020103) + ":");
		pinLabel.setBounds(
			250,
			121 + yOffset,
			576 - 24,
			20);
		pinLabel.setVisible(false);
		add(pinLabel);

		yOffset += dy;
		pinField.setFont(textFont);
		pinField.setBounds(
			250,
			148 + yOffset,
			200,
			20);
		pinField.setVisible(false);
		pinField.addKeyListener(new KeyEnterListener());
		add(pinField);

		loadKeyFileButton.setLocation(15, 94);
		loadKeyFileButton.setVisible(false);
		add(loadKeyFileButton);

		passwordButton.setLocation(455, 148 + yOffset);
		passwordButton.setVisible(false);
		add(passwordButton);

		Color progressBarColor = settings.getInitSmartcardDialogBalkColor();

		progressBar.setForeground(progressBarColor);
		progressBar.setBackground(backgroundColor);
		progressBar.setBounds(
			190,
			148 + yOffset,
			300,
			20);
		progressBar.setVisible(false);
		progressBar.setStringPainted(true);
		add(progressBar);

		boolean attributeButtonVisible = settings.isAttributeCertButtonShown();

		attributeCertButton.setCursor(handCursor);
		attributeCertButton.setFont(textFont);
		attributeCertButton.setLocation(15, 25);
		attributeCertButton.setVisible(attributeButtonVisible);

		attributeLabel.setFont(titleFont);
		attributeLabel.setBounds(
			15,
			0,
			576 - 24,
			20);
		attributeLabel.setVisible(attributeButtonVisible);

		attributeArrow.setBounds(0, 2, 13 - 1, 16 - 1);
		attributeArrow.setVisible(attributeButtonVisible);

		boolean pdfaEnabled =
			settings.isPdfaEnabled();

		attributePanel.setVisible(false);
		attributePanel.setLayout(null);
		attributePanel.setBounds(
			0,
			(pdfaEnabled ? 333 : 283) + yOffset,
			576,
			49);
		attributePanel.add(attributeCertButton);
		attributePanel.add(attributeLabel);
		attributePanel.add(attributeArrow);
		add(attributePanel);

		add(smartcardButton);
		add(retryButton);
		add(statusLabel);
		add(arrowTop);

		attributeLabel.setText(getString(10020014));
		attributeCertButton.setToolTipText(getString(91000003));
		smartcardButton.setToolTipText(getString(91000074));
		retryButton.setToolTipText(getString(91000075));
		attributeCertButton.setMnemonic('E');
		smartcardButton.setMnemonic('S');
		retryButton.setMnemonic('K');

		attributePanel.setBackground(backgroundColor);
		keyFileLabel.setBackground(backgroundColor);
		pinLabel.setBackground(backgroundColor);

		keyFileLabel.setForeground(textColor);
		pinLabel.setForeground(textColor);
		attributeLabel.setForeground(textColor);
		pinLabel.setForeground(textColor);
		statusLabel.setForeground(textColor);

		SignProcess process = getProcess();
		ImageButton startButton = getOkButton();
		if (process instanceof CertificateSignProcess) {
			ButtonFactory.styleAsOkButton(startButton);
			startButton.setToolTipText("OK");
		}

		arrowTop.setImageSource(imageSource);
		arrowTop.setImage("gfx/pfeil.gif");

		attributeArrow.setImageSource(imageSource);
		attributeArrow.setImage("gfx/pfeil.gif");

		statusLabel.setLabelFor(smartcardButton);
		attributeLabel.setLabelFor(attributeCertButton);

		ButtonListener buttonListener = new ButtonListener();
		smartcardButton.addActionListener(buttonListener);
		retryButton.addActionListener(buttonListener);
		attributeCertButton.addActionListener(buttonListener);
		softKeyButton.addActionListener(buttonListener);
		loadKeyFileButton.addActionListener(buttonListener);
		passwordButton.addActionListener(buttonListener);
	}

	/**
	 * Visual content initialization.
	 */
	@Override
	public void refreshState()
	{
		super.refreshState();

		boolean moreReaders = session.hasMoreReaders();

		statusLabel.setVisible(true);
		arrowTop.setVisible(true);
		keyFileLabel.setVisible(false);
		pinLabel.setVisible(false);
		pinField.setVisible(false);
		loadKeyFileButton.setVisible(false);
		passwordButton.setVisible(false);
		progressBar.setVisible(false);

		boolean attributeButtonVisible = settings.isAttributeCertButtonShown();
		attributeCertButton.setVisible(attributeButtonVisible);
		attributeLabel.setVisible(attributeButtonVisible);
		attributeArrow.setVisible(attributeButtonVisible);
		attributePanel.setVisible(false);
		loadKeyFileButton.setVisible(false);

		keyFileLabel.setVisible(false);
		pinLabel.setVisible(false);
		pinField.setVisible(false);
		passwordButton.setVisible(false);

		int authMethod = getProcess().getAuthMethod();
		smartcardButton.setVisible(
			authMethod != 2);

		softKeyButton.setVisible(
			softKeyAllowed && authMethod != 1);

		SignUnit[] signUnits = session.getSignUnits();
		if (null != signUnits) {
			for (int i = 0; i < signUnits.length; i++) {
				SignUnitPanel unitPanel = new SignUnitPanel(this);
				// The cast assumes every unit the session returns is a SignUnitData. Any other
				// type throws ClassCastException here.
				unitPanel.setSignUnit((SignUnitData) signUnits[i]);
				units.put(i, unitPanel);
			}
			showUnit(getDialog().getCurrentUnit());

		}

		// When more readers exist and no unit has been found yet, a single empty panel is added at
		// index 0 so that there is a slot to show.
		if (moreReaders && (null == signUnits || signUnits.length < 1)) {
			int index = 0;
			SignUnitPanel unitPanel = new SignUnitPanel(this);
			units.put(index, unitPanel);
			showUnit(getDialog().getCurrentUnit());
		}

		boolean unitReady = verifyUnits();
		updateStatusText(unitReady);
		getOkButton().setEnabled(unitReady);

		SignProcess process = getProcess();

		if (process instanceof PdfSignProcess) {
			// Uses non-short-circuit '&', so all three getters are always evaluated. Format 3 is
			// the only one that leads to the annotation dialog here and below.
			if (settings.isPdfAnnotationDialogEnabled() & ((PdfSignProcess)process).isPdfAnnotationRequested() & ((PdfSignProcess)process).getSignatureFormat() == 3) {
				setNextDialog("DlgPDFAnnotation");
			}
			else {
				// Casts the process to SignRecordProcess; this assumes every PdfSignProcess also
				// has signature records.
				SignatureRecord[] sigRecords = ((SignRecordProcess) process).getSignatureRecords();
				if (sigRecords != null) {
					for (SignatureRecord sigRecord : sigRecords) {
						if (sigRecord.getSignatureFormatType() == 3
							&& null == sigRecord.getPDFAnnotation())
						{
							// If unset in the record, add the common PDF annotation to the record
							sigRecord.setPDFAnnotation(((PdfSignProcess) process).getPdfAnnotation());
						}
					}
				}
			}

			if (settings.isSignerSelectionEnabled()
				&& ((PdfSignProcess) process).getCertificateStore() != null)
			{
				insertDialog("DlgSelectSigner");
			}
		}

		String descriptionText =
			getString(
				softKeyAllowed ?
					10020002 :
					10020001);

		statusLabel.setText(descriptionText);
		arrowTop.setVisible(true);

		// Only when no unit is ready does one automatic start happen, in this order: a soft key
		// handed in by the process, then the auto card search, then soft key only mode.
		if (!unitReady) {
			byte[] signatureCertificate = null;
			if (process instanceof PdfSignProcess)
				signatureCertificate = ((PdfSignProcess) process).getSoftKeyData();
			// The soft key data is paired with the process's signature certificate, which is used
			// as a one-element certificate chain.
			SoftKey key = null != signatureCertificate ? new SoftKey(signatureCertificate, new byte[][] {((PdfSignProcess) process).getSignatureCertificate()}) : null;
			if (null != key)
				startSoftKeySign(key);
			else if (settings.isAutoCardSearch())
				startCardSearch(false, false);
			else if (softKeyAllowed && settings.isSoftKeyOnly())
				startSoftKeySign((SoftKey) null);
		}

	}

	protected void updateAttributePanel(boolean fromProcess)
	{
		boolean attributePanelVisible = false;
		SignProcess process = getProcess();
		if (process instanceof PdfSignProcess) {
			boolean addAttributeCertAvailable = settings.isAttributeCertButtonShown() || fromProcess;
			// The panel is shown only after authentication. fromProcess (an ESSP-capable unit)
			// makes it visible even when the button setting is off.
			attributePanelVisible = addAttributeCertAvailable & session.isAuthenticated();
		}

		attributePanel.setVisible(attributePanelVisible);
	}

	/**
	 * Hides or shows the retry button.
	 *
	 * @param visible whether the button is shown
	 */
	final void setRetryButtonVisible(boolean visible)
	{
		retryButton.setVisible(visible);
	}

	/**
	 * Verifies the signature unit as ready.
	 *
	 * @return if the signature unit is ready to be signed
	 */
	private final boolean verifyUnits()
	{
		boolean unitReady = false;
		boolean esspAvailable = false;
		// With no units, unitReady stays false, so an empty panel is never ready to sign.
		if (!units.isEmpty()) {
			unitReady = true;
			for (SignUnitPanel unit : units.values()) {
				Certificate[] certificateChain = null;
				// The cast to PdfSignProcess assumes certificate store checks are only turned on
				// for PDF processes; any other process throws ClassCastException here.
				if (settings.isCertificateStoreCheck()) {
					CertificateStore certificateStore =
						((PdfSignProcess) getProcess())
							.getCertificateStore();
					try {
						if (certificateStore != null) {
							int certCount = certificateStore.size();
							if (certCount > 0) {
								List<Certificate> certs =
									new ArrayList<Certificate>();
								for (int i = 0; i < certCount; i++)
									certs.add(certificateStore.get(i));
								certificateChain =
									(Certificate[])
										certs.toArray(
											new Certificate[0]);
							}
						}
					} catch (Exception e) {
						// A failure reading the store marks the panel as not ready. checkReady
						// still runs, with a null chain.
						Log.failure(e, "Could not verify a signature");
						unitReady = false;
					}
				}
				// A unit counts as ready when checkReady returns null. Each unit is ANDed in, so a
				// single failing unit makes the whole result false.
				unitReady &=
					null == unit.checkReady(false, certificateChain);
				esspAvailable |= unit.isEsspAvailable();
			}
		}

		updateAttributePanel(esspAvailable);

		if (unitReady)
			setFocus(getOkButton());
		else
			setFocus(smartcardButton);

		return unitReady;
	}

	/**
	 * Tests each sign unit and throws an exception if its signature certificate differs
	 * from the desired certificate.
	 *
	 * @param certDER desired signature certificate
	 * @throws ConfigException if the present signature certificate differs from the desired certificate
	  */
	private final void matchCertificate(byte[] certDER) throws ConfigException
	{
		if (!units.isEmpty()) {
			for (SignUnitPanel unit : units.values()) {
				// Every unit has to match. The first unit that does not match aborts with an
				// exception.
				if (!unit.matchesCertificate(certDER))
					throw new ConfigException("Signature certificate does not match desired certificate");
				Log.trace("Signature certificate matches desired certificate");
			}
		}
	}

	/**
	 * For each sign unit with a PIN card whose transport PIN has not been replaced yet,
	 * warns the user or throws an exception, depending on the settings.
	 *
	 * @throws ConfigException if the transport PIN still has to be replaced and the settings require it
	 */
	private final void checkPinReplaced()throws ConfigException
	{
		if (!units.isEmpty()) {
			for (SignUnitPanel unit : units.values()) {
				final SignUnit u = unit.getSignUnit();
				final AbstractCard cardType = null == u ? null : u.getCardType();
				if (cardType instanceof PinCard) {
					boolean pinReleased = true;
					try {
						// If the check throws, pinReleased stays true and the card is treated as
						// having no transport PIN.
						pinReleased = !((PinCard) cardType).hasTransportPin();
					} catch (Exception e) {
						Log.failure(e, "Could not check wether the signature transport PIN has been replaced with a user PIN already");
					}
					if (!pinReleased) {
						// When the settings require a PIN change this is fatal; otherwise each
						// affected unit only gets a warning dialog and the loop goes on.
						if (settings.isTransportPinChangeRequired())
							throw new ConfigException(getString(12000012));
						session.getDialogs().createMessageDialog(getParentWindow(), getString(12000012)).setVisible(true);
					}
				}
			}
		}
	}

	private final void resetUnits()
	{

		if (!units.isEmpty())
			for (SignUnitPanel unit : units.values())
				unit.reset();

	}

	/**
	 * Checks whether the start of the signature is allowed.
	 *
	 * @return whether the panel is in a state where the start is allowed
	 */
	@Override
	public boolean prepareSign()
	{
		// A loaded soft key skips the unit check and the state reset below.
		if (encryptedKey != null)
			return true;
		boolean ready = verifyUnits();

		smartcardButton.setEnabled(true);
		smartcardButton.setVisible(true);
		boolean moreReaders = session.hasMoreReaders();
		retryButton.setEnabled(moreReaders);
		retryButton.setVisible(moreReaders);
		softKeyButton.setVisible(softKeyAllowed);
		setFocus(smartcardButton);

		if (!ready) {
			session.getDialogs().createMessageDialog(getParentWindow(), getString(90000023)).setVisible(true);
			return false;
		}
		return true;
	}

	/**
	 * Starts a card authentication search in the background.
	 *
	 * @param retrySearch whether another card reader is tried
	 * @param restart whether the previous search state is reused instead of starting a new card reader search
	 */
	private final void startCardSearch(boolean retrySearch, boolean restart)
	{
		// Auth method 1 stands for the card search and 2 for the soft key (see startSoftKeySign);
		// refreshState hides the soft key button for 1 and the smartcard button for 2.
		getProcess().setAuthMethod(1);
		getOkButton().setEnabled(false);
		smartcardButton.setEnabled(false);
		retryButton.setEnabled(false);
		softKeyButton.setVisible(false);
		// Navigation stays off until SearchDoneTask turns it back on, so the user cannot leave the
		// panel while a search is running.
		getDialog().setNavigationEnabled(false);
		SignUnitPanel unit = findUnit(0, false);
		if (null != unit) unit.prepareSearch(retrySearch);
		session.resetCards();
		// With restart true the previous CardReaderSearch is reused, which lets tryOtherReader
		// continue with the next reader instead of starting from the first.
		if (!restart) {
			Log.debug("Start a new card reader search.");
			cardReaderSearch = new CardReaderSearch(settings);
		}

		// The search thread gets this panel as its SignUnitListener, so progress comes back
		// through showCardSearchProgress and onStatus.
		searchThread = new CardSearchThread(cardReaderSearch, this, retrySearch);
		searchThread.start();
	}

	/**
	 * Whether the background card reader search is still running.
	 *
	 * @return whether a search thread exists
	 */
	final boolean isSearching()
	{
		return searchThread != null;
	}

	/**
	 * Sets the listener to be addressed when another card reader is to be tried.
	 *
	 * @param newListener one to be addressed when a retry will be made
	 */
	public void setListener(ReaderRetryListener newListener)
	{
		this.listener = newListener;
	}

	/**
	 * Forwards the call to the listener, if one is set.
	 */
	@Override
	public void forwardCancel()
	{
		if (null != listener)
			listener.forwardCancel();
	}

	/**
	 * Starts a new search with the previous search state if no search is running,
	 * otherwise forwards the request to the listener.
	 */
	@Override
	public void tryOtherReader()
	{
		// A null searchThread means no search is running (see CardSearchThread.run), so a new one
		// is started with the previous state. Otherwise the request goes to the listener.
		if (null == searchThread) {
			Log.debug("Try-other-reader button pressed after the card reader search was finished -> start a new search thread with the previous search state.");
			startCardSearch(false, true);
		} else {
			Log.debug("Try-other-reader button pressed.");
			if (null != listener)
				listener.tryOtherReader();
		}
	}

	/**
	 * Takes the soft key from the parameter or tries to load it from the configured location.
	 *
	 * @param softKeyParameter softKey input parameter (may be null)
	 */
	private final void loadSoftKey(SoftKey softKeyParameter)
	{
		encryptedKey = null == softKeyParameter ? null : softKeyParameter.getEncryptedKey();
		byte[][] certChainDER = null == softKeyParameter ? null : softKeyParameter.getCertificateChainDER();
		// Only the first entry of the chain is kept, as the signature certificate. An empty chain
		// throws ArrayIndexOutOfBoundsException.
		certificateDer = certChainDER == null ? null : certChainDER[0];
		softKeyDataPath = session.getDataPath() + File.separator + "softwareKeyData.base64";

		// Try to auto-load the key
		if (null == encryptedKey) {
			String keyfilePath = settings.getSoftKeyPath();
			String keyfileName = settings.getSoftKeyFileName();
			keyAlias = settings.getSoftKeyAlias();
			boolean fromEnvironment = settings.isSoftKeyFromEnvironment();
			LinkedList<String> pathList = new LinkedList<String>();
			KeyLoadResult loadResult =
				SoftKeyLoader.load(
					keyfilePath,
					keyfileName,
					keyAlias,
					softKeyDataPath,
					fromEnvironment,
					pathList);

			// A key counts as loaded only when the loader returns an alias. Otherwise encryptedKey
			// stays null and the user has to pick a file.
			keyAlias = null == loadResult ? null : loadResult.getAlias();
			if (null != keyAlias && null != loadResult) {
				keyFileLabel.setText(keyAlias);
				keyFileLabel.setVisible(true);
				encryptedKey = loadResult.getEncryptedKey();
				certificateDer = loadResult.getCertificate();
				if (!pathList.isEmpty())
					this.keyFilePath = pathList.getFirst();
			}
		}
	}

	/**
	 * Switches the panel to the authentication with a software certificate.
	 *
	 * @param softKeyParameter optional soft key input parameter
	 */
	private final void startSoftKeySign(SoftKey softKeyParameter)
	{
		getProcess().setAuthMethod(2);
		// Showing index -1 removes any card unit panel while the soft key is in use.
		showUnit(-1);

		loadSoftKey(softKeyParameter);

		// Visual representation
		statusLabel.setText(
			formatString(
				10020004,
				null == encryptedKey ? "" : getString(10020005
				)));

		arrowTop.setVisible(true);
		getCancelButton().setVisible(true);
		getCancelButton().setEnabled(true);
		smartcardButton.setVisible(false);
		retryButton.setVisible(false);
		getOkButton().setEnabled(false);
		softKeyButton.setVisible(false);
		loadKeyFileButton.setVisible(true);
		if (encryptedKey != null) {
			keyFileLabel.setVisible(true);
			pinLabel.setVisible(true);
			pinField.setVisible(true);
			passwordButton.setVisible(true);
			setFocus(pinField);
		}

		SignUnitPanel unit = findUnit(0, false);
		if (null != unit) unit.prepareSearch(false);
	}

	private final void loadKeyFile()
	{
		softKeyButton.setVisible(false);
		keyFileLabel.setVisible(false);
		pinLabel.setVisible(false);
		pinField.setVisible(false);
		passwordButton.setVisible(false);
		// Clears all key state first, so a cancelled or failed file choice leaves no key from
		// before.
		encryptedKey = null;
		certificateDer = null;
		keyAlias = null;
		password = null;
		pinField.setText("");

		FileChoice typeChoice =
			session.chooseFile(
				"pkcs8; p8; pkcs12; p12; pfx",
				null,
				getString(91000058));
		if (null != typeChoice) {
			String path = typeChoice.getDirectory();
			String fileName = typeChoice.getFileName();
			if (null != path && null != fileName) {
				keyFilePath = path + fileName;
				try {
					encryptedKey = FileUtil.readFile(keyFilePath);
					keyFileLabel.setText(fileName);
					keyFileLabel.setVisible(true);
				} catch (IOException e) {
					Log.error(
						"Can not read soft key file "
							+ keyFilePath
							+ " : "
							+ e);
					session
						.getDialogs()
						.createMessageDialog(
							getParentWindow(),
							getString(93070044))
						.setVisible(
						true);
				}
			}
		}

		if (encryptedKey != null) {
			keyFileLabel.setVisible(true);
			pinLabel.setVisible(true);
			pinField.setVisible(true);
			passwordButton.setVisible(true);
			setFocus(pinField);
		}

	}

	private final void verifyPassword()
	{
		password = pinField.getPassword();
		// A null or empty password does nothing at all.
		if (
			(null == password ? 0 : password.length)
				> 0) {
			pinField.setVisible(false);
			pinLabel.setVisible(false);
			keyFileLabel.setVisible(false);
			loadKeyFileButton.setVisible(false);
			passwordButton.setVisible(false);

			SignProcess process = getProcess();

			String unlockMessage =
				unlockKey(
					true,
					process instanceof PdfSignProcess ?
						((PdfSignProcess) process).getSignatureCertificate() : null);
			if (null != unlockMessage) {
				session.getDialogs().createMessageDialog(getParentWindow(), unlockMessage).setVisible(true);
				// After a failed unlock the password is thrown away and the field emptied. The key
				// bytes are kept, so the user can enter the password again.
				password = null;
				pinField.setText("");
			} else {
				verifyUnits();
				showUnit(getDialog().getCurrentUnit());
			}
			boolean skipSoftKey = !settings.isSoftKeyOnly();
			if (skipSoftKey) {
				smartcardButton.setVisible(true);
				smartcardButton.setEnabled(true);
				boolean moreReaders = session.hasMoreReaders();
				retryButton.setEnabled(moreReaders);
				retryButton.setVisible(moreReaders);
				softKeyButton.setVisible(true);
				getDialog().setNavigationEnabled(true);
			}
			getOkButton().setEnabled(null == unlockMessage);

			boolean hasAutomaticDialogSkipping =
				settings.isSkipDialogsAfterSoftKey();
			if (null == unlockMessage && hasAutomaticDialogSkipping)
				skipDialogs();
			// In soft key only mode a failed unlock goes straight back into the soft key flow.
			if (null != unlockMessage && !skipSoftKey)
				startSoftKeySign((SoftKey) null);
		}
	}

	/**
	 * Creates a software key, if possible, using the encrypted key and the entered password.
	 *
	 * @param writeToFile whether we need to store the key in a file
	 * @param signatureCertificate desired signature certificate to compare with, or null
	 * @return error message, or null when successful
	 */
	private final String unlockKey(
		boolean writeToFile,
		byte[] signatureCertificate)
	{
		byte[] newCertificate = null;
		boolean isKeyStore = false;
		try {
			// First try the key alone, else read it as a container with certificates
			KeyStoreLoader.load(
				new ByteArrayInputStream(encryptedKey),
				String.valueOf(password));
			isKeyStore = true;
		} catch (Exception e) {
			ByteArrayInputStream keyStream = new ByteArrayInputStream(encryptedKey);
			Pkcs12Reader pkcs12Container = null;
			try {
				pkcs12Container =
					new Pkcs12Reader(
						keyStream,
						String.valueOf(password));
				// For PKCS#12 the certificate comes from the container; its first certificate
				// supplies the alias and the certificate to compare with.
				certificateDer = null;
				Certificate[] certs = pkcs12Container.getCertificates();
				if (null != certs && certs.length > 0) {
					keyAlias =
						certs[0].getSubject().getAttribute("CN");
					newCertificate = certs[0].getEncoded();
				}
			} catch (Exception e0) {
				Log.failure(e, "Private key cannot be parsed");
				Log.exception(e0);
				return getString(10020105);
			}
		}
		if (
			isKeyStore) {
			// A key without a certificate asks the user for a DER certificate file. Cancelling the
			// choice leaves certificateDer null and signing continues without one.
			if (certificateDer == null) {
				FileChoice choice =
					session.chooseFile(
						"der; cer",
						null,
						getString(91000059));
				if (null != choice) {
					String path = choice.getDirectory();
					String fileName = choice.getFileName();
					if (null != path && null != fileName) {
						String selectedPath = path + fileName;
						try {
							certificateDer = FileUtil.readFile(selectedPath);
							newCertificate = certificateDer;
						} catch (IOException e) {
							return "Cannot read soft cert file "
								+ selectedPath
								+ " : "
								+ e;
						}
					}
				}
			}
			// If no alias can be taken from the certificate, the previous alias is kept.
			try {
				keyAlias =
					new Certificate(
						certificateDer)
						.getSubject().getDistinguishedName();
			} catch (Exception e0) {
			}
		}
		// The desired certificate is compared before the key is set and stored. A mismatch
		// reports an error and leaves the session's key and the key file untouched.
		if (null != signatureCertificate) {
			if (null == newCertificate
				|| !Arrays.equals(
					newCertificate,
					signatureCertificate))
			return ErrorMessages.getMessage(10020108);
			else
				Log.trace("Signature certificate matches desired certificate");
		}
		try {
			session.setSoftKey(
				new SoftKey(
					encryptedKey,
					certificateDer == null ? null : new byte[][] { certificateDer}),
				String.valueOf(password),
				this);
			if (writeToFile)
				SoftKeyLoader.store(
					encryptedKey,
					certificateDer,
					keyAlias,
					keyFilePath,
					softKeyDataPath);

		} catch (Exception e) {
			Log.exception(e);

			return e.getMessage();
		}
		return null;
	}

	/**
	 * Gets a component of the object with the specified sign unit index number and creates it
	 * if necessary
	 *
	 * @param index sign unit number
	 * @return component displayed with this index
	 */
	@Override
	public SignUnitSlot getSignUnit(int index)
	{
		return findUnit(index, true);
	}

	@Override
	public SignUnitSlotView getSignUnitView(int index)
	{
		return findUnit(index, true);
	}

	/**
	 * Gets a component of the object with the specified SignUnit number.
	 *
	 * @param index sign unit number
	 * @param create whether a missing component is created and added
	 * @return component displayed with this index or null
	 */
	private final SignUnitPanel findUnit(int index, boolean create)
	{
		// create is true only for the SignUnitProvider calls; new panels are reported to the
		// dialog through unitAdded.
		SignUnitPanel unit = units.get(index);
		if (create && null == unit) {
			unit = new SignUnitPanel(this);
			units.put(index, unit);
			getDialog().unitAdded();
		}
		return unit;
	}

	/**
	 * Called when we should display the data contained in one sign unit.
	 *
	 * @param index unit number to display, or a negative value to display none
	 */
	@Override
	public void showUnit(int index)
	{
		if (index >= 0)
			Log.debug("SignUnit "
				+ index
				+ " will be displayed.");
		if (null != currentUnit) {
			currentUnit.setVisible(false);
			remove(currentUnit);
		}
		// A negative index or an unknown index leaves no unit displayed.
		currentUnit = index < 0 ? null : findUnit(index, false);
		if (null != currentUnit) {
			add(currentUnit);
			currentUnit.setVisible(true);
		}
	}

	/**
	 * Displays the progress of the card search.
	 *
	 * @param authStatus progress step from 0 to 9
	 */
	@Override
	public void showCardSearchProgress(int authStatus)
	{
		// The search progress uses a scale from 0 to 9 and the text shows ten times the step: step
		// 9 is shown as "90 %", never 100.
		progressBar.setMaximum(9);
		progressBar.setVisible(true);
		progressBar.setString(
			getString(10280100)
				+ ": "
				+ authStatus * 10
				+ " %");
		progressBar.setValue(authStatus);
	}

	/**
	 * Needed for implementing the SignUnitListener interface, does nothing here.
	 *
	 * @param phase status of the card handling
	 * @param cardNumber card number
	 */
	@Override
	public void onStatus(int phase, String cardNumber)
	{
		// do nothing
	}

	/**
	 * Displays the progress of the signing.
	 *
	 * @param percent estimated percentage of the progress from 0 to 100
	 */
	@Override
	public void showSignProgress(int percent)
	{
		progressBar.setMaximum(100);
		progressBar.setVisible(true);
		progressBar.setString(
			getString(10280106)
				+ ": "
				+ percent
				+ " %");
		progressBar.setValue(percent);

		// When the percentage reaches 100 the bar is hidden, even though it has just been set.
		if (percent >= 100)
			progressBar.setVisible(false);
	}

	/**
	 * Hides the progress bar.
	 */
	protected void hideProgress()
	{
		progressBar.setVisible(false);
	}

	/**
	 * Adds all files of the attribute certificate directory as attribute certificates,
	 * if this is enabled in the settings.
	 */
	private final void loadAttributeCerts()
	{
		if (attributeCertsEnabled && null != attributeCertDir) {
			File dir = new File(attributeCertDir);
			if (dir.exists() && dir.isDirectory()) {
				File[] files = dir.listFiles();
				if (files != null) {
					for (File file : files) {
						if (file.isFile()) {
							byte[] certDER = null;
							try {
								certDER = FileUtil.readBytes(file);
							} catch (Exception e) {
								Log.error("Could not read supposed attribute cert '"
										+ file.getAbsolutePath()
										+ "': "
										+ e);
							}
							if (null != certDER) {
								try {
									session.addAttributeCertificate(certDER);
									Log.debug("Added attribute certificate "
										+ file.getAbsolutePath()
										+ ".");
								} catch (Exception e) {
									// ignore
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Opens the dialog for adding attribute certificates.
	 */
	private final void openAttributeCertDialog()
	{
		((PdfSignProcess) getProcess()).setAttributeCertRequested(true);
		showDialog("DlgAttributeCert");
	}

	/**
	 * Updates the status text.
	 *
	 * @param unitReady when is the signature unit has become ready
	 */
	private final void updateStatusText(boolean unitReady)
	{
		if (unitReady) {
			statusLabel.setText(
				null == encryptedKey ?
					getString(10020000) :
					"");
			arrowTop.setVisible(null == encryptedKey);
		}
	}

	/**
	 * Skipping of dialogs which usually would be displayed next.
	 */
	@Override
	protected void skipDialogs()
	{
		SignUnit oneSignUnit = null;
		SignUnitPanel p0 = units.get(0);
		if (null == p0)
			Log.debug("panel for SignUnit 0 not found.");
		else
			oneSignUnit = p0.getSignUnit();
		SignProcess process = getProcess();
		if (process instanceof PdfSignProcess) {
			AbstractCard cardType =
				null == oneSignUnit ?
					null : oneSignUnit.getCardType();
			// A gematik connector cannot handle PDF annotation parameters, so the next dialog is
			// forced to DlgSignDoc.
			if (cardType instanceof ConnectorCard) {
				Log.info("The PDF annotations dialog will be skipped since a gematik connector is used and it cannot handle PDF annotation parameters.");
				setNextDialog("DlgSignDoc");
			}
			super.skipDialogs();
		} else if (prepareSign()) {
			if (null != oneSignUnit) {
				byte[] sigCertDER = null;
				byte[] authCertDER = null;
				byte[] encryptCertDER = null;
				try {
					Certificate signCert = oneSignUnit.getSignatureCertificate();
					sigCertDER = null == signCert ? null : signCert.getEncoded();
					Certificate authCert = oneSignUnit.getAuthenticationCertificate();
					authCertDER = null == authCert ? null : authCert.getEncoded();
					Certificate encryptCert = oneSignUnit.getEncryptionCertificate();
					encryptCertDER = null == encryptCert ? null : encryptCert.getEncoded();
				} catch (Exception e) {
					Log.failure(e, "Could not return the certificates of the first signature unit");
				}
				((CertificateSignProcess)process).setCertificates(
					sigCertDER,
					authCertDER,
					encryptCertDER);
			}
		}
	}

	@Override
	protected void reloadUnits()
	{
		// The reload runs on a new plain thread so that card access does not block the event
		// thread.
		new Thread(new ReloadTask()).start();
	}

	/**
	 * Cancels a started authentication and resets the panel.
	 */
	@Override
	protected void cancel()
	{
		SignProcess process = getProcess();
		// Authentication is reset only when one has been started; the superclass cancel runs in
		// every case.
		if (process != null
			&& process.getAuthMethod()
				!= 0) {
			process.setAuthMethod(0);
			// interrupt a possibly pending search
			if (null != searchThread)
				searchThread.interrupt();
			showUnit(-1);
			session.resetCards();
			// The units are cleared before refreshState, which builds them again from the session.
			units.clear();
			getDialog().unitsCleared();
			refreshState();
		}
		super.cancel();
		// Without an owner the panel closes its own window.
		if (null == owner)
			close();
	}
}
