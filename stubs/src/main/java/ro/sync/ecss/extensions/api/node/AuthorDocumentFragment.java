package ro.sync.ecss.extensions.api.node;

/**
 * Stand-in for the Oxygen XML Editor's piece of an Author document, to be inserted.
 */
public interface AuthorDocumentFragment {
}
