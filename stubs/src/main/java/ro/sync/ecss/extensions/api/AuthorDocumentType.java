package ro.sync.ecss.extensions.api;

/**
 * Stand-in for the Oxygen XML Editor's document type declaration of an Author document.
 */
public interface AuthorDocumentType {
}
