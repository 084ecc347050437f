package com.neva;

/**
 * Stand-in for the COM bridge's callback base: an object that COM code calls back, with the data the
 * Java side attached to it (none is attached here).
 */
public class JCallback {
	private Object privateData = null;

	public Object getPrivateData() {
		return privateData;
	}
}
