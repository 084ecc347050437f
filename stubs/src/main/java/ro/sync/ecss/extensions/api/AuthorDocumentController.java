package ro.sync.ecss.extensions.api;

import javax.swing.text.BadLocationException;

import ro.sync.ecss.extensions.api.node.AttrValue;
import ro.sync.ecss.extensions.api.node.AuthorDocument;
import ro.sync.ecss.extensions.api.node.AuthorElement;
import ro.sync.ecss.extensions.api.node.AuthorNode;

/**
 * Stand-in for the Oxygen XML Editor's Author document controller. Offsets count one position for
 * each character, processing instruction, element start and element end; each edit passes through
 * the document filter.
 */
public interface AuthorDocumentController {
	AuthorDocument getAuthorDocumentNode();

	/** @return the text or element that holds the offset */
	AuthorNode getNodeAtOffset(int offset) throws BadLocationException;

	/** Sets the attribute, or removes it when value is null. */
	void setAttribute(String name, AttrValue value, AuthorElement element);

	void insertText(int offset, String text);

	/** Deletes the positions from startOffset to endOffset, both included. */
	boolean delete(int startOffset, int endOffset);

	void insertXMLFragment(String xmlFragment, int offset) throws AuthorOperationException;

	void setDocumentFilter(AuthorDocumentFilter filter);
}
