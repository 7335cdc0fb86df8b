/*
 * Mutable bean holding fourteen person attributes as strings, used for registration.
 * isMissingValues reports whether any attribute is empty. populateFromMap sets attributes by
 * matching map keys to setter property names through reflection, converting each value to the
 * setter's parameter type. toMap turns the bean back into a property map.
 */
package welroren.secsignersigg;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A representation of person attributes.
 */
public class SignMePersonData {

    /**
     * Every attribute, birthDate included, is kept as a string; no format is checked here.
     */
    private String firstName;
    private String lastName;
    private String email;
    private String phone;
    private String street;
    private String postalCode;
    private String city;
    private String country;
    private String state;
    private String birthDate;
    private String documentNumber;
    private String documentType;
    private String nationality;
    private String gender;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public String getDocumentNumber() {
        return documentNumber;
    }

    public void setDocumentNumber(String documentNumber) {
        this.documentNumber = documentNumber;
    }

    public String getDocumentType() {
        return documentType;
    }

    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }

    public String getNationality() {
        return nationality;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public boolean isMissingValues() {
        // All fourteen fields are required, so a single empty one stops registration in
        // SignMeIdentityVerifier.
        return BeanMapper.anyEmpty(this.firstName, this.lastName, this.email, this.phone, this.street, this.postalCode, this.country, this.state, this.city, this.birthDate, this.documentType, this.documentNumber, this.nationality, this.gender);
    }
    
    @SuppressWarnings("unchecked")
    public void populateFromMap(@NotNull Map<String, Object> personData) {
        Objects.requireNonNull(personData, "Cannot set values to signme person values from map. Map is null.");
        // Setters keyed by property name, as BeanAccessors returns them.
        Map<String, Method> setters = BeanAccessors.getSetters(this);
        for (Map.Entry<String, Object> entry : personData.entrySet()) {
            try {
                Method setter = setters.get(entry.getKey());
                // Keys without a matching setter are skipped silently, so a misspelled key leaves
                // its attribute unchanged.
                if (setter == null) {
                    continue;
                }
                @SuppressWarnings("rawtypes")
                Class paramType = setter.getParameterTypes()[0];
                Object value = entry.getValue();
                setter.invoke(this, BeanMapper.convert(value, paramType));
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | SecurityException e) {
                // A failing entry is logged and the loop goes on, so one bad value does not stop
                // the others.
                Log.exception(e);
            }
        }
    }

    public Map<String, Object> toMap() {
        // Unlike SignMeDataObject.toMap, this passes no list of excluded names.
        return BeanMapper.toPropertyMap(this, false);
    }
}
