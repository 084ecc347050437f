package ro.sync.ecss.extensions.api;

/**
 * Stand-in for the Oxygen XML Editor's exception for an Author edit that cannot be made.
 */
public class AuthorOperationException extends Exception {
	public AuthorOperationException(String message) {
		super(message);
	}
}
