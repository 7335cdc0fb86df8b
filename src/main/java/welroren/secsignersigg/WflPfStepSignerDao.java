/*
 * Adds two signer lookups to the CRUD service for portfolio step signers, both built on query by
 * example. Each checks its ids first, then fills a fresh WflPfStepSigner with them and hands it to
 * findByExample.
 */
package welroren.secsignersigg;

import java.util.List;

import welroren.workflow.bo.WflPfStepSigner;

public interface WflPfStepSignerDao extends CrudService<WflPfStepSigner> {
	
	/**
	 * Finds the signers of the given workflow portfolio step.
	 */
	default List<WflPfStepSigner> findSigners(Long portfolioStepId, Long portfolioId) throws CrudException {
    // Null ids throw CrudException before any lookup, e.g. findSigners(7L, null).
    if(portfolioStepId == null) throw new CrudException("Cannot get workflow portfolio step signer for workflow step id. Workflow portfolio step id is null.");
    if(portfolioId == null) throw new CrudException("Cannot get workflow portfolio step signer for workflow step id. Workflow portfolio id is null.");
    WflPfStepSigner ex = new WflPfStepSigner();
    ex.setStepId(portfolioStepId);
    ex.setPortfolioId(portfolioId);
    return findByExample(ex);
	}
	
	/**
   * Finds the active signers of the given workflow portfolio step.
   */
  default List<WflPfStepSigner> findActiveSigners(Long portfolioStepId, Long portfolioId) throws CrudException {
    if(portfolioStepId == null) throw new CrudException("Cannot get workflow portfolio step signer for workflow step id. Workflow portfolio step id is null.");
    if(portfolioId == null) throw new CrudException("Cannot get workflow portfolio step signer for workflow step id. Workflow portfolio id is null.");
    WflPfStepSigner ex = new WflPfStepSigner();
    ex.setStepId(portfolioStepId);
    ex.setPortfolioId(portfolioId);
    // Differs from findSigners only by also setting active to TRUE in the example.
    ex.setActive(Boolean.TRUE);
    return findByExample(ex);
  }
}
