/*
 * One-letter string codes naming the pure, standard and file wrapper types.
 */
package com.obvivia.design;

public interface ObviviaWrapperType {

	public static final String PURE = "p";
	public static final String STANDARD = "s";
	public static final String FILE = "f";
}
