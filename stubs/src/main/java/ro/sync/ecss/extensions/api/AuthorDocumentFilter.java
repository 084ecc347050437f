/*
 * Passes deletes, text and fragment inserts and attribute changes straight to the bypass, and
 * throws UnsupportedOperationException for each other edit.
 */
package ro.sync.ecss.extensions.api;

import ro.sync.ecss.extensions.api.node.AttrValue;
import ro.sync.ecss.extensions.api.node.AuthorDocumentFragment;
import ro.sync.ecss.extensions.api.node.AuthorElement;
import ro.sync.ecss.extensions.api.node.AuthorNode;

/**
 * Stand-in for the Oxygen XML Editor's Author document filter: every edit of the document passes
 * here, and a plug-in's subclass may refuse it or add to it. This one lets each edit through to
 * the bypass. The stand-in editor makes only deletes, text and fragment inserts and attribute
 * changes; the other edits are not made here.
 */
public class AuthorDocumentFilter {
	public boolean delete(AuthorDocumentFilterBypass filterBypass, int startOffset, int endOffset, boolean withBackspace) {
		return filterBypass.delete(startOffset, endOffset, withBackspace);
	}

	public void insertText(AuthorDocumentFilterBypass filterBypass, int offset, String toInsert) {
		filterBypass.insertText(offset, toInsert);
	}

	public void insertFragment(AuthorDocumentFilterBypass filterBypass, int offset, AuthorDocumentFragment fragment) {
		filterBypass.insertFragment(offset, fragment);
	}

	public void setAttribute(AuthorDocumentFilterBypass filterBypass, String attributeName, AttrValue value, AuthorElement element) {
		filterBypass.setAttribute(attributeName, value, element);
	}

	/**
	 * This method and each one below throw UnsupportedOperationException in this stub, unlike
	 * Oxygen's filter, which hands every such edit on to the bypass.
	 */
	public boolean deleteNode(AuthorDocumentFilterBypass filterBypass, AuthorNode node) {
		throw new UnsupportedOperationException("deleteNode");
	}

	public void insertMultipleElements(AuthorDocumentFilterBypass filterBypass, AuthorElement parentElement, String[] elementNames,
			int[] offsets, String namespace) {
		throw new UnsupportedOperationException("insertMultipleElements");
	}

	public boolean insertNode(AuthorDocumentFilterBypass filterBypass, int offset, AuthorNode node) {
		throw new UnsupportedOperationException("insertNode");
	}

	public void multipleDelete(AuthorDocumentFilterBypass filterBypass, AuthorElement parentElement, int[] startOffsets, int[] endOffsets) {
		throw new UnsupportedOperationException("multipleDelete");
	}

	public void removeAttribute(AuthorDocumentFilterBypass filterBypass, String attributeName, AuthorElement element) {
		throw new UnsupportedOperationException("removeAttribute");
	}

	public void renameElement(AuthorDocumentFilterBypass filterBypass, AuthorElement element, String newName, Object infoProvider) {
		throw new UnsupportedOperationException("renameElement");
	}

	public void setDoctype(AuthorDocumentFilterBypass filterBypass, AuthorDocumentType docType) {
		throw new UnsupportedOperationException("setDoctype");
	}

	public boolean split(AuthorDocumentFilterBypass filterBypass, AuthorNode toSplit, int splitOffset) {
		throw new UnsupportedOperationException("split");
	}

	public void surroundInFragment(AuthorDocumentFilterBypass filterBypass, AuthorDocumentFragment xmlFragment, int startOffset,
			int endOffset) throws AuthorOperationException {
		throw new UnsupportedOperationException("surroundInFragment");
	}

	public void surroundInFragment(AuthorDocumentFilterBypass filterBypass, String xmlFragment, int startOffset, int endOffset)
			throws AuthorOperationException {
		throw new UnsupportedOperationException("surroundInFragment");
	}

	public void surroundInText(AuthorDocumentFilterBypass filterBypass, String header, String footer, int startOffset, int endOffset)
			throws AuthorOperationException {
		throw new UnsupportedOperationException("surroundInText");
	}

	public void surroundWithNode(AuthorDocumentFilterBypass filterBypass, AuthorNode node, int startOffset, int endOffset,
			boolean leftToRight) {
		throw new UnsupportedOperationException("surroundWithNode");
	}
}
