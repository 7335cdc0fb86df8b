package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.Test;

import stubs.csc.CscStandIn;
import stubs.docusign.DocusignStandIn;
import stubs.swisscom.SwisscomStandIn;
import welroren.secpki.bo.RemSigProvAccnt;
import welroren.secpki.bo.RemoteSigProv;
import welroren.secpki.bo.SoftSignUnit;
import welroren.workflow.bo.WorkflDocument;

/**
 * Remote signatures of a PDF through the RemoteSignature resource's members, past its licence check,
 * as the signature process page uses them: started at a provider's stand-in, the signer sent back
 * (the page takes the provider's code), the process checked until the signed PDF is there and
 * verifies; a declined one is cancelled; sign-me refused without its licence option; a start
 * through the REST listener refused without the signing licence.
 */
class RemoteSignatureTest extends DatabaseTest
{
	private static final String REDIRECT = "http://portal/rest/signatureportal/v1/ui/SignatureProcess/";

	private final RemoteSignature handler = new RemoteSignature();

	@Test
	void swisscomSignsAfterTheMabConsentAndADeclineCancels() throws Exception
	{
		KeyPair keys = TestCerts.keyPair();
		X509Certificate client = TestCerts.cert("CN=Portal", keys, "CN=Portal", keys, false, null);
		SwisscomStandIn ais = new SwisscomStandIn(client.getEncoded(), "mab-client", "mab-secret");
		String url = ais.start();
		try
		{
			RemoteSigProv provider = provider(3, 8);
			provider.setSignUrl(url + "/AIS/sign");
			provider.setPendingUrl(url + "/AIS/pending");
			provider.setMabWellKnownUrl(url + "/MAB/.well-known/openid-configuration");
			provider.setMabClientId("mab-client");
			provider.setMabClientSecret("mab-secret");
			provider.setSignUnitId(sealUnit(keys, client));
			OrgConfigInheritance.createRepository(RemoteSigProv.class).insert(provider, connection);
			login();

			DocumentHash document = pdf("contract.pdf");
			Map<String, Object> started = start(provider, null, document, 8);
			assertEquals("PENDING", started.get("signaturestate"));
			String processId = (String) started.get("sigprocessid");
			Map<String, String> back = redirect((String) started.get("redirect"), REDIRECT + processId);
			// the page takes the code and the request's id the MAB sent the signer back with
			SignatureProcess process = (SignatureProcess) RemoteSignatureBase.getSignatureProcess(handler.session, processId);
			process.getSignatureResult().setAuthCode(back.get("Code"));
			process.getSignatureResult().setState(back.get("RefId"));
			assertEquals("PENDING", handler.checkSignatureProcess(processId, context, connection).get("signaturestate"));
			assertEquals("SIGNED", handler.checkSignatureProcess(processId, context, connection).get("signaturestate"));
			assertTrue(signedBy(document.getSignedContent(), ais.signerCertificate()));
			assertEquals("contract-signed.pdf", document.getSignedFileName());

			Map<String, Object> declined = start(provider, null, pdf("annex.pdf"), 8);
			ais.decline(((SignatureProcess) RemoteSignatureBase.getSignatureProcess(handler.session, (String) declined.get("sigprocessid")))
					.getRemoteProcessId());
			Map<String, Object> checked = handler.checkSignatureProcess((String) declined.get("sigprocessid"), context, connection);
			assertEquals("The remote signature process was cancelled.", checked.get("error"));
			assertNotEquals("SIGNED", checked.get("signaturestate"));
		}
		finally
		{
			ais.stop();
		}
	}

	@Test
	void cloudSignatureConsortiumSignsTheAuthorizedHash() throws Exception
	{
		CscStandIn csc = new CscStandIn("portal", "secret");
		String url = csc.start();
		try
		{
			RemoteSigProv provider = provider(7, 9);
			provider.setCloudSigCBaseUrl(url);
			provider.setCloudSigCAccountId("portal");
			provider.setHttpBasicAuthPwd("secret");
			OrgConfigInheritance.createRepository(RemoteSigProv.class).insert(provider, connection);
			login();

			DocumentHash document = pdf("offer.pdf");
			Map<String, Object> started = start(provider, null, document, 9);
			String processId = (String) started.get("sigprocessid");
			assertEquals("PENDING", handler.checkSignatureProcess(processId, context, connection).get("signaturestate"));
			String code = redirect((String) started.get("redirect"), REDIRECT + processId).get("code");
			((SignatureProcess) RemoteSignatureBase.getSignatureProcess(handler.session, processId)).getAttachment().setAuthorization(code);
			assertEquals("SIGNED", handler.checkSignatureProcess(processId, context, connection).get("signaturestate"));
			assertTrue(signedBy(document.getSignedContent(), csc.signerCertificate()));
		}
		finally
		{
			csc.stop();
		}
	}

	@Test
	void docusignSignsAtOnceWithTheUsersLogin() throws Exception
	{
		DocusignStandIn dsa = new DocusignStandIn();
		dsa.addUser("erika", "pw");
		String url = dsa.start();
		try
		{
			RemoteSigProv provider = provider(5, 8);
			provider.setSignUrl(url);
			OrgConfigInheritance.createRepository(RemoteSigProv.class).insert(provider, connection);
			login();
			RemSigProvAccnt account = new RemSigProvAccnt();
			account.setUsername("erika");
			account.setPassword("wrong");
			assertThrows(PortalException.class, () -> start(provider, account, pdf("a.pdf"), 8));

			account.setPassword("pw");
			DocumentHash document = pdf("order.pdf");
			Map<String, Object> started = start(provider, account, document, 8);
			assertEquals("SIGNED", started.get("signaturestate"));
			assertEquals("SIGNED", handler.checkSignatureProcess((String) started.get("sigprocessid"), context, connection).get("signaturestate"));
			assertTrue(signedBy(document.getSignedContent(), dsa.certificate("erika")));

			// the signed document as the portal describes it: its versions, the signature of the second
			WorkflDocument stored = new WorkflDocument();
			stored.setFileName("order.pdf");
			stored.setContent(document.getContent());
			stored.setUserSignedData(document.getSignedContent());
			stored.setUserSignedDataName(document.getSignedFileName());
			Map<String, Object> info = handler.getDocumentVerificationInfo(stored, false, null, false, 7L, context, connection);
			assertEquals(1, info.get("numberofsigs"));
			Map<?, ?> check = (Map<?, ?>) info.get("sigcheck");
			assertEquals(Boolean.TRUE, check.get("sigcheckresult"));
			List<?> versions = (List<?>) check.get("versionlist");
			assertEquals(2, versions.size());
			assertTrue(String.valueOf(((Map<?, ?>) versions.get(1)).get("signer")).contains("CN=erika"));
			assertEquals(1, ((List<?>) ((Map<?, ?>) info.get("extdocinfo")).get("sighashes")).size());
			assertNotNull(handler.getDocumentInfo(stored, null, 0, 0.5f, true, false, true, 7L, context, connection).get("page"));
		}
		finally
		{
			dsa.stop();
		}
	}

	@Test
	void signMeIsRefusedWithoutItsLicenceOption() throws Exception
	{
		RemoteSigProv provider = provider(1, 8);
		provider.setSignmeApiUrl("http://localhost:1/");
		OrgConfigInheritance.createRepository(RemoteSigProv.class).insert(provider, connection);
		login();
		RemSigProvAccnt account = new RemSigProvAccnt();
		account.setUsername("erika");
		ConfigException refused = assertThrows(ConfigException.class, () -> start(provider, account, pdf("a.pdf"), 8));
		assertTrue(refused.getMessage().contains("Licence option is missing"));
	}

	@Test
	void aStartThroughTheResourceIsRefusedWithoutTheSigningLicence() throws Exception
	{
		RemoteSigProv provider = provider(5, 8);
		provider.setSignUrl("http://localhost:1/");
		OrgConfigInheritance.createRepository(RemoteSigProv.class).insert(provider, connection);
		rows("INSERT INTO UserGroup (orgId, name) VALUES (7, 'SysAdmin')", "INSERT INTO UserRole (userIdId, userGroupId) VALUES (5, 1)");
		startRest(7, 5);
		HttpResponse<String> refused = call("POST", "/rest/signatureportal/v1/RemoteSignature", "s5",
				"{\"chosenactiontype\":8,\"remotesigprovid\":" + provider.getId() + ",\"documentid\":[1]}");
		assertEquals(493, refused.statusCode());
		assertTrue(refused.body().contains("remote advanced signature\\u0027 is not allowed by workflow config."), refused.body());
		assertEquals(400, call("GET", "/rest/signatureportal/v1/RemoteSignature/x", "s5", null).statusCode());
	}

	@Test
	void aGroupMembersSealIsFoundBeforeTheOrgsSeal() throws Exception
	{
		KeyPair orgKeys = TestCerts.keyPair(), memberKeys = TestCerts.keyPair();
		sealUnit(orgKeys, TestCerts.cert("CN=Org Seal", orgKeys, "CN=Org Seal", orgKeys, false, null));
		Long member = sealUnit(memberKeys, TestCerts.cert("CN=Member Seal", memberKeys, "CN=Member Seal", memberKeys, false, null));
		rows("UPDATE SoftSignUnit SET userIdId = 5 WHERE SoftSignUnitId = " + member, "INSERT INTO UserRole (userIdId, userGroupId) VALUES (5, 1)");
		SealSigner found = context.getSignUnitFactory().find(null, 1L, 7L, Boolean.TRUE, null, connection);
		assertEquals("CN=Member Seal", found.getCertificateChain()[0].getSubjectX500Principal().getName());
	}

	/** An active provider of org 7 of the type that allows the action type (not yet stored). */
	private RemoteSigProv provider(long type, int actionType) throws Exception
	{
		RemoteSigProv provider = new RemoteSigProv();
		provider.setOrgId(7L);
		provider.setRemSigProvTypeId(type);
		provider.setName("provider " + type);
		provider.setActive(Boolean.TRUE);
		provider.setAdvancedSigAllowed(actionType == 8);
		provider.setQualSigAllowed(actionType == 9);
		provider.setMabRedirectUri(REDIRECT);
		return provider;
	}

	/** The portal's seal (its key in a PKCS#12 soft sign unit) its requests are signed with. */
	private Long sealUnit(KeyPair keys, X509Certificate certificate) throws Exception
	{
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setKeyEntry("seal", keys.getPrivate(), "secret".toCharArray(), new Certificate[] { certificate });
		ByteArrayOutputStream p12 = new ByteArrayOutputStream();
		store.store(p12, "secret".toCharArray());
		SoftSignUnit unit = new SoftSignUnit();
		unit.setOrgId(7L);
		unit.setKeyBytes(p12.toByteArray());
		unit.setEncrPassword("secret");
		unit.setActive(Boolean.TRUE);
		unit.setIsSeal(Boolean.TRUE);
		unit.setAuthPwdIsInitial(Boolean.FALSE);
		new SoftSignUnitDao(context, null).insert(unit, connection);
		return unit.getId();
	}

	private void login()
	{
		handler.init(AbstractRestHandler.POST, "/rest/signatureportal/v1/ui/SignatureProcess", List.of(), Map.of(), Map.of(),
				new ApplicationSession("session-1", 7L, 5L), "http://portal", "en", null, connection);
	}

	private Map<String, Object> start(RemoteSigProv provider, RemSigProvAccnt account, DocumentHash document, int actionType) throws Exception
	{
		document.setActionTypeId(actionType);
		return handler.startRemoteSignature(context, connection, provider.getId(), account, false, Map.of("chosenactiontype", actionType),
				List.of(document), null);
	}

	private static DocumentHash pdf(String name) throws Exception
	{
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		try (PDDocument doc = new PDDocument())
		{
			doc.addPage(new PDPage());
			doc.save(pdf);
		}
		DocumentHash document = new DocumentHash();
		document.setName(name);
		document.setContent(pdf.toByteArray());
		document.setSignatureProfile(new SignatureProfile());
		return document;
	}

	/** Follows the provider's page; the parameters it sends the signer back to the portal with. */
	private static Map<String, String> redirect(String page, String expected) throws Exception
	{
		HttpResponse<Void> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(page)).build(),
				HttpResponse.BodyHandlers.discarding());
		assertEquals(302, response.statusCode());
		String location = response.headers().firstValue("Location").orElseThrow();
		assertTrue(location.startsWith(expected + "?"), location);
		return stubs.remotesig.StandInExchange.params(URI.create(location).getRawQuery());
	}

	/** Whether the PDF's signature verifies over its byte range with the certificate's key. */
	private static boolean signedBy(byte[] signed, byte[] certificate) throws Exception
	{
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certificate));
		try (PDDocument doc = Loader.loadPDF(signed))
		{
			PDSignature signature = doc.getLastSignatureDictionary();
			CMSSignedData data = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(signed)),
					new ByteArrayInputStream(signature.getContents(signed)));
			return data.getSignerInfos().getSigners().iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert));
		}
	}
}
