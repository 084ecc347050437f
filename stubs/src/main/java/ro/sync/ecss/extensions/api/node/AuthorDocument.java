package ro.sync.ecss.extensions.api.node;

/**
 * Stand-in for the Oxygen XML Editor's document node of an Author document.
 */
public interface AuthorDocument extends AuthorParentNode {
	/** @return the document's URL */
	String getSystemID();
}
