/*
 * Exercises the PKI-side DAOs on a database started for each test in a temporary directory. They
 * cover gateway configuration per organisation, trusted CAs with their per-organisation access and
 * check type, remote signature history and user settings. Several checks rely on a second write
 * turning into an update or a replacement, and count the rows afterwards.
 */
package welroren.secpki.bo;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.secsignersigg.BeanTestServer;
import welroren.secsignersigg.OrgCACheckConfDao;
import welroren.secsignersigg.RemoteSigHistoryDao;
import welroren.secsignersigg.SmtpSignClientsDao;
import welroren.secsignersigg.SmtpSignConfigDao;
import welroren.secsignersigg.TrustedCAAccessDao;
import welroren.secsignersigg.TrustedCADao;
import welroren.secsignersigg.UserSettingRepository;

class SecPkiBeansTest
{
	@TempDir
	Path dir;
	Connection c;

	@BeforeEach
	void start() throws Exception
	{
		c = BeanTestServer.start(dir);
	}

	@AfterEach
	void close() throws Exception
	{
		c.close();
	}

	@Test
	void gatewaySettingsAreCreatedOnceAndTheirClientsReplaced() throws Exception
	{
		SmtpSignConfigDao configs = new SmtpSignConfigDao(null, null);
		assertNull(configs.findByOrgId(1L, c));
		// createDefault inserts organisation 1's configuration. save of another bean with the same
		// orgId returns that existing id instead of adding a row, so find over all configurations
		// still gives one.
		Long id = configs.createDefault(1L, c).getId();
		SmtpSignConfig again = new SmtpSignConfig();
		again.setOrgId(1L);
		assertEquals(id, configs.save(again, c));
		assertEquals(1, configs.find(new SmtpSignConfig(), c).size());

		SmtpSignClientsDao clients = new SmtpSignClientsDao(null, null);
		clients.saveAll(List.of(client("a"), client("b")), id, c);
		// saveAll replaces the configuration's client list rather than appending: after saving a
		// and b, then c, only c is stored.
		clients.saveAll(List.of(client("c")), id, c);
		List<SmtpSignClients> stored = clients.findByConfigId(id, c);
		assertEquals(1, stored.size());
		assertEquals("c", stored.get(0).getClient());
	}

	/**
	 * Builds a client bean with only its name set; the configuration id is passed to saveAll
	 * separately.
	 */
	private static SmtpSignClients client(String name)
	{
		SmtpSignClients client = new SmtpSignClients();
		client.setClient(name);
		return client;
	}

	@Test
	void trustedCasOfAnOrganisationAndTheirCheckType() throws Exception
	{
		TrustedCADao cas = new TrustedCADao(null, null);
		TrustedCA a = new TrustedCA(), b = new TrustedCA();
		a.setName("A");
		b.setName("B");
		cas.insert(a, c);
		cas.insert(b, c);
		TrustedCAAccessDao accesses = new TrustedCAAccessDao(null, null);
		accesses.insertAccess(b.getId(), 1L, c);
		// With false, both CAs come back for organisation 1, though only B has an access row; with
		// true, only B comes back.
		assertEquals(2, cas.findTrustedCAs(false, 1L, c).size());
		assertEquals("B", cas.findTrustedCAs(true, 1L, c).get(0).getName());
		// deleteAccess returns the number of rows removed, 1 here, after which the filtered list
		// is empty.
		assertEquals(1, accesses.deleteAccess(b.getId(), 1L, c));
		assertTrue(cas.findTrustedCAs(true, 1L, c).isEmpty());

		cas.updateCheckType(a.getId(), 2, 1L, c);
		// A second updateCheckType for the same CA and organisation overwrites the first, leaving
		// one OrgCACheckConf row with type 3.
		cas.updateCheckType(a.getId(), 3, 1L, c);
		List<OrgCACheckConf> confs = new OrgCACheckConfDao(null, null).find(new OrgCACheckConf(), c);
		assertEquals(1, confs.size());
		assertEquals(3, confs.get(0).getCheckType());
	}

	@Test
	void historyEntriesGetTheOrganisationAndSettingsTheirKey() throws Exception
	{
		RemoteSigHistoryDao history = new RemoteSigHistoryDao(null, null);
		RemoteSigHstry entry = history.createHistory(4L, c);
		entry.setFingerprint(new byte[] { 7 });
		// The organisation id 2 passed to store reaches the saved entry, while user id 4 was set
		// by createHistory.
		history.store(List.of(entry), 2L, c);
		RemoteSigHstry read = history.findById(entry.getId(), c);
		assertEquals(2L, read.getOrgId());
		assertEquals(4L, read.getUserId());
		assertArrayEquals(new byte[] { 7 }, read.getFingerprint());

		UserSettingRepository settings = new UserSettingRepository(null, null);
		UserSetting setting = new UserSetting();
		setting.setUserIdId(4L);
		setting.setKey("SHOW_TIPS");
		setting.setBooleanValue(true);
		settings.insert(setting, c);
		UserSetting pattern = new UserSetting();
		pattern.setKey("SHOW_TIPS");
		// A pattern with only the key set finds the setting, and its boolean reads back as true.
		assertTrue(settings.find(pattern, c).get(0).getBooleanValue());
	}
}
