package com.st.stm32cube.ide.mpu.remote.serial.oss;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.mpu.remote.serial.MPUSerialPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.cdt.serial.BaudRate;
import org.eclipse.cdt.serial.ByteSize;
import org.eclipse.cdt.serial.Parity;
import org.eclipse.cdt.serial.SerialPort;
import org.eclipse.cdt.serial.StopBits;
import org.eclipse.remote.core.IRemoteCommandShellService;
import org.eclipse.remote.core.IRemoteConnection;
import org.eclipse.remote.core.IRemoteProcess;

/**
 * The services of a connection of the serial connection type: its serial port, and a command shell
 * on that port for the terminal console.
 */
public class SerialPortConnection implements IMPUSerialPortService, IRemoteCommandShellService {

	public static class Factory implements IRemoteConnection.Service.Factory {
		@Override
		public <T extends IRemoteConnection.Service> T getService(IRemoteConnection connection, Class<T> service) {
			return service.cast(new SerialPortConnection(connection));
		}
	}

	private final IRemoteConnection fConnection;

	public SerialPortConnection(IRemoteConnection connection) {
		fConnection = connection;
	}

	/**
	 * The baud rate attribute is an index into BaudRate.values(); byte size, parity and stop bits
	 * are string indexes.
	 */
	@Override
	public SerialPort getSerialPort() {
		SerialPort port = new SerialPort(fConnection.getAttribute("serial.portName"));
		port.setBaudRate(BaudRate.values()[Integer.parseInt(fConnection.getAttribute("serial.baudRate"))]);
		port.setByteSize(ByteSize.fromStringIndex(Integer.parseInt(fConnection.getAttribute("serial.byteSize"))));
		port.setParity(Parity.fromStringIndex(Integer.parseInt(fConnection.getAttribute("serial.parity"))));
		port.setStopBits(StopBits.fromStringIndex(Integer.parseInt(fConnection.getAttribute("serial.stopBits"))));
		return port;
	}

	/**
	 * The shell is the board's console on the opened port; destroying it closes the port.
	 */
	@Override
	public IRemoteProcess getCommandShell(int flags) throws IOException {
		SerialPort port = getSerialPort();
		port.open();
		return new IRemoteProcess() {
			@Override
			public InputStream getInputStream() {
				return port.getInputStream();
			}

			@Override
			public OutputStream getOutputStream() {
				return port.getOutputStream();
			}

			@Override
			public void destroy() {
				try {
					port.close();
				} catch (IOException e) {
					MCULoggerPlugin.logException(MPUSerialPlugin.PLUGIN_ID, e);
				}
			}
		};
	}
}
