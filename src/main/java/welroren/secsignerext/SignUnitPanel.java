package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import welroren.secsignersigg.CardInfo;
import welroren.secsignersigg.Certificate;
import welroren.secsignersigg.ConfigException;
import welroren.secsignersigg.SignUnit;

/**
 * <p>The place of a sign unit on the start page of the signature dialog: it shows the unit (its
 * name, reader and certificate) and takes the PIN of a card, and tells whether the unit is ready
 * to sign.
 */
public class SignUnitPanel extends JPanel implements SignUnitSlot, SignUnitSlotView
{
	private static final long serialVersionUID = 1L;

	private final AbstractSignPanel owner;

	private final TextLabel description = new TextLabel();

	private final JLabel pinLabel = new JLabel();

	private final JPasswordField pinField = new JPasswordField();

	private SignUnitData unit;

	public SignUnitPanel(AbstractSignPanel owner)
	{
		this.owner = owner;
		// Null layout: every child is placed by the fixed bounds set below, which fit inside the
		// 546 by 120 area.
		setLayout(null);
		setBounds(15, 190, 546, 120);
		setBackground(owner.backgroundColor);
		description.setFont(owner.textFont);
		description.setForeground(owner.textColor);
		description.setBounds(0, 0, 546, 64);
		pinLabel.setFont(owner.textFont);
		pinLabel.setForeground(owner.textColor);
		pinLabel.setText(owner.getString(10020103) + ":");
		pinLabel.setBounds(0, 72, 150, 20);
		pinField.setBounds(160, 72, 200, 20);
		pinField.getDocument().addDocumentListener(new DocumentListener()
		{
			@Override
			public void insertUpdate(DocumentEvent e)
			{
				takePin();
			}

			@Override
			public void removeUpdate(DocumentEvent e)
			{
				takePin();
			}

			@Override
			public void changedUpdate(DocumentEvent e)
			{
				takePin();
			}
		});
		add(description);
		add(pinLabel);
		add(pinField);
		// Hidden at first; with no unit yet, reload hides the PIN row and blanks the text.
		setVisible(false);
		reload();
	}

	/**
	 * Hands what the user typed to the unit as its PIN.
	 */
	private void takePin()
	{
		// Runs on every edit of the field, so the unit always holds what is typed now.
		if (null != unit)
		{
			char[] pin = pinField.getPassword();
			// An empty field hands null, not an empty array, and checkReady counts that as no PIN.
			// A character outside ASCII is encoded as '?'.
			unit.setSignParameters(pin.length == 0 ? null : new String(pin).getBytes(StandardCharsets.US_ASCII));
			// Blanks the char copy that getPassword returned.
			Arrays.fill(pin, ' ');
		}
	}

	@Override
	public void setSignUnit(SignUnitData signUnit)
	{
		this.unit = signUnit;
		// Cleared after the assignment, so the removal event hands null to the new unit. An
		// already empty field fires no event, and the unit keeps its parameters.
		pinField.setText("");
	}

	public SignUnit getSignUnit()
	{
		return unit;
	}

	/**
	 * @return where the unit's card is, or null
	 */
	public CardInfo getCardInfo()
	{
		return null == unit ? null : unit.getCardInfo();
	}

	@Override
	public void reload()
	{
		// The PIN row shows only for a unit that needs a PIN.
		boolean pin = null != unit && unit.isPinRequired();
		pinLabel.setVisible(pin);
		pinField.setVisible(pin);
		if (null == unit)
		{
			description.setText("");
			return;
		}
		String text = unit.getName();
		try
		{
			Certificate certificate = unit.getSignatureCertificate();
			if (null != certificate)
			{
				text += "\n" + certificate.getSubject().getDistinguishedName();
			}
		}
		catch (ConfigException e)
		{
			// A certificate that cannot be read shows its error under the name instead of the
			// subject.
			text += "\n" + e.getMessage();
		}
		description.setText(text);
	}

	/**
	 * Shows that a card search starts.
	 *
	 * @param retry whether another reader is searched
	 */
	public void prepareSearch(boolean retry)
	{
		setSignUnit(null);
		reload();
		// Set after reload, because reload blanks the text when there is no unit.
		description.setText(owner.getString(retry ? 10020111 : 10020110));
	}

	/**
	 * @param pinRequired whether the PIN must be entered already
	 * @param chain       the certificates one of which the unit must hold, or null for any
	 * @return null if the unit is ready to sign, else why not
	 */
	public String checkReady(boolean pinRequired, Certificate[] chain)
	{
		// Checks run in this order and the first failure is reported: unit, readable certificate,
		// certificate present, valid at the current time, in the chain, then PIN.
		if (null == unit)
		{
			return owner.getString(10020112);
		}
		Certificate certificate;
		try
		{
			certificate = unit.getSignatureCertificate();
		}
		catch (ConfigException e)
		{
			return e.getMessage();
		}
		if (null == certificate)
		{
			return owner.getString(10020113);
		}
		try
		{
			certificate.getCertificate().checkValidity();
		}
		catch (CertificateExpiredException | CertificateNotYetValidException e)
		{
			return owner.formatString(10020114, certificate.getSubject().getDistinguishedName());
		}
		if (null != chain && !Arrays.asList(chain).contains(certificate))
		{
			return owner.getString(10020115);
		}
		byte[] pin = unit.getSignParameters();
		// The PIN is checked only when the caller asks and the unit needs one. The bounds are
		// inclusive: with 6 to 8, a length of 5 fails, while 6 and 8 pass.
		if (pinRequired && unit.isPinRequired() && (null == pin || pin.length < unit.getMinPinLength() || pin.length > unit.getMaxPinLength()))
		{
			return owner.getString(10020116);
		}
		return null;
	}

	public boolean isEsspAvailable()
	{
		return null != unit && unit.isEsspAvailable();
	}

	/**
	 * @return whether the unit's signature certificate has the encoding
	 */
	public boolean matchesCertificate(byte[] certificateDer)
	{
		try
		{
			// No unit or an unreadable certificate never matches.
			Certificate certificate = null == unit ? null : unit.getSignatureCertificate();
			return null != certificate && Arrays.equals(certificate.getEncoded(), certificateDer);
		}
		catch (ConfigException e)
		{
			return false;
		}
	}

	/**
	 * Drops the unit shown.
	 */
	public void reset()
	{
		setSignUnit(null);
		reload();
	}
}
