/*
 * Carries the data for signing one document within a portfolio. The portfolio, its id and the
 * document are fixed at construction. The annotation list and the step id are set afterwards and
 * stay null until then.
 */
package welroren.secsignersigg;

import java.util.List;

import welroren.pdf.PDFAnnotationDataItem;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPortfolio;

public class SigningContext {

  private final WorkflPortfolio portfolio;
  private final Long portfolioId;
  private final WorkflDocument document;

  private List<PDFAnnotationDataItem> annotations;

  private Long stepId;

  /**
   * Stores the portfolio id as given, separately from the portfolio object, without checking that
   * the two agree or that either is non-null.
   */
  public SigningContext(WorkflPortfolio portfolio, Long portfolioId, WorkflDocument document) {
    super();
    this.portfolio = portfolio;
    this.portfolioId = portfolioId;
    this.document = document;
  }

  public WorkflPortfolio getPortfolio() {
    return portfolio;
  }

  public Long getPortfolioId() {
    return portfolioId;
  }

  public WorkflDocument getDocument() {
    return document;
  }

  public List<PDFAnnotationDataItem> getAnnotations() {
    return annotations;
  }

  public void setAnnotations(List<PDFAnnotationDataItem> annotations) {
    this.annotations = annotations;
  }

  /**
   * The portfolio step the document is signed in, or null if none is known.
   */
  public Long getStepId() {
    return stepId;
  }

  public void setStepId(Long stepId) {
    this.stepId = stepId;
  }
}
