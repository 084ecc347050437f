package ro.sync.ecss.extensions.api;

/**
 * Stand-in for the Oxygen XML Editor's access to an Author page, as it is handed to the page's
 * customizers; the plug-in uses none of its members.
 */
public interface AuthorAccess {
}
