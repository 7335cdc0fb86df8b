package welroren.secsignerext;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * <p>A label whose text wraps at the label's width and starts at its top.
 */
public class TextLabel extends JLabel
{
	private static final long serialVersionUID = 1L;

	private String plainText = "";

	public TextLabel()
	{
		setVerticalAlignment(SwingConstants.TOP);
	}

	@Override
	public void setText(String text)
	{
		plainText = null == text ? "" : text;
		String escaped = plainText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
		super.setText("<html>" + escaped + "</html>");
	}

	/**
	 * @return the text as it was set
	 */
	public String getPlainText()
	{
		return plainText;
	}
}
