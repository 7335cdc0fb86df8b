/*
 * Checks persistence rules across several DAOs and services sharing the DatabaseTest connection.
 * The areas covered are explicit null fields in updates and patterns, limit and offset, SecSignID
 * lookup that climbs from a tenant to its parent org, and collected certificates keyed by e-mail
 * address. Also covered are sign conditions whose previous set goes to a history table, search
 * scopes cut by a user setting, and stored texts with translations. Each test sets up its own rows
 * and checks the outcome through a second read.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static welroren.secsignersigg.RepositoryTest.entry;

import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import welroren.bo.Org;
import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.ContactDirEntry;
import welroren.secpki.bo.EmailSignCon;
import welroren.secpki.bo.EmailSignConHist;
import welroren.workflow.bo.WorkflowConf;

class PersistenceRulesTest extends DatabaseTest
{
	/** CN=Ann with the e-mail address as subject alternative name. */
	static final String ANN = "MIIBsjCCAVmgAwIBAgIUZD1DZ6gBN7udKbxGBCQLvusSJPAwCgYIKoZIzj0EAwIwIDEMMAoGA1UEAwwDQW5uMRAwDgYDVQQKDAdFeGFtcGxlMCAXDTI2MTIxMjEzNDg0MFoYDzIxMjYxMTE4MTM0ODQwWjAgMQwwCgYDVQQDDANBbm4xEDAOBgNVBAoMB0V4YW1wbGUwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAAQ3RHGg5s7XgfgcUiJt55dX6Pu7H6ZRustJGfHM5ivcanszCmj4rR1v3ROu1Hi9f6+z9RU7atqFLmaYpKXX7ZDfo28wbTAdBgNVHQ4EFgQUOm4HoNVAHfOUpu0fABPcsgm4JUcwHwYDVR0jBBgwFoAUOm4HoNVAHfOUpu0fABPcsgm4JUcwDwYDVR0TAQH/BAUwAwEB/zAaBgNVHREEEzARgQ9hbm5AZXhhbXBsZS5jb20wCgYIKoZIzj0EAwIDRwAwRAIgFh8fFa6g9sE/BL+fEwPMwMFTeyF9pOUO1hX3a4BJjSoCIHmg2B4Sob7yIv0x4XLCWrnjBFkogwvNAghS/gCbewsq";
	/** CN=Carl with the e-mail address in the subject. */
	static final String CARL = "MIIBtzCCAV2gAwIBAgIUQnzRjzVtGqYPqE+8yxlInnPfTLEwCgYIKoZIzj0EAwIwMDENMAsGA1UEAwwEQ2FybDEfMB0GCSqGSIb3DQEJARYQY2FybEBleGFtcGxlLmNvbTAgFw0yNjEyMTIxMzQ4NDJaGA8yMTI2MTExODEzNDg0MlowMDENMAsGA1UEAwwEQ2FybDEfMB0GCSqGSIb3DQEJARYQY2FybEBleGFtcGxlLmNvbTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABOja+nUm7qkAKcbyPrP6LrvR2dZ1QRxgp6cHN9MiHI7M4Tsi1YHNRIuo5UMsq+sFecgKugC8v4Lo4dtD7BSHAS6jUzBRMB0GA1UdDgQWBBSxS8ivIqPEMoJFoENlSnIBMDLFOTAfBgNVHSMEGDAWgBSxS8ivIqPEMoJFoENlSnIBMDLFOTAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0gAMEUCIBw6BKUTRqlADQkUlJ65pqoVZPJJoAv3t3OtpLt2vIjXAiEA7dOpOkOLNfhJR/NzzlbXL8WaUE365oVG/yh+DH49brg=";

	@Test
	void nullFieldsLimitAndOffset() throws Exception
	{
		ContactDirEntryDao dao = DaoFactory.getDao(ContactDirEntryDao.class);
		ContactDirEntry a = entry(1L, "A"), b = entry(1L, "B"), c = entry(1L, "C");
		a.setEmailAddress("a@example.com");
		dao.insertAll(List.of(a, b, c), connection);
		ContactDirEntry values = entry(null, "Z");
		// lastName listed as a null field wins over the Z the pattern holds, so the update writes
		// null into B's name. The where pattern matches by id alone.
		values.setNullFields("lastName");
		ContactDirEntry where = new ContactDirEntry();
		where.setId(b.getId());
		assertEquals(1, dao.update(values, where, connection));
		ContactDirEntry noName = new ContactDirEntry();
		// In a pattern, null fields become IS NULL conditions, and field names match without
		// regard to case. Only B lacks both name and address, since A has an address and C a name.
		noName.setNullFields("LASTNAME", "emailAddress");
		assertEquals(b.getId(), dao.find(noName, connection).get(0).getId());
		// After this call with an unknown name the count is still 1, so the call neither fails nor
		// drops the earlier conditions.
		noName.setNullFields("noSuchField");
		assertEquals(1, dao.count(noName, connection));

		ContactDirEntry page = new ContactDirEntry();
		page.setOrderBy("contactDirEntryId");
		// Ordered by id, offset 1 and limit 1 give the second row inserted, B. count ignores limit
		// and offset and returns all 3.
		page.setOffset(1);
		page.setLimit(1);
		assertEquals(List.of(b.getId()), dao.find(page, connection).stream().map(BaseConfig::getId).collect(Collectors.toList()));
		assertEquals(3, dao.count(page, connection));
	}

	@Test
	void secSignIdsOfAnOrganisationAreFoundFromItsTenants() throws Exception
	{
		Org org = new Org(), tenant = new Org();
		DaoFactory.getDao(OrgHierarchy.class).insert(org, connection);
		tenant.setParentId(org.getId());
		DaoFactory.getDao(OrgHierarchy.class).insert(tenant, connection);
		SecSignIdDao2 dao = DaoFactory.getDao(SecSignIdDao2.class);
		SecSignID ann = new SecSignID();
		ann.setSecSignId("ann");
		ann.setUserIdId(3L);
		ann.setOrgId(org.getId());
		dao.insert(ann, connection);
		// The cascading lookup in the tenant finds ann in the parent org even though the name is
		// given in another case. The non-cascading lookup finds nothing in the tenant itself.
		assertEquals(3L, dao.findByNameCascading("ANN", tenant.getId(), true, connection).getUserIdId());
		assertNull(dao.findByName("ann", tenant.getId(), false, connection));
		// A missing name in the cascading lookup raises ConfigException with error code 2.
		assertEquals(2, assertThrows(ConfigException.class, () -> dao.findByNameCascading("bob", tenant.getId(), true, connection)).getErrorCode());
		assertEquals(3L, service(SecSignIdService2.class).getSecSignId("ann", tenant.getId(), true, true).getUserIdId());
	}

	@Test
	void collectedCertificatesAreStoredOnceUnderTheirEmailAddress() throws Exception
	{
		CollectedCertDao dao = DaoFactory.getDao(CollectedCertDao.class);
		// Both certificates are parsed from their Base64 text. Carl's is self-issued, so the
		// issuer's display string is Carl.
		CertificateData ann = new CertificateData(Base64.getDecoder().decode(ANN)), carl = new CertificateData(Base64.getDecoder().decode(CARL));
		assertEquals("Carl", carl.getIssuer().getDisplayString());
		// Storing Ann's certificate twice still leaves one row for it, so the table ends with 2
		// rows, and a lookup by each address finds its certificate.
		dao.storeCertificate(ann, 5L, connection);
		dao.storeCertificate(ann, 5L, connection);
		dao.storeCertificate(carl, 5L, connection);
		assertArrayEquals(ann.getEncoded(), dao.findLatestCertificate("ann@example.com", 5L, connection).getCertificateData());
		assertEquals(carl.getValidNotAfter(), dao.findLatestCertificate("carl@example.com", 5L, connection).getValidNotAfter());
		assertEquals(2, dao.count(new welroren.secpki.bo.CollectedCert(), connection));
	}

	@Test
	void signConditionsAreReplacedAfterTheirHistoryIsWritten() throws Exception
	{
		EmailSignConService service = service(EmailSignConService.class);
		// The first set holds a blank condition. The second save replaces that set and writes it
		// to history with a at index 0 and b at index 1, so the blank was dropped before indexing.
		service.saveConditions(List.of(condition("a"), condition(""), condition("b")), 5L, 9L);
		service.saveConditions(List.of(condition("c")), 5L, 9L);
		// Only the latest set is current, and org 5 then has no default condition.
		assertEquals(List.of("c"), service.findSortedConditions(5L).stream().map(EmailSignCon::getCondition).collect(Collectors.toList()));
		List<EmailSignConHist> history = service(EmailSignConHistRepo.class).findAll();
		assertEquals(Map.of("a", 0, "b", 1), history.stream().collect(Collectors.toMap(EmailSignConHist::getCondition, EmailSignConHist::getConditionIndex)));
		assertNull(service.buildDefaultCondition(5L));
	}

	/**
	 * A transfer object holding only the condition text.
	 */
	static EmailSignTO condition(String text)
	{
		EmailSignTO to = new EmailSignTO();
		to.setCondition(text);
		return to;
	}

	@Test
	void theUsersSettingRemovesTheAddressbookSearchScope() throws Exception
	{
		WorkflowConf conf = new WorkflowConf();
		conf.setTenantScopeEnabled(true);
		conf.setAddressbookScopeEnabled(true);
		ContactDirectoryService service = service(ContactDirectoryService.class);
		// With the tenant and addressbook scopes enabled, user 9 gets both scopes in that order.
		assertEquals(List.of(SearchScope.TENANT, SearchScope.ADDRESSBOOK), service.getSearchScopes(5L, 9L, conf));
		KeyValueTO off = new KeyValueTO();
		off.setKey("boolean");
		// Turning off suggest_contacts_from_contact_directories for user 9 removes the addressbook
		// scope and leaves the tenant scope.
		off.setLabel(BooleanUserSettings.BooleanSettingKey.suggest_contacts_from_contact_directories.name());
		off.setValue(false);
		service(BooleanUserSettings.class).setBooleanSettings(List.of(off), 9L);
		assertEquals(List.of(SearchScope.TENANT), service.getSearchScopes(5L, 9L, conf));
	}

	@Test
	void textsAreStoredAndTranslated() throws Exception
	{
		TextTranslationService texts = service(TextTranslationService.class);
		// createText stores one text under both languages and returns its id.
		Long id = texts.createText(Map.of("de", "Hallo", "en", "Hello"));
		assertEquals("Hallo", texts.translateText(id, "de"));
		assertEquals(Map.of("de", "Hallo", "en", "Hello"), texts.loadTranslations(id));
		// A language without a translation raises ConfigException rather than falling back to
		// another language.
		assertThrows(ConfigException.class, () -> texts.translateText(id, "fr"));
	}
}
