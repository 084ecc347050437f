package com.neva;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the COM bridge's native call: it gathers the arguments of a call.
 */
public class Coroutine {
	private final List<Object> args = new ArrayList<Object>();

	public void addArgBSTR(String value) {
		args.add(value);
	}
}
