package welroren.secsignerext;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * <p>A label whose text wraps at the label's width and starts at its top.
 */
public class TextLabel extends JLabel
{
	private static final long serialVersionUID = 1L;

	public TextLabel()
	{
		setVerticalAlignment(SwingConstants.TOP);
	}

	@Override
	public void setText(String text)
	{
		// Ampersands are escaped first so that the entities added after them are not escaped
		// again. Null shows as an empty label.
		String escaped = (null == text ? "" : text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
		super.setText("<html>" + escaped + "</html>");
	}
}
