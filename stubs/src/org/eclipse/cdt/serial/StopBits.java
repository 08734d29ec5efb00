/*
 * Replacement for the CDT serial library (org.eclipse.cdt.serial), which no registry serves.
 */
package org.eclipse.cdt.serial;

/**
 * Stop bits of a character; the string index is the position in the list offered to the user.
 */
public enum StopBits {
	S1("-cstopb"), S2("cstopb");

	final String stty;

	StopBits(String stty) {
		this.stty = stty;
	}

	public static int getStringIndex(StopBits stopBits) {
		return stopBits.ordinal();
	}

	public static StopBits fromStringIndex(int index) {
		return values()[index];
	}
}
