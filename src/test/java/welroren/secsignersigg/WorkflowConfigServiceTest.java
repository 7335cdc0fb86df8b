/*
 * Tests, on the database that DatabaseTest provides, how an org's workflow settings, its config
 * row and its remote providers are stored and read back. Saving the same setting twice is expected
 * to leave one row holding the last value, and getConfig is expected to merge the settings rows
 * into the stored config. A test licence that does not allow signing turns local signatures and
 * timestamp creation off in the merged config, while loadRawConfig keeps them. Two config rows for
 * one org make the service throw.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import welroren.secpki.bo.RemoteSigProv;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowSettings;

class WorkflowConfigServiceTest extends DatabaseTest
{
	private static WorkflowSettings setting(Long orgId, String name, String value)
	{
		WorkflowSettings s = new WorkflowSettings();
		s.setOrgId(orgId);
		s.setName(name);
		s.setValue(value);
		return s;
	}

	@Test
	void settingsAreSavedAndFoundThroughTheRepository() throws Exception
	{
		WorkflowSettingsService repository = service(WorkflowSettingsService.class);
		// The service lookup is expected to hand back the DAO itself, so save and findByExample
		// below act on the same rows the service writes.
		assertInstanceOf(WorkflowSettingsDao.class, repository);
		// A setting of another name stored directly means the org already has a row before the
		// service saves its own; only the check_permissions row may change.
		repository.save(setting(7L, "forbidsamesigner_seal", "true"));
		WorkflowConfigService service = service(WorkflowConfigService.class);
		service.saveSetting("check_permissions", "false", 7L);
		// The second save of the same org and name must replace the first: the assertions below
		// expect one row, with the later value.
		service.saveSetting("check_permissions", "true", 7L);

		// The example's null value leaves only org and name to match on, so every
		// check_permissions row of org 7 is returned.
		List<WorkflowSettings> found = repository.findByExample(setting(7L, "check_permissions", null));
		assertEquals(1, found.size());
		assertEquals("true", found.get(0).getValue());
		assertTrue(service.isPermissionCheckEnabled(7L));
		// With forbidsamesigner_seal stored as "true", the check is expected to give true for 5
		// and false for 8.
		assertTrue(WorkflowConfigService.isSameSignerForbidden(service.getConfig(7L), 5));
		assertFalse(WorkflowConfigService.isSameSignerForbidden(service.getConfig(7L), 8));
	}

	@Test
	void configMergesSettingsAndIsCutToLicenceAndTimestampServer() throws Exception
	{
		WorkflowConfigService service = service(WorkflowConfigService.class);
		WorkflowConf conf = new WorkflowConf();
		conf.setPdfOnly(false);
		conf.setLocalSignaturesAllowed(true);
		conf.setCreateTsp(true);
		service.saveConfig(conf, 7L);
		service.saveSetting("pdfonly", "true", 7L);

		assertTrue(service.loadRawConfig(7L).getLocalSignaturesAllowed());
		WorkflowConf merged = service.getConfig(7L);
		assertEquals("true", merged.getString("pdfonly"));
		// This precondition must hold, or the two false flags below would say nothing about the
		// licence.
		assertFalse(context.getLicence().isSigningAllowed());
		assertFalse(merged.getLocalSignaturesAllowed());
		assertFalse(merged.getCreateTsp());
	}

	@Test
	void twoConfigRowsOfAnOrgAreRefused() throws Exception
	{
		// Inserting through the factory, not the service, is how the test gets two rows for org 8.
		WorkflowConfigService.getConfigFactory().insert(WorkflowConfDao.createDefault(8L), connection);
		WorkflowConfigService.getConfigFactory().insert(WorkflowConfDao.createDefault(8L), connection);
		WorkflowConfigService service = service(WorkflowConfigService.class);
		assertThrows(ConfigException.class, () -> service.buildConfig(8L));
		// getConfig is expected to report the same fault as its own WorkflowConfigException, not
		// as ConfigException.
		assertThrows(WorkflowConfigService.WorkflowConfigException.class, () -> service.getConfig(8L));
	}

	@Test
	void sealingFindsOnlyActiveSealProvidersOfTheOrg() throws Exception
	{
		BaseDao<RemoteSigProv> providers = OrgConfigInheritance.createRepository(RemoteSigProv.class);
		// Each pair is {seal allowed, active}; the three rows cover every combination except both
		// false.
		for (boolean[] p : new boolean[][] { { true, true }, { true, false }, { false, true } })
		{
			RemoteSigProv provider = new RemoteSigProv();
			provider.setOrgId(7L);
			provider.setDigSealSigAllowed(p[0]);
			provider.setActive(p[1]);
			providers.insert(provider, connection);
		}
		ProviderService service = service(ProviderService.class);
		assertEquals(1, service.findRemoteProviders(17, true, 7L).size());
		assertEquals(2, service.findRemoteProviders(17, false, 7L).size());
		// With 9 as the first argument, no row of org 7 is expected, whatever the flags.
		assertEquals(0, service.findRemoteProviders(9, false, 7L).size());
	}
}
