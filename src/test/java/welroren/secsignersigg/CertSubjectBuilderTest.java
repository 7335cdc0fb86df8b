/*
 * Builds certificate subjects with CertSubjectBuilder from a CertProfile whose field modes share
 * one value, then inspects the distinguished name. It checks attribute order and escaping, a
 * preset organization replacing the caller's, an excluded locality left out, and failures for a
 * missing mandatory field or an unpaired surrogate.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.ParseException;

import org.junit.jupiter.api.Test;

import welroren.ca.certmanage.bo.CertProfile;

/**
 * A certificate subject built from a profile (1 = excluded, 3 = mandatory, preset values win).
 */
class CertSubjectBuilderTest
{
	/**
	 * Gives every subject field the same mode; a test then changes single modes on the result.
	 */
	static CertProfile profile(int mode)
	{
		CertProfile p = new CertProfile();
		p.setGivenNameMode(mode); p.setSurnameMode(mode); p.setTitleMode(mode); p.setCountryMode(mode);
		p.setStateMode(mode); p.setLocalityMode(mode); p.setStreetAddressMode(mode); p.setPostalCodeMode(mode);
		p.setOrganizationNameMode(mode); p.setOrganizationUnitNameMode(mode); p.setEmailAddressMode(mode);
		p.setUserPrincipalNameMode(mode);
		return p;
	}

	@Test
	void subjectFromProfileAndCallerValues() throws ParseException
	{
		CertProfile p = profile(2);
		p.setOrganizationNameValue("Preset, Inc.");
		p.setLocalityMode(1);
		CertSubjectBuilder b = new CertSubjectBuilder(p, "Ann", "Weiß", "Dr.", "Caller Ltd", "IT", "DE", "BY", "Munich", "80331", "Main St 1", "ann@example.com", "ann@corp");
		SubjectName s = b.buildSubject(p);
		// Attribute order comes from the builder, not from argument order; the comma in the preset
		// organization is escaped as \, and Munich is absent because locality mode is 1.
		assertEquals("EMAILADDRESS=ann@example.com,TITLE=Dr.,GIVENNAME=Ann,SURNAME=Weiß,STREET=Main St 1,POSTALCODE=80331,OU=IT,O=Preset\\, Inc.,ST=BY,C=DE", s.getDistinguishedName());
		assertEquals("Weiß", s.getAttribute("SURNAME"));
		assertNull(s.getAttribute("L"));
	}

	@Test
	void mandatoryFieldAndBadValueFail() throws ParseException
	{
		assertThrows(ParseException.class, () -> new CertSubjectBuilder(profile(3), "Ann", null, null, null, null, null, null, null, null, null, null, null));
		// A lone high surrogate is not valid text: construction accepts it, but buildSubject is
		// expected to throw ParseException.
		CertSubjectBuilder b = new CertSubjectBuilder(profile(2), "\ud800", null, null, null, null, null, null, null, null, null, null, null);
		assertThrows(ParseException.class, () -> b.buildSubject(null));
		// With every field excluded, the distinguished name is empty.
		assertEquals("", new CertSubjectBuilder(profile(1), "Ann", "B", null, null, null, null, null, null, null, null, null, null).buildSubject(null).getDistinguishedName());
	}
}
