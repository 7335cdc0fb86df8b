package welroren.secsignersigg;

import java.text.ParseException;
import java.util.Date;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

/**
 * <p>Parses the dates of XML messages (xs:dateTime, e.g. "2022-01-21T10:15:30.000+01:00"; without
 * a zone the server's time zone).
 */
public final class DateParser
{
	private DateParser()
	{
	}

	/**
	 * @throws ParseException if the text is no xs:dateTime
	 */
	public static Date parse(String text) throws ParseException
	{
		try
		{
			// Surrounding whitespace is allowed. A factory is made on each call, so no state is
			// shared between threads.
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(text.trim()).toGregorianCalendar().getTime();
		}
		catch (IllegalArgumentException | NullPointerException e)
		{
			// Null text fails in the trim and ends up here as well; both cases are reported at
			// offset 0.
			throw new ParseException("Not an XML date and time: " + text, 0);
		}
		catch (DatatypeConfigurationException e)
		{
			// Only a broken XML setup of the runtime gets here, never bad input.
			throw new IllegalStateException("No XML datatype factory", e);
		}
	}
}
