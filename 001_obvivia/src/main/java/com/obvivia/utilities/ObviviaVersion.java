package com.obvivia.utilities;

/**
 * Maintains the current Obvivia version string.
 * 
 */
public class ObviviaVersion {

	/** The version string. */
	private static String version = "Obvivia 2.10.1 2014-2-22";

	/**
	 * Gets the version.
	 * 
	 * @return the version
	 */
	public static String getVersion() {
		// A fixed string with no setter, so it changes only when the code does.
		return version;
	}
}
