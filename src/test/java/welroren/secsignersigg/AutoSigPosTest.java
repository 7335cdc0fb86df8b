package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import welroren.workflow.bo.AutoSigPos;

/** Automatic signature positions stored with their priority, reordered and deleted. */
class AutoSigPosTest extends DatabaseTest
{
	@Test
	void positionsNumberedReorderedAndDeleted() throws Exception
	{
		// No portfolio step service is written yet; these jobs do not call it.
		ServiceLocator.getInstance().register(PortfolioStepService.class, (PortfolioStepService) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {PortfolioStepService.class}, (p, m, a) -> {
					if (m.getDeclaringClass() == Object.class)
					{
						return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? 0 : "steps";
					}
					throw new UnsupportedOperationException(m.getName());
				}));
		AutoSigPosService service = service(AutoSigPosService.class);
		assertEquals(400, assertThrows(PortalException.class, () -> service.create(new AutoSigPos(), 7L)).getErrorCode());
		AutoSigPos first = position("Signature:");
		AutoSigPos second = position("Unterschrift:");
		service.create(first, 7L);
		service.create(second, 7L);
		assertEquals(0L, first.getPriority());
		assertEquals(1L, second.getPriority());

		service.reorder(List.of(first.getId(), second.getId()), 7L);
		AutoSigPosRepository repository = service(AutoSigPosRepository.class);
		List<AutoSigPos> ordered = repository.findOrderedByPriority(3L);
		assertEquals("Signature:", ordered.get(0).getSearchPhrase());
		assertEquals(1L, ordered.get(0).getPriority());

		service.deleteByIds(Set.of(first.getId()));
		assertEquals(1, repository.findOrderedByPriority(3L).size());
	}

	private static AutoSigPos position(String phrase)
	{
		AutoSigPos position = new AutoSigPos();
		position.setSearchPhrase(phrase);
		position.setScopeId(3L);
		position.setPageMode("last");
		return position;
	}
}
