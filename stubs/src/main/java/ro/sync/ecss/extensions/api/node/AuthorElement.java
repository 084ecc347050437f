package ro.sync.ecss.extensions.api.node;

/**
 * Stand-in for the Oxygen XML Editor's element of an Author document.
 */
public interface AuthorElement extends AuthorParentNode {
	/** @return the attribute's value, null when the element has no such attribute */
	AttrValue getAttribute(String name);
}
