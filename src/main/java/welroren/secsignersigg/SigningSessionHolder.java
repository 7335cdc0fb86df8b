/*
 * Holds one shared set of lists for a signing session: revision documents, signer contexts,
 * document contents, PDF images and signer images. Every caller reaches the same instance through
 * getInstance. The setters replace the stored list references without copying them.
 */
package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import welroren.workflow.bo.WorkflRevsnDoc;

public class SigningSessionHolder {
	
	private static final SigningSessionHolder instance = new SigningSessionHolder();		
	
	List<WorkflRevsnDoc> revisionDocs = new ArrayList<>();	
	List<PdfContext> signerList;
	List<DocumentContent> tasks;	
	List<byte[]> pdfImages;
	List<byte[]> signerImages;
	
	static{
		// The revision documents and the signer list start as immutable empty lists, so callers
		// must set new lists rather than add to them. The task list and both image lists start as
		// null.
		instance.revisionDocs = Collections.emptyList();
		instance.signerList = Collections.emptyList();		
	}
	
	public static SigningSessionHolder getInstance(){
		return instance;
	}

	public List<WorkflRevsnDoc> getRevisionDocs() {
		return revisionDocs;
	}

	public void setRevisionDocs(List<WorkflRevsnDoc> revisionDocs) {
		this.revisionDocs = revisionDocs;
	}

	public List<PdfContext> getSignerList() {
		return signerList;
	}

	public void setSignerList(List<PdfContext> signerList) {
		this.signerList = signerList;
	}		

	public List<byte[]> getPdfImages() {
		return pdfImages;
	}

	public void setPdfImages(List<byte[]> pdfImages) {
		this.pdfImages = pdfImages;
	}

	public List<byte[]> getSignerImages() {
		return signerImages;
	}

	public void setSignerImages(List<byte[]> signerImages) {
		this.signerImages = signerImages;
	}

	public List<DocumentContent> getTasks() {
		return tasks;
	}

	public void setTasks(List<DocumentContent> tasks) {
		this.tasks = tasks;
	}
	
}
