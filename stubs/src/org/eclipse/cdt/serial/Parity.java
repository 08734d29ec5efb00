/*
 * Replacement for the CDT serial library (org.eclipse.cdt.serial), which no registry serves.
 */
package org.eclipse.cdt.serial;

/**
 * Parity of a character; the string index is the position in the list offered to the user.
 */
public enum Parity {
	None("-parenb"), Even("parenb -parodd"), Odd("parenb parodd");

	final String stty;

	Parity(String stty) {
		this.stty = stty;
	}

	public static int getStringIndex(Parity parity) {
		return parity.ordinal();
	}

	public static Parity fromStringIndex(int index) {
		return values()[index];
	}
}
