package com.obvivia.utilities;

/**
 * This is a bit of a kludge, since we can't pass a String by reference, we pass
 * an instance of PassableString, which is meant to be passed by reference, and
 * keep the actual String in the text member.
 */
public class PassableString {

	/**
	 * May be null; callers see changes made through setText because they share this instance.
	 */
	private String text;

	/**
	 * Instantiates a new passable string.
	 * 
	 * @param _text
	 *            the _text
	 */
	public PassableString(String _text) {
		text = _text;
	}

	/**
	 * Gets the text.
	 * 
	 * @return the text
	 */
	public String getText() {
		return text;
	}

	/**
	 * Sets the text.
	 * 
	 * @param _text
	 *            the new text
	 */
	public void setText(String _text) {
		text = _text;
	}

}
