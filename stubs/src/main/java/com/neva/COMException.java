package com.neva;

/**
 * Stand-in for the COM bridge's exception: a call to a COM object failed.
 */
public class COMException extends Exception {
	public COMException(String message) {
		super(message);
	}
}
