package ro.sync.exml.workspace.api.editor.page.author;

import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.AuthorReviewController;
import ro.sync.ecss.extensions.api.structure.AuthorPopupMenuCustomizer;
import ro.sync.exml.workspace.api.editor.page.WSEditorPage;

/**
 * Stand-in for the Oxygen XML Editor's Author page: the document as a tree of nodes with a caret,
 * and its contextual menu.
 */
public interface WSAuthorEditorPage extends WSEditorPage {
	void setEditable(boolean editable);

	AuthorReviewController getReviewController();

	AuthorDocumentController getDocumentController();

	int getCaretOffset();

	void setCaretPosition(int offset);

	void addPopUpMenuCustomizer(AuthorPopupMenuCustomizer customizer);
}
