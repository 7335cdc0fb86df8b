package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * <p>Reads XML documents into their root element ({@link XmlNode}), namespace aware; external
 * entities and DTDs are not loaded.
 */
public final class XmlNodeFactory
{
	private XmlNodeFactory()
	{
	}

	/**
	 * @throws ParseException if the bytes are no well-formed XML document
	 */
	public static XmlNode parse(byte[] xml) throws ParseException
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness gives every element a local name, which XmlNode.getChild matches
			// on.
			factory.setNamespaceAware(true);
			factory.setExpandEntityReferences(false);
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			// This feature is specific to the Xerces parser. A parser that does not know it throws
			// ParserConfigurationException, which ends as a ParseException below.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return new XmlNode(factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement());
		}
		catch (SAXException | IOException | ParserConfigurationException e)
		{
			// Empty or truncated bytes also end here, as a SAXException turned into a
			// ParseException.
			throw new ParseException("Not a well-formed XML document: " + e.getMessage(), 0);
		}
	}
}
