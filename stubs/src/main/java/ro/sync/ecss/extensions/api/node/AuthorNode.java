package ro.sync.ecss.extensions.api.node;

/**
 * Stand-in for the Oxygen XML Editor's node of an Author document: an element, a run of text, a
 * processing instruction or the document itself.
 */
public interface AuthorNode {
	int NODE_TYPE_ELEMENT = 0;
	int NODE_TYPE_TEXT = 1;
	int NODE_TYPE_PI = 2;
	int NODE_TYPE_DOCUMENT = 3;

	int getType();

	/** @return the element's name, or the processing instruction's target */
	String getDisplayName();

	int getStartOffset();

	int getEndOffset();

	AuthorNode getParent();

	boolean isDescendentOf(AuthorNode node);

	/** @return the text in the node, or a processing instruction's data */
	String getTextContent();
}
