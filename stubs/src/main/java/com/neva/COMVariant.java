package com.neva;

/**
 * Stand-in for the COM bridge's variant: a string value passed to a COM object's method, which the
 * method may replace (an out-parameter).
 */
public class COMVariant {
	private String value;

	public COMVariant(String value) {
		this.value = value;
	}

	public String asString() {
		return value;
	}

	public String asBSTR() {
		return value;
	}

	/** The COM side's write to an out-parameter. */
	public void setString(String value) {
		this.value = value;
	}
}
