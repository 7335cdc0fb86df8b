package welroren.secsignersigg;

import java.io.StringWriter;
import java.text.ParseException;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <p>An element of an XML document (e.g. a node of a sign-me api response), over the JDK's DOM.
 * Children are looked up by their local name, so namespace prefixes do not matter.
 */
public class XmlNode
{
	private final Element element;

	public XmlNode(Element element)
	{
		this.element = element;
	}

	/**
	 * The DOM element.
	 */
	public Element getElement()
	{
		return element;
	}

	/**
	 * Moves the element (of this or another document) to the end of this element's children; it
	 * stays the same node.
	 */
	public void appendChild(XmlNode child)
	{
		// A node from another document must be adopted first, because DOM appendChild refuses a
		// node owned by a different document. Adopting also detaches it from its old parent. A
		// node of the same document is detached by appendChild itself.
		Node moved = child.element.getOwnerDocument() == element.getOwnerDocument() ? child.element
				: element.getOwnerDocument().adoptNode(child.element);
		element.appendChild(moved);
	}

	/**
	 * Writes the element as XML text (without XML declaration).
	 */
	public void write(java.io.Writer out) throws TransformerException
	{
		javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.transform(new DOMSource(element), new StreamResult(out));
	}

	/**
	 * The one child element of the name, or null if there is none.
	 *
	 * @throws ParseException if the element has several children of the name
	 */
	public XmlNode getChild(String name) throws ParseException
	{
		Element found = null;
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child instanceof Element && name.equals(localName(child)))
			{
				if (found != null)
				{
					// Duplicates are refused rather than resolved to the first one. Only direct
					// children are searched, not deeper descendants.
					throw new ParseException("The element " + localName(element) + " has more than one " + name + " element", 0);
				}
				found = (Element) child;
			}
		}
		return found == null ? null : new XmlNode(found);
	}

	/**
	 * The text content of the element, trimmed.
	 */
	public String getText()
	{
		// This joins the text of all descendants, so for an element with child elements it is
		// their text run together.
		return element.getTextContent().trim();
	}

	private static String localName(Node node)
	{
		// A DOM built without namespace awareness has no local name, so the prefix is cut off the
		// qualified name: "ds:Signature" gives "Signature". A name without a colon stays whole,
		// since indexOf gives -1 and the substring starts at 0.
		return node.getLocalName() != null ? node.getLocalName() : node.getNodeName().substring(node.getNodeName().indexOf(':') + 1);
	}

	/**
	 * The element as XML text.
	 */
	@Override
	public String toString()
	{
		try
		{
			StringWriter out = new StringWriter();
			javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.transform(new DOMSource(element), new StreamResult(out));
			return out.toString();
		}
		catch (TransformerException e)
		{
			// toString never throws; if serialization fails, only the tag name is shown.
			return "<" + element.getNodeName() + ">";
		}
	}
}
