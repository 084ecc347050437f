package ro.sync.ecss.extensions.api;

import ro.sync.ecss.extensions.api.node.AttrValue;
import ro.sync.ecss.extensions.api.node.AuthorDocumentFragment;
import ro.sync.ecss.extensions.api.node.AuthorElement;

/**
 * Stand-in for the Oxygen XML Editor's filter bypass: the edits themselves, past the filter.
 */
public interface AuthorDocumentFilterBypass {
	boolean delete(int startOffset, int endOffset, boolean withBackspace);

	void insertText(int offset, String text);

	void insertFragment(int offset, AuthorDocumentFragment fragment);

	void setAttribute(String name, AttrValue value, AuthorElement element);
}
