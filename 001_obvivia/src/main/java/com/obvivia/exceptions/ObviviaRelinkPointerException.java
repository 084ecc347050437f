package com.obvivia.exceptions;

/**
 *  The ObviviaRelinkPointerException is thrown when pointer relink
 *  have failed.
 */


public class ObviviaRelinkPointerException extends ObviviaException {

	/**
	 * Has only a message constructor, with no cause argument.
	 */
	public ObviviaRelinkPointerException(String message) {
		super(message);
	}
}
