/*
 * Replacement for the CDT serial library (org.eclipse.cdt.serial), which no registry serves.
 */
package org.eclipse.cdt.serial;

/**
 * The line speeds a port can be set to.
 */
public enum BaudRate {
	B9600(9600), B19200(19200), B38400(38400), B57600(57600), B115200(115200);

	final int rate;

	BaudRate(int rate) {
		this.rate = rate;
	}
}
