/*
 * Portal message with key number 59 that carries a user's contact profile. Twelve UTF-8 strings
 * sit positionally after the base header, and an optional photo is sent as tagged element 112.
 * parseHeader and writeHeader handle the strings in one fixed order, while parseTagged and
 * encodeTagged handle the photo. Setters fill the fields before writing, and unknown tags are
 * passed to the base class.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class UserProfileInfo extends PortalMessage {

    /**
     * parseHeader reads the twelve string fields in declaration order, from givenName through
     * department.
     */
    private String givenName;
    private String familyName;
    private String street;
    private String city;
    private String postalCode;
    private String country;
    private String phone;
    private String email;
    private String mobile;
    private String fax;
    private String company;
    private String department;
    /**
     * The only field that travels as a tagged element rather than by position.
     */
    private byte[] photo;

    public UserProfileInfo(int messageType) {
        super(messageType);
        // The key number is fixed at 59, whatever message type is passed in.
        this.setKeyNumber(59);
    }

    @Override
    public int parseHeader(ASNSequence inputSequence) throws ParseException {
        int size = super.parseHeader(inputSequence);
        // All twelve fields are required and are matched by position only, so this order must stay
        // the same as in writeHeader. The error messages do not name the field.
        ASNObject asnObject= inputSequence.get(size++);
        // The same type check repeats for every field below. The first non-string element stops
        // parsing with a ParseException, and the fields read before it stay assigned.
        if(!(asnObject instanceof ASNUTF8String))
            throw new ParseException("Parameter is not of type ASNUTF8String",0);
        else
            this.givenName = asnObject.toString();

        asnObject= inputSequence.get(size++);
        if(!(asnObject instanceof ASNUTF8String))
            throw new ParseException("Parameter is not of type ASNUTF8String",0);
        else
            this.familyName = asnObject.toString();

        asnObject= inputSequence.get(size++);
        if(!(asnObject instanceof ASNUTF8String))
            throw new ParseException("Parameter is not of type ASNUTF8String",0);
        else
            this.street = asnObject.toString();

        asnObject= inputSequence.get(size++);
        if(!(asnObject instanceof ASNUTF8String))
            throw new ParseException("Parameter is not of type ASNUTF8String",0);
        else
            this.city = asnObject.toString();

        asnObject= inputSequence.get(size++);
        if(!(asnObject instanceof ASNUTF8String))
            throw new ParseException("Parameter is not of type ASNUTF8String",0);
        else
            this.postalCode = asnObject.toString();

        asnObject= inputSequence.get(size++);
        if(!(asnObject instanceof ASNUTF8String))
            throw new ParseException("Parameter is not of type ASNUTF8String",0);
        else
            this.country = asnObject.toString();

        asnObject= inputSequence.get(size++);
        if(!(asnObject instanceof ASNUTF8String))
            throw new ParseException("Parameter is not of type ASNUTF8String",0);
        else
            this.phone = asnObject.toString();

        asnObject= inputSequence.get(size++);
        if(!(asnObject instanceof ASNUTF8String))
            throw new ParseException("Parameter is not of type ASNUTF8String",0);
        else
            this.email = asnObject.toString();

        asnObject= inputSequence.get(size++);
        if(!(asnObject instanceof ASNUTF8String))
            throw new ParseException("Parameter is not of type ASNUTF8String",0);
        else
            this.mobile = asnObject.toString();

        asnObject= inputSequence.get(size++);
        if(!(asnObject instanceof ASNUTF8String))
            throw new ParseException("Parameter is not of type ASNUTF8String",0);
        else
            this.fax = asnObject.toString();

        asnObject= inputSequence.get(size++);
        if(!(asnObject instanceof ASNUTF8String))
            throw new ParseException("Parameter is not of type ASNUTF8String",0);
        else
            this.company = asnObject.toString();

        asnObject= inputSequence.get(size++);
        if(!(asnObject instanceof ASNUTF8String))
            throw new ParseException("Parameter is not of type ASNUTF8String",0);
        else
            this.department = asnObject.toString();

        // Returns the base index plus 12; for example, a base index of 3 gives 15, so any later
        // positional reader starts after department.
        return size;
    }

    @Override
    public void parseTagged(ASNTagged taggedObject) throws ParseException {
        switch(taggedObject.getTagNumber()) {
            case 112:
                try {
                    // Any failure here, including a ClassCastException when the tagged content is
                    // not an octet string, is only logged. photo keeps its previous value and
                    // parsing goes on.
                    this.photo = ((ASNOctetString) taggedObject.getObject(4)).getOctets();
                } catch(Exception exception) {
                    Log.error(exception);
                }
                break;
            default:
                // Tags other than 112 go to the base class, so base-level tagged fields still
                // parse.
                super.parseTagged(taggedObject);
                break;
        }
    }

    @Override
    public void writeHeader(ASNSequence outputSequence) throws ParseException {
        super.writeHeader(outputSequence);
        // Null fields are sent as empty strings, so every slot parseHeader expects is present. A
        // message built only with setEmail still writes twelve strings, and the reader gets ""
        // rather than null for the other eleven.
        outputSequence.add(new ASNUTF8String(null == this.givenName ? "" : this.givenName));
        outputSequence.add(new ASNUTF8String(null == this.familyName ? "" : this.familyName));
        outputSequence.add(new ASNUTF8String(null == this.street ? "" : this.street));
        outputSequence.add(new ASNUTF8String(null == this.city ? "" : this.city));
        outputSequence.add(new ASNUTF8String(null == this.postalCode ? "" : this.postalCode));
        outputSequence.add(new ASNUTF8String(null == this.country ? "" : this.country));
        outputSequence.add(new ASNUTF8String(null == this.phone ? "" : this.phone));
        outputSequence.add(new ASNUTF8String(null == this.email ? "" : this.email));
        outputSequence.add(new ASNUTF8String(null == this.mobile ? "" : this.mobile));
        outputSequence.add(new ASNUTF8String(null == this.fax ? "" : this.fax));
        outputSequence.add(new ASNUTF8String(null == this.company ? "" : this.company));
        outputSequence.add(new ASNUTF8String(null == this.department ? "" : this.department));
    }

    @Override
    public void encodeTagged(ASNSequence outputSequence) {
        super.encodeTagged(outputSequence);
        // The photo is optional: a null photo writes no tag 112, so the reader's parseTagged never
        // sets it.
        if(null != this.photo)
            outputSequence.add(new ASNTagged(new ASNOctetString(this.photo),112,true));
    }

    /**
     * Setters accept null, since writeHeader substitutes an empty string for each null field.
     */
    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    /**
     * Null here means encodeTagged writes no tag 112.
     */
    public void setPhoto(byte[] photo) {
        this.photo = photo;
    }
}
