/*
 * Replacement for the CDT serial library (org.eclipse.cdt.serial), which no registry serves.
 */
package org.eclipse.cdt.serial;

/**
 * Data bits of a character; the string index is the position in the list offered to the user.
 */
public enum ByteSize {
	B5("cs5"), B6("cs6"), B7("cs7"), B8("cs8");

	final String stty;

	ByteSize(String stty) {
		this.stty = stty;
	}

	public static int getStringIndex(ByteSize size) {
		return size.ordinal();
	}

	public static ByteSize fromStringIndex(int index) {
		return values()[index];
	}
}
