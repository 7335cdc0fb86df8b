package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <p>A verification report to be printed: its lines' texts in the report's language.
 */
public class ReportData implements Iterable<String>
{
	private final List<String> lines = new ArrayList<>();

	/**
	 * One line per message, in the messages' order; an empty message list gives a report with no
	 * lines.
	 */
	public ReportData(List<ReportMessage> messages, String language)
	{
		for (ReportMessage message : messages)
		{
			lines.add(message.getText(language));
		}
	}

	@Override
	public Iterator<String> iterator()
	{
		return lines.iterator();
	}
}
