/*
 * Creates a form, links it to template step 3, then creates two instances of it and links only the
 * first to portfolio step 11. The test checks that template lookups go through the step link and
 * that portfolio lookups return only instances linked to that step.
 */
package welroren.forms.bo;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.secsignersigg.BeanTestServer;
import welroren.secsignersigg.FormInstanceQuery;
import welroren.secsignersigg.FormService;
import welroren.secsignersigg.FormWorkflPfStepDao2;
import welroren.secsignersigg.FormWorkflowStepDao2;

class FormsBeansTest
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
	void formInstancesOfAPortfolioStepAreFoundThroughTheirLinks() throws Exception
	{
		Form form = new Form();
		form.setName("Order");
		new FormService(null, null).insert(form, c);
		FormWorkflowStep templateStep = new FormWorkflowStep();
		templateStep.setStepId(3L);
		templateStep.setFormId(form.getId());
		FormWorkflowStepDao2 templateSteps = new FormWorkflowStepDao2(null, null);
		templateSteps.insert(templateStep, c);
		assertEquals("Order", templateSteps.getForm(3L, c).getName());
		// A step without a link yields null rather than a form.
		assertNull(templateSteps.getForm(4L, c));

		FormInstanceQuery instances = new FormInstanceQuery(null, null);
		FormInstance linked = instances.createForForm(form.getId(), c);
		// A second instance of the same form, left unlinked, so the lookup below must not return
		// it.
		instances.createForForm(form.getId(), c);
		FormWorkflPfStep link = FormWorkflPfStepDao2.newStep();
		link.setFormInstanceId(linked.getId());
		link.setPfStepId(11L);
		new FormWorkflPfStepDao2(null, null).insert(link, c);

		List<FormInstance> found = instances.findForPortfolio(11L, c);
		assertEquals(1, found.size());
		// The one instance found is the linked one, and it still carries the id of its form.
		assertEquals(linked.getId(), found.get(0).getId());
		assertEquals(form.getId(), found.get(0).getFormId());
		// A step with no links gives an empty list, not null.
		assertTrue(instances.findForPortfolio(12L, c).isEmpty());
	}
}
