package welroren.secsignersigg;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <p>Finds an element of an XML document by an XPath expression (e.g. "/invoice/signatures" or
 * "//*[local-name()='Header']").
 */
public final class XmlNodeFinder
{
	private XmlNodeFinder()
	{
	}

	/**
	 * The first element the path selects, evaluated from the node; null if it selects none.
	 *
	 * @throws IllegalArgumentException if the path is no XPath expression
	 */
	public static XmlNode find(XmlNode node, String path)
	{
		try
		{
			// The node is the context, so a relative path starts at it, while a path beginning
			// with "/" starts at the document root. No namespace context is set, so namespaced
			// elements are matched with local-name() as in the example.
			Node found = (Node) XPathFactory.newInstance().newXPath().evaluate(path, node.getElement(), XPathConstants.NODE);
			// An attribute or text node that is selected gives null, the same as no match.
			return found instanceof Element ? new XmlNode((Element) found) : null;
		}
		catch (XPathExpressionException e)
		{
			throw new IllegalArgumentException("Not an XPath expression: " + path, e);
		}
	}
}
