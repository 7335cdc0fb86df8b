package welroren.secsignersigg;

/**
 * <p>The transforms a reference of an XML signature applies to the document before it is digested.
 */
public final class XmlTransform
{
	private XmlTransform()
	{
	}

	public enum TransformType
	{
		/** The enveloped signature transform: the signature element itself is left out. */
		ENVELOPED_SIG("http://www.w3.org/2000/09/xmldsig#enveloped-signature");

		private final String uri;

		TransformType(String uri)
		{
			this.uri = uri;
		}

		/** The transform's algorithm URI. */
		public String getUri()
		{
			return uri;
		}
	}
}
