/*
 * Works out the values of a certificate subject from a CertProfile and caller data, then turns
 * them into a SubjectName. The constructor applies the profile's per-field mode and preset value
 * to each of twelve fields in turn. It throws ParseException at the first mandatory field left
 * empty, so a constructed object always holds fully resolved values. A second constructor takes
 * the caller values from an IdProfile. buildSubject then copies each non-null field except the
 * user principal name into a new SubjectName.
 */
package welroren.secsignersigg;

import java.text.ParseException;

import org.jetbrains.annotations.NotNull;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.user.bo.IdProfile;

/**
 * Only the constructor assigns the fields and the class has no setters, so the resolved values
 * stay fixed after construction.
 */
public class CertSubjectBuilder {
   /**
    * Each field ends up null when its profile mode is 1. Otherwise it holds the profile's preset
    * if non-empty, else the caller's argument, which may itself be null or empty unless the mode
    * is 3.
    */
   private String givenName;
   private String surname;
   private String title;
   private String country;
   private String state;
   private String locality;
   private String streetAddress;
   private String postalCode;
   private String organizationName;
   private String organizationUnitName;
   private String emailAddress;
   private String userPrincipalName;

   // Mode 1 leaves a field out, mode 3 makes it mandatory; a value preset in the profile wins over the caller's value.
   public CertSubjectBuilder(CertProfile certProfile, String givenName, String surname, String title, String organizationName, String organizationUnit, String country, String state, String locality, String postalCode, String streetAddress, String emailAddress, String userPrincipalName) throws ParseException {
      // needMode and fieldValue are reused for every field, and each block below repeats the same
      // pattern, so a change to the rule must be made in all twelve blocks.
      int needMode;
      String fieldValue;
      // intValue() is called on the mode object directly, so a null mode from the profile throws
      // NullPointerException rather than ParseException.
      needMode = certProfile.getGivenNameMode().intValue();
      // Any mode other than 1, including values such as 0 or 2, takes the inclusion path; only 3
      // adds the emptiness check. Example: mode 2 with an empty preset and a null caller value
      // leaves givenName null with no error.
      if(1 != needMode) {
         fieldValue = certProfile.getGivenNameValue();
         // The preset wins only when non-empty, so an empty preset in the profile does not blank
         // out the caller's value.
         if(StringUtils.isNotEmpty(fieldValue)) {
            this.givenName = fieldValue;
         } else {
            // The caller's value is taken as is; an empty string stays an empty string and is not
            // turned into null.
            this.givenName = givenName;
         }

         // The check runs after the choice, so mode 3 passes if either source supplies a non-empty
         // value. Example: preset null and caller "" leaves givenName "" and throws; preset null
         // and caller "A" passes.
         if(StringUtils.isEmpty(this.givenName) && 3 == needMode) {
            // Construction aborts at the first missing mandatory field, so later fields are never
            // examined and no partly built object is returned.
            throw new ParseException("The subject\'s given name is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.", 0);
         }
      } else {
         // Mode 1 discards both the preset and the caller value, so getGivenName returns null and
         // buildSubject leaves the attribute out.
         this.givenName = null;
      }

      // Surname follows the same rule; with mode 3, a profile preset alone meets the requirement
      // even when the caller passes null.
      needMode = certProfile.getSurnameMode().intValue();
      if(1 != needMode) {
         fieldValue = certProfile.getSurnameValue();
         if(StringUtils.isNotEmpty(fieldValue)) {
            this.surname = fieldValue;
         } else {
            this.surname = surname;
         }

         if(StringUtils.isEmpty(this.surname) && 3 == needMode) {
            throw new ParseException("The subject\'s surname is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.", 0);
         }
      } else {
         this.surname = null;
      }

      // title has no getter; buildSubject reads the field directly, and the IdProfile constructor
      // fills it from getIdName().
      needMode = certProfile.getTitleMode().intValue();
      if(1 != needMode) {
         fieldValue = certProfile.getTitleValue();
         if(StringUtils.isNotEmpty(fieldValue)) {
            this.title = fieldValue;
         } else {
            this.title = title;
         }

         if(StringUtils.isEmpty(this.title) && 3 == needMode) {
            throw new ParseException("The subject\'s title is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.", 0);
         }
      } else {
         this.title = null;
      }

      // The country is stored exactly as resolved; nothing here checks its length or format, so
      // any non-empty preset or caller string is accepted.
      needMode = certProfile.getCountryMode().intValue();
      if(1 != needMode) {
         fieldValue = certProfile.getCountryValue();
         if(StringUtils.isNotEmpty(fieldValue)) {
            this.country = fieldValue;
         } else {
            this.country = country;
         }

         if(StringUtils.isEmpty(this.country) && 3 == needMode) {
            throw new ParseException("The subject\'s country name is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.", 0);
         }
      } else {
         this.country = null;
      }

      // Each field is decided independently; a mode-3 failure here means given name, surname,
      // title and country have already passed their checks.
      needMode = certProfile.getStateMode().intValue();
      if(1 != needMode) {
         fieldValue = certProfile.getStateValue();
         if(StringUtils.isNotEmpty(fieldValue)) {
            this.state = fieldValue;
         } else {
            this.state = state;
         }

         if(StringUtils.isEmpty(this.state) && 3 == needMode) {
            throw new ParseException("The subject\'s state or province is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.", 0);
         }
      } else {
         this.state = null;
      }

      needMode = certProfile.getLocalityMode().intValue();
      if(1 != needMode) {
         fieldValue = certProfile.getLocalityValue();
         if(StringUtils.isNotEmpty(fieldValue)) {
            this.locality = fieldValue;
         } else {
            this.locality = locality;
         }

         if(StringUtils.isEmpty(this.locality) && 3 == needMode) {
            throw new ParseException("The subject\'s locality name is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.", 0);
         }
      } else {
         this.locality = null;
      }

      // From the IdProfile constructor, only getAddress1() reaches this field.
      needMode = certProfile.getStreetAddressMode().intValue();
      if(1 != needMode) {
         fieldValue = certProfile.getStreetAddressValue();
         if(StringUtils.isNotEmpty(fieldValue)) {
            this.streetAddress = fieldValue;
         } else {
            this.streetAddress = streetAddress;
         }

         if(StringUtils.isEmpty(this.streetAddress) && 3 == needMode) {
            throw new ParseException("The subject\'s street address is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.", 0);
         }
      } else {
         this.streetAddress = null;
      }

      needMode = certProfile.getPostalCodeMode().intValue();
      if(1 != needMode) {
         fieldValue = certProfile.getPostalCodeValue();
         if(StringUtils.isNotEmpty(fieldValue)) {
            this.postalCode = fieldValue;
         } else {
            this.postalCode = postalCode;
         }

         if(StringUtils.isEmpty(this.postalCode) && 3 == needMode) {
            throw new ParseException("The subject\'s postal code is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.", 0);
         }
      } else {
         this.postalCode = null;
      }

      needMode = certProfile.getOrganizationNameMode().intValue();
      if(1 != needMode) {
         fieldValue = certProfile.getOrganizationNameValue();
         if(StringUtils.isNotEmpty(fieldValue)) {
            this.organizationName = fieldValue;
         } else {
            this.organizationName = organizationName;
         }

         if(StringUtils.isEmpty(this.organizationName) && 3 == needMode) {
            throw new ParseException("The subject\'s organizational name is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.", 0);
         }
      } else {
         this.organizationName = null;
      }

      // The caller value for this field comes from the parameter named organizationUnit.
      needMode = certProfile.getOrganizationUnitNameMode().intValue();
      if(1 != needMode) {
         fieldValue = certProfile.getOrganizationUnitNameValue();
         if(StringUtils.isNotEmpty(fieldValue)) {
            this.organizationUnitName = fieldValue;
         } else {
            this.organizationUnitName = organizationUnit;
         }

         if(StringUtils.isEmpty(this.organizationUnitName) && 3 == needMode) {
            throw new ParseException("The subject\'s organizational unit name is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.", 0);
         }
      } else {
         this.organizationUnitName = null;
      }

      needMode = certProfile.getEmailAddressMode().intValue();
      if(1 != needMode) {
         fieldValue = certProfile.getEmailAddressValue();
         if(StringUtils.isNotEmpty(fieldValue)) {
            this.emailAddress = fieldValue;
         } else {
            this.emailAddress = emailAddress;
         }

         if(StringUtils.isEmpty(this.emailAddress) && 3 == needMode) {
            throw new ParseException("The subject\'s e-mail address is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.", 0);
         }
      } else {
         this.emailAddress = null;
      }

      // The user principal name goes through the same checks, so a mode-3 profile can reject
      // construction even though buildSubject does not put this value into the SubjectName.
      needMode = certProfile.getUserPrincipalNameMode().intValue();
      if(1 != needMode) {
         fieldValue = certProfile.getUserPrincipalNameValue();
         if(StringUtils.isNotEmpty(fieldValue)) {
            this.userPrincipalName = fieldValue;
         } else {
            this.userPrincipalName = userPrincipalName;
         }

         if(StringUtils.isEmpty(this.userPrincipalName) && 3 == needMode) {
            throw new ParseException("The subject\'s user principal name is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.", 0);
         }
      } else {
         this.userPrincipalName = null;
      }

   }

   /**
    * Maps IdProfile values onto the caller parameters. First and last name go to given name and
    * surname, getIdName to title, company name to organization, department to unit, city to
    * locality, zip code to postal code and address1 to street address. All mode rules still apply,
    * and a null idProfile throws NullPointerException while the arguments are evaluated.
    */
   public CertSubjectBuilder(CertProfile certProfile, IdProfile idProfile) throws ParseException {
      this(certProfile, idProfile.getFirstName(), idProfile.getLastName(), idProfile.getIdName(), idProfile.getCompanyName(), idProfile.getDepartment(), idProfile.getCountry(), idProfile.getState(), idProfile.getCity(), idProfile.getZipCode(), idProfile.getAddress1(), idProfile.getEmailAddress(), idProfile.getUserPrincipalName());
   }

   public String getGivenName() {
      return this.givenName;
   }

   public String getSurname() {
      return this.surname;
   }

   public String getCountry() {
      return this.country;
   }

   public String getState() {
      return this.state;
   }

   public String getLocality() {
      return this.locality;
   }

   public String getStreetAddress() {
      return this.streetAddress;
   }

   public String getPostalCode() {
      return this.postalCode;
   }

   public String getOrganizationName() {
      return this.organizationName;
   }

   public String getOrganizationUnitName() {
      return this.organizationUnitName;
   }

   public String getEmailAddress() {
      return this.emailAddress;
   }

   public String getUserPrincipalName() {
      return this.userPrincipalName;
   }

   /**
    * Creates a new SubjectName on each call. Each attribute is set only when its field is
    * non-null, so fields dropped by mode 1 are absent, while an empty string from the caller is
    * still set.
    */
   @NotNull
   public SubjectName buildSubject(CertProfile certProfile) throws ParseException {
      SubjectName subject = new SubjectName();
      if(null != this.getOrganizationName()) {
         subject.setOrganizationName(SubjectAttributeValue.fromString(this.getOrganizationName()));
      }

      if(null != this.getOrganizationUnitName()) {
         subject.setOrganizationUnitName(SubjectAttributeValue.fromString(this.getOrganizationUnitName()));
      }

      if(null != this.getCountry()) {
         subject.setCountry(SubjectAttributeValue.fromString(this.getCountry()));
      }

      if(null != this.getLocality()) {
         subject.setLocality(SubjectAttributeValue.fromString(this.getLocality()));
      }

      if(null != this.getState()) {
         subject.setState(SubjectAttributeValue.fromString(this.getState()));
      }

      if(null != this.getGivenName()) {
         subject.setGivenName(SubjectAttributeValue.fromString(this.getGivenName()));
      }

      if(null != this.getSurname()) {
         subject.setSurname(SubjectAttributeValue.fromString(this.getSurname()));
      }

      if(null != this.getPostalCode()) {
         subject.setPostalCode(SubjectAttributeValue.fromString(this.getPostalCode()));
      }

      if(null != this.getOrganizationUnitName()) {
         subject.setOrganizationUnitName(SubjectAttributeValue.fromString(this.getOrganizationUnitName()));
      }

      if(null != this.getStreetAddress()) {
         subject.setStreetAddress(SubjectAttributeValue.fromString(this.getStreetAddress()));
      }

      if(null != this.getEmailAddress()) {
         subject.setEmailAddress(SubjectAttributeValue.fromString(this.getEmailAddress()));
      }

      // title is read from the field because the class has no getter for it.
      if(null != this.title) {
         subject.setTitle(SubjectAttributeValue.fromString(this.title));
      }

      // The result is never null: when every field is null it is a SubjectName with no attributes
      // set.
      return subject;
   }
}
