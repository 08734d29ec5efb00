/*
 * Declares a source of serial port names, with a start step and a query that returns the current
 * port names.
 */
package com.st.stm32cube.ide.mpu.remote.serial;

public interface ISerialPortProvider {

	public void start();
	public String[] getSerialPorts();
}
