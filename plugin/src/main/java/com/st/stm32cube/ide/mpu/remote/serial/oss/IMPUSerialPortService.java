package com.st.stm32cube.ide.mpu.remote.serial.oss;

import org.eclipse.cdt.serial.SerialPort;
import org.eclipse.remote.core.IRemoteConnection;

/**
 * The serial port of a connection of the serial connection type, set up from its attributes.
 */
public interface IMPUSerialPortService extends IRemoteConnection.Service {

	public SerialPort getSerialPort();
}
