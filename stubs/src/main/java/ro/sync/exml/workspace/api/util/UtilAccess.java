package ro.sync.exml.workspace.api.util;

/**
 * Stand-in for the Oxygen XML Editor's utilities for plug-ins: the URL correction.
 */
public interface UtilAccess {
	/** @return the URL with its separators and spaces made right */
	String correctURL(String url);
}
