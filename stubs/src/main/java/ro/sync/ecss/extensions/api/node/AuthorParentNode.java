package ro.sync.ecss.extensions.api.node;

import java.util.List;

/**
 * Stand-in for the Oxygen XML Editor's Author node that holds others: an element or the document.
 */
public interface AuthorParentNode extends AuthorNode {
	List<AuthorNode> getContentNodes();
}
