package com.obvivia.utilities;

import org.jdom.output.EscapeStrategy;

/**
 * Obvivia custom escape strategy for XML output: no character is escaped.
 */
public class ObviviaEscapeStrategy implements EscapeStrategy {
	/**
	 * Instantiates a new obvivia escape strategy.
	 */
	public ObviviaEscapeStrategy() {

	}

	@Override
	public boolean shouldEscape(char ch) {
		// Every character is written unescaped, so text containing markup characters passes into
		// the output unchanged.
		return false;
	}

}
