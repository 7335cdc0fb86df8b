/*
 * Checks SignerType's two-way mapping between type codes and names, and its rules for finding an
 * external signer. Also checks that WorkflowTextLookup answers with the code's own number when a
 * code has no text.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import welroren.secsignerext.SignerType;
import welroren.secsignerext.WorkflowTextLookup;
import welroren.workflow.bo.WflPfStepSigner;

class WorkflowTextsTest extends DatabaseTest
{
	@Test
	void signerTypesMapBothWays()
	{
		assertEquals(1001, SignerType.typeCodeFromName("RemoteUser"));
		assertEquals("contactdirgroup", SignerType.nameFromTypeCode(9));
		// Code 42 has no name of its own and is expected to map to "user", just as a null name
		// maps to code 1 below.
		assertEquals("user", SignerType.nameFromTypeCode(42));
		assertEquals(1, SignerType.typeCodeFromName(null));
		WflPfStepSigner user = new WflPfStepSigner();
		user.setSignerType(1L);
		WflPfStepSigner external = new WflPfStepSigner();
		external.setSignerType(3L);
		external.setEmailAddress("ext@example.org");
		// Of a type 1 signer and a type 3 signer with an email address, the external one is
		// expected to be found.
		assertSame(external, SignerType.findExternalSigner(List.of(user, external)));
		assertTrue(new SignerType(external).hasSignerEmail());
		assertFalse(new SignerType(user).hasSignerEmail());
	}

	@Test
	void unknownCodesFallBackToTheirNumber()
	{
		// The fallback is the code as a decimal string, whatever the second and third arguments
		// are.
		assertEquals("77", WorkflowTextLookup.getSignerTypeText(77, "x", 1L));
		assertEquals("99", WorkflowTextLookup.getWorkflowEventText(99, "x", 2L));
		assertEquals("8", WorkflowTextLookup.getSigningModeText(8, "x", 1L));
	}
}
