/*
 * Replacement for the CDT serial library (org.eclipse.cdt.serial), which no registry serves: the
 * ports are the device nodes of USB serial adapters, set up with stty and read and written as files.
 */
package org.eclipse.cdt.serial;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A serial port. Like a port opened for exclusive use, a port that another program holds (locked)
 * cannot be opened.
 */
public class SerialPort {

	private final String portName;
	private BaudRate baudRate = BaudRate.B115200;
	private ByteSize byteSize = ByteSize.B8;
	private Parity parity = Parity.None;
	private StopBits stopBits = StopBits.S1;
	private FileInputStream in;
	private FileOutputStream out;

	public SerialPort(String portName) {
		this.portName = portName;
	}

	/**
	 * The device nodes /dev/ttyACM* and /dev/ttyUSB*, sorted.
	 */
	public static String[] list() throws IOException {
		File[] nodes = new File("/dev").listFiles((dir, name) -> name.startsWith("ttyACM") || name.startsWith("ttyUSB"));
		if (nodes == null) {
			throw new IOException("Cannot list /dev");
		}
		return Arrays.stream(nodes).map(File::getPath).sorted().toArray(String[]::new);
	}

	public void setBaudRate(BaudRate rate) {
		baudRate = rate;
	}

	public void setByteSize(ByteSize size) {
		byteSize = size;
	}

	public void setParity(Parity parity) {
		this.parity = parity;
	}

	public void setStopBits(StopBits bits) {
		stopBits = bits;
	}

	public synchronized void open() throws IOException {
		List<String> stty = new ArrayList<>(Arrays.asList("stty", "-F", portName, Integer.toString(baudRate.rate), "raw", "-echo"));
		for (String setting : Arrays.asList(byteSize.stty, parity.stty, stopBits.stty)) {
			stty.addAll(Arrays.asList(setting.split(" ")));
		}
		Process process = new ProcessBuilder(stty).redirectErrorStream(true).start();
		String message = new String(process.getInputStream().readAllBytes(), Charset.defaultCharset()).trim();
		try {
			if (process.waitFor() != 0) {
				throw new IOException(message);
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		out = new FileOutputStream(portName);
		FileLock lock;
		try {
			lock = out.getChannel().tryLock();
		} catch (OverlappingFileLockException e) {
			lock = null;
		}
		if (lock == null) {
			out.close();
			throw new IOException(portName + ": Device or resource busy");
		}
		in = new FileInputStream(portName);
	}

	public synchronized void close() throws IOException {
		if (in != null) {
			in.close();
			out.close();
			in = null;
		}
	}

	/**
	 * A read waits about 100 ms for data and then returns 0 when none came.
	 */
	public InputStream getInputStream() {
		FileInputStream port = in;
		return new InputStream() {
			@Override
			public int read() throws IOException {
				return port.read();
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				for (int i = 0; i < 10 && port.available() <= 0; i++) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						throw new IOException(e);
					}
				}
				int available = port.available();
				return available > 0 ? port.read(b, off, Math.min(len, available)) : 0;
			}

			@Override
			public int available() throws IOException {
				return port.available();
			}
		};
	}

	public OutputStream getOutputStream() {
		return out;
	}
}
