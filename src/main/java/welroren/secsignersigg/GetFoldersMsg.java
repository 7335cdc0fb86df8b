/*
 * Result message carrying a list of folders as one sequence right after the parent's header. Each
 * folder is its own nested sequence, built by the inherited encodeFolder and read back by
 * decodeFolder.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import welroren.mobile.portal.bo.Folder;

public class GetFoldersMsg extends PortalResultMsg {

	private List<Folder> folders = new LinkedList<Folder>();

	public GetFoldersMsg(int versionNo) {
		super(2048, 1, versionNo);
	}

	public int parseHeader(ASNSequence seq) throws ParseException {
		int next = super.parseHeader(seq);

		ASNObject element = seq.get(next++);
		if (element instanceof ASNSequence) {
			ASNSequence foldersSeq = (ASNSequence) element;

			// This clears whatever list is current, including one handed over through setFolders.
			folders.clear();
			for (int i = 0; i != foldersSeq.size(); i++) {
				element = foldersSeq.get(i);
				if (element instanceof ASNSequence) {
					ASNSequence folderSeq = (ASNSequence) element;
					folders.add(decodeFolder(folderSeq));
				} else {
					throw new ParseException("Parameter 'folderSeq' is not of type ASNSequenceOrSet", 0);
				}
			}

		} else {
			throw new ParseException("Parameter 'foldersSeq' is not of type ASNSequenceOrSet", 0);
		}
		return next;
	}

	public void writeHeader(ASNSequence seq) throws ParseException {
		super.writeHeader(seq);

		ASNSequence folderSeq = new ASNSequence(true);
		seq.add(folderSeq);

		for (Folder folder : folders) {
			ASNSequence f = encodeFolder(folder);
			folderSeq.add(f);
		}
	}

	/**
	 * The list is kept by reference, not copied; a null list would make writeHeader throw
	 * NullPointerException in its loop.
	 */
	public void setFolders(List<Folder> folders) {
		this.folders = folders;
	}

}
