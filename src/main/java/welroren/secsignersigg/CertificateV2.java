/*
 * Builds an immutable certificate record from an XML node. It reads five child elements in a fixed
 * order: an identifier as plain text, the certificate bytes, an OCSP response, the time that
 * response was produced, and a CRL. The identifier and the certificate are required, and a
 * ParseException is thrown when either is absent; the other three fall back to null. Base64 text
 * is decoded through Base64Codec and the date through DateParser. A ParseException raised while
 * looking up any child is logged and rethrown, with the child's name and the whole node in the
 * message and an error offset of 0.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.Date;

/**
 * A certificate data set transmitted by the sign-me api.
 */
public class CertificateV2
{

    /**
     * Taken as plain text from the required certificateId child, without decoding.
     */
    private final String certificateId;

    /**
     * Certificate bytes decoded from the Base64 text of the required certificate child. getEncoded
     * hands out this same array.
     */
    private final byte[] certificate;

    /**
     * Stays null when the response has no ocspResponse child.
     */
    private final byte[] ocspResponse;

    /**
     * Stays null when no ocspResponseProducedAt child is present.
     */
    private final Date ocspResponseProducedAt;

    /**
     * Read from the child named x509CRL; both that element name and this field name must stay as
     * written. Null when the child is absent.
     */
    private final byte[] x509Crl;

    /**
     * Initializes a sign-me's certificateV2 node.
     * @param certificateNode A sign-me's certificateV2 node.
     * @throws ParseException Formatting problem in response node.
     */
    public CertificateV2(XmlNode certificateNode)
    throws ParseException
    {
        // Reused for every child lookup below, so each step assigns it before testing it for null.
        XmlNode node;
        try {
            node = certificateNode.getChild("certificateId");
        }
        catch(ParseException e)
        {
            Log.exception(e);
            // Only the cause's message is kept, not the exception object itself.
            throw new ParseException("Could not parse the certificateId node in sign-me's certificateV2 '"+ certificateNode + "': " + e.getMessage(), 0);
        }
        if (null != node)
        {
            this.certificateId = node.getText();
        }
        else 
        {
            throw new ParseException("certificateId node not found in the sign-me's certificateV2 '"+ certificateNode + "'.", 0);
        }
        
        try {
        node = certificateNode.getChild("certificate");
        }
        catch(ParseException e)
        {
            Log.exception(e);
            throw new ParseException("Could not parse the certificate node in sign-me's certificateV2 '"+ certificateNode + "': " + e.getMessage(), 0);
        }
        if (null != node)
        {
            String base64EncodedCertificate = node.getText();
            this.certificate = Base64Codec.decode(base64EncodedCertificate);
        }
        else 
        {
            throw new ParseException("certificate node not found in the sign-me's certificateV2 '"+ certificateNode + "'.", 0);
        }
        
        // Optional children follow: a failing lookup still aborts construction, but a missing node
        // only leaves the field null.
        try  
        {
            node = certificateNode.getChild("ocspResponse");
        }
        catch(ParseException e)
        {
            Log.exception(e);
            throw new ParseException("Could not parse the ocspResponse node in sign-me's certificateV2 '"+ certificateNode + "': " + e.getMessage(), 0);
        }
        if (null != node)
        {
            String base64EncondedString = node.getText();
            this.ocspResponse = Base64Codec.decode(base64EncondedString);
        }
        else 
        {
            // The field is final, so every path must assign it, even with null.
            this.ocspResponse = null;
        }
        
        try  
        {
            node = certificateNode.getChild("ocspResponseProducedAt");
        }
        catch(ParseException e)
        {
            Log.exception(e);
            throw new ParseException("Could not parse the ocspResponseProducedAt node in sign-me's certificateV2 '"+ certificateNode + "': " + e.getMessage(), 0);
        }
        if (null != node)
        {
            String dateString = node.getText();
            this.ocspResponseProducedAt = DateParser.parse(dateString);
        }
        else 
        {
            this.ocspResponseProducedAt = null;
        }
        
        try  
        {
            node = certificateNode.getChild("x509CRL");
        }
        catch(ParseException e)
        {
            Log.exception(e);
            throw new ParseException("Could not parse the x509CRL node in sign-me's certificateV2 '"+ certificateNode + "': " + e.getMessage(), 0);
        }
        if (null != node)
        {
            String base64EncodedString = node.getText();
            this.x509Crl = Base64Codec.decode(base64EncodedString);
        }
        else 
        {
            this.x509Crl = null;
        }
        
    }
    
    public byte[] getOcspResponse()
    {
        // Returns the internal array, so a caller who changes it also changes this object. Null
        // when the response carried no OCSP data.
        return this.ocspResponse;
    }

    /**
     * The DER encoding of the certificate.
     */
    public byte[] getEncoded()
    {
        return this.certificate;
    }

}
