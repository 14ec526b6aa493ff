/*
 * Collects lines into one text protocol, indenting each with dots by a nesting depth that shift
 * calls move in steps of four.
 */
package de.galmelin.jira.plugins.sol.utils;

import org.apache.commons.lang3.StringUtils;

public class ActionLog {

	private final StringBuilder protocol;
	private int depth = 0;
	
	public ActionLog() {
		protocol = new StringBuilder();
	}

	public void log(String logText) {
		// At depth 8, "done" becomes "........done", because the target width is the text length
		// plus depth.
		final String paddedText = StringUtils.leftPad(logText, logText.length()+depth, ".");
		protocol.append(paddedText+"\n");
	}

	public void shiftRight() {
		shift(4);
	}
	
	public void shiftLeft() {
		shift(-4);
	}
	
	public void shift(int shift) {
		depth += shift;
		if(depth < 0) {
			depth = 0;
		}
	}
	
	@Override
	public String toString() {
		return protocol.toString();
	}
}
