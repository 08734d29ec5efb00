/*
 * Finds or creates one named serial remote connection to a target board, opens it as a terminal
 * console in the workbench, and runs shell commands over the port to read back their output and
 * exit status. Port discovery goes through a per-OS provider that is chosen when the class loads
 * and started at workbench startup. The default entry points discard the named connection when it
 * lacks the internal marker attribute or its port is no longer listed, then fall back to the first
 * listed port. For a waited command, a reader thread flushes the line, learns the shell prompt,
 * has the writer send the command with an echoed end marker, and parses output up to that marker.
 * A single static monitor job removes consoles whose port has vanished and hides the dedicated
 * console view once none remain; opening a console first aborts any running reader and stops that
 * job.
 */
package com.st.stm32cube.ide.mpu.remote.serial;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.mpu.remote.serial.internal.SerialPortProviderLinux;
import com.st.stm32cube.ide.mpu.remote.serial.internal.SerialPortProviderWindows;
import com.st.stm32cube.ide.mpu.remote.serial.oss.IMPUSerialPortService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.eclipse.cdt.serial.BaudRate;
import org.eclipse.cdt.serial.ByteSize;
import org.eclipse.cdt.serial.Parity;
import org.eclipse.cdt.serial.SerialPort;
import org.eclipse.cdt.serial.StopBits;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.remote.console.ITerminalConsole;
import org.eclipse.remote.console.TerminalConsoleUtility;
import org.eclipse.remote.core.IRemoteConnection;
import org.eclipse.remote.core.IRemoteConnectionType;
import org.eclipse.remote.core.IRemoteConnectionWorkingCopy;
import org.eclipse.remote.core.IRemoteServicesManager;
import org.eclipse.remote.core.exception.RemoteConnectionException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Serial Console Manager
 * 
 */
public class SerialConsoleManager implements IStartup {

	/**
	 * Secondary id of the dedicated Console view; opening, re-showing, the monitor's hide step and
	 * the part listener all locate that view by it.
	 */
	private static final String MPU_CONSOLE_VIEW_SECID = "MPU_SERIAL_CONSOLE_VIEW";
	/**
	 * Written by the shell after each command as "__END__:<status>" on its own line; the reader
	 * stops collecting output there.
	 */
	private static final String END_MARKER = "__END__";
	/**
	 * Appended to every sent command, so "ls" goes out as "ls; echo __END__:$?" followed by LF,
	 * and the shell prints the exit status of "ls" after its output.
	 */
	private static final String ECHO_END_MARKER = "; echo " + END_MARKER + ":$?";
	/**
	 * Name of the default connection that the default open and send paths look up and that
	 * createRemoteConnection deletes and recreates.
	 */
	public static final String CONNECTION_NAME = "MPU Serial";
	/* Private key config used to make sure we are the creators of this connection */
	private static final String MPU_CONNECTION_PRIVATE_KEY = "__internal_serial_connection_for_mpu";

	/**
	 * LF acts as Enter, ETX (byte 3) as Ctrl+C, and CRLF is the line ending searched for in the
	 * text read back.
	 */
	private static final char LF = '\n';
	private static final char ETX = (char) 3;
	private static final String CRLF = "\r\n";

	/**
	 * Debug output needs both the plugin-wide debug flag and this class's own debug option to be
	 * true.
	 */
	public static final boolean DEBUG = MPUSerialPlugin.DEBUG
			&& Boolean.parseBoolean(Platform.getDebugOption("com.st.stm32cube.ide.mpu.remote.serial/debug/SerialConsoleManager"));

	/**
	 * Created lazily by startConsoleMonitorJob and then reused; at most one instance exists.
	 */
	private static Job consoleMonitorJob;
	private static final int MONITOR_DELAY = 700;// ms

	/**
	 * Assigned once in the static initializer and shared by every port lookup and by earlyStartup.
	 */
	private static ISerialPortProvider fSerialPortProvider;

	/**
	 * Checked throwable carrying the connection involved; connection is null when it is built from
	 * a cause alone.
	 */
	public static class SerialConsoleException extends Throwable {
		private static final long serialVersionUID = 7515847767709352885L;
		public final IRemoteConnection connection;

		public SerialConsoleException(IRemoteConnection connection) {
			this.connection = connection;
		}

		public SerialConsoleException(Throwable e) {
			super(e);
			connection = null;
		}

		public SerialConsoleException(IRemoteConnection connection, Throwable e) {
			super(e);
			this.connection = connection;
		}

		public SerialConsoleException(IRemoteConnection connection, String string) {
			super(string);
			this.connection = connection;
		}
	}

	/**
	 * Thrown by sendCommand when a waited command produced no parsed exit status.
	 */
	public static class SerialConsoleCommandFailedException extends SerialConsoleException {
		private static final long serialVersionUID = -2724481437073742439L;

		public SerialConsoleCommandFailedException(IRemoteConnection connection) {
			super(connection);
		}

		public SerialConsoleCommandFailedException(IRemoteConnection connection, Throwable e) {
			super(connection, e);
		}

		public SerialConsoleCommandFailedException(IRemoteConnection connection, String msg) {
			super(connection, msg);
		}
	}

	/**
	 * Thrown by sendDefaultCommand when no connection could be chosen because no port is listed.
	 */
	public static class SerialConsoleDeviceNotFoundException extends SerialConsoleException {
		private static final long serialVersionUID = -2724481437073742439L;

		public SerialConsoleDeviceNotFoundException(IRemoteConnection connection) {
			super(connection);
		}

		public SerialConsoleDeviceNotFoundException(IRemoteConnection connection, Throwable e) {
			super(connection, e);
		}
	}

	/**
	 * Picks the provider by the os.name prefix; any other system gets an UnsatisfiedLinkError,
	 * which the static initializer passes on, so the class cannot initialize there.
	 */
	private static ISerialPortProvider createSerialPortProvider() {
		String osName = System.getProperty("os.name");
		if (osName.startsWith("Windows")) {
			return new SerialPortProviderWindows();
		} else if (osName.startsWith("Linux")) {
			return new SerialPortProviderLinux();
		} else {
			throw new UnsatisfiedLinkError("Unsupported os named " + osName);
		}
	}

	static {
		// Runs when the class loads, before any static method or earlyStartup can use the
		// provider.
		fSerialPortProvider = createSerialPortProvider();
	}

	/**
	 * Returns every connection of the serial connection type as stored, without running migrate on
	 * them.
	 */
	public static IRemoteConnection[] getSerialConnections() {
		IRemoteServicesManager remoteManager = MPUSerialPlugin.getDefault().getService(IRemoteServicesManager.class);
		IRemoteConnectionType serialType = remoteManager
				.getConnectionType("com.st.stm32cube.ide.mpu.remote.serial.connectionType");
		List<IRemoteConnection> serialCon = serialType.getConnections();
		return serialCon.toArray(new IRemoteConnection[serialCon.size()]);
	}

	/**
	 * Looks the connection up by name and migrates it; a missing name yields null, because migrate
	 * passes null through.
	 */
	public static IRemoteConnection getSerialConnectionByName(String name) {
		IRemoteServicesManager remoteManager = MPUSerialPlugin.getDefault().getService(IRemoteServicesManager.class);
		IRemoteConnectionType serialType = remoteManager
				.getConnectionType("com.st.stm32cube.ide.mpu.remote.serial.connectionType");
		return migrate(serialType.getConnection(name));
	}

	/**
	 * Scans the connections of the serial type in order and migrates and returns the first whose
	 * serial.portName equals the given port; null when none matches.
	 */
	public static IRemoteConnection getSerialConnectionByPort(String port) {
		IRemoteServicesManager remoteManager = MPUSerialPlugin.getDefault().getService(IRemoteServicesManager.class);
		IRemoteConnectionType serialType = remoteManager
				.getConnectionType("com.st.stm32cube.ide.mpu.remote.serial.connectionType");
		for (IRemoteConnection connection : serialType.getConnections()) {
			if (connection.getAttribute("serial.portName").equals(port)) {
				return migrate(connection);
			}
		}
		return null;
	}

	/**
	 * Returns null for null; otherwise the saved connection when attributes were moved, or the
	 * same connection when nothing changed or saving failed.
	 */
	private static IRemoteConnection migrate(IRemoteConnection connection) {
		if (connection == null) {
			return null;
		}

		IRemoteConnectionWorkingCopy wc = connection.getWorkingCopy();

		/*
		 * Move attributes stored under the oss-prefixed ids, like
		 * com.st.stm32cube.ide.mpu.remote.serial.oss.serial.baudRate, to the plain
		 * ids like serial.baudRate
		 */

		if (!connection.getAttribute("com.st.stm32cube.ide.mpu.remote.serial.oss.serial.baudRate").isEmpty()) {
			// For example, a value "5" under the prefixed baudRate id becomes serial.baudRate "5"
			// and the prefixed id is set to "", so the next call finds nothing to move.
			wc.setAttribute("serial.baudRate",
					connection.getAttribute("com.st.stm32cube.ide.mpu.remote.serial.oss.serial.baudRate"));
			wc.setAttribute("com.st.stm32cube.ide.mpu.remote.serial.oss.serial.baudRate", "");
		}

		if (!connection.getAttribute("com.st.stm32cube.ide.mpu.remote.serial.oss.serial.byteSize").isEmpty()) {
			wc.setAttribute("serial.byteSize",
					connection.getAttribute("com.st.stm32cube.ide.mpu.remote.serial.oss.serial.byteSize"));
			wc.setAttribute("com.st.stm32cube.ide.mpu.remote.serial.oss.serial.byteSize", "");
		}

		if (!connection.getAttribute("com.st.stm32cube.ide.mpu.remote.serial.oss.serial.parity").isEmpty()) {
			wc.setAttribute("serial.parity",
					connection.getAttribute("com.st.stm32cube.ide.mpu.remote.serial.oss.serial.parity"));
			wc.setAttribute("com.st.stm32cube.ide.mpu.remote.serial.oss.serial.parity", "");
		}

		if (!connection.getAttribute("com.st.stm32cube.ide.mpu.remote.serial.oss.serial.portName").isEmpty()) {
			wc.setAttribute("serial.portName",
					connection.getAttribute("com.st.stm32cube.ide.mpu.remote.serial.oss.serial.portName"));
			wc.setAttribute("com.st.stm32cube.ide.mpu.remote.serial.oss.serial.portName", "");
		}

		if (!connection.getAttribute("com.st.stm32cube.ide.mpu.remote.serial.oss.serial.stopBits").isEmpty()) {
			wc.setAttribute("serial.stopBits",
					connection.getAttribute("com.st.stm32cube.ide.mpu.remote.serial.oss.serial.stopBits"));
			wc.setAttribute("com.st.stm32cube.ide.mpu.remote.serial.oss.serial.stopBits", "");
		}

		// The working copy is dirty only if at least one prefixed attribute was moved, so
		// unchanged connections are never saved.
		if (wc.isDirty()) {
			try {
				return wc.save();
			} catch (RemoteConnectionException e) {
				// On a save failure the error is only logged and the unmigrated connection is
				// returned below.
				MCULoggerPlugin.logException(MPUSerialPlugin.PLUGIN_ID, e);
			}
		}

		return connection;
	}

	/**
	 * Check that the port of the connection is one of the currently available
	 * serial ports
	 * 
	 * @throws IOException
	 */
	public static boolean isValidConnection(IRemoteConnection conn) throws IOException {
		// Exact string match against the provider's current port list, so a port that was
		// unplugged since the last lookup makes the connection invalid.
		return Arrays.asList(getSerialPorts()).contains(conn.getAttribute("serial.portName"));
	}

	/**
	 * Check if the given connection was created from MPU tooling or created from RSE
	 * tools
	 */
	public static boolean isInternalConnection(IRemoteConnection conn) {
		// True only when the marker attribute's value equals its own key, which
		// createRemoteConnection sets on the connections it builds.
		return conn.getAttribute(MPU_CONNECTION_PRIVATE_KEY).equals(MPU_CONNECTION_PRIVATE_KEY);
	}

	public static String[] getSerialPorts() {
		return fSerialPortProvider.getSerialPorts();
	}

	/**
	 * Collects terminal consoles whose connection port equals the given name, or whose connection
	 * is of the serial type with an empty port; with a null name every terminal console is
	 * returned.
	 */
	public static List<IConsole> getConnectedSerialConsoles(String serialPortname) {
		ConsolePlugin plugin = ConsolePlugin.getDefault();
		IConsoleManager conMan = plugin.getConsoleManager();

		List<IConsole> serialConsoles = new ArrayList<>();

		for (IConsole c : conMan.getConsoles()) {
			if (c instanceof ITerminalConsole) {
				IRemoteConnection connection = ((ITerminalConsole) c).getConnection();
				String port = connection.getAttribute("serial.portName");
				String typeId = connection.getConnectionType().getId();
				if ((port.isEmpty() && typeId.equals("com.st.stm32cube.ide.mpu.remote.serial.connectionType"))
						|| port.equals(serialPortname) || serialPortname == null) {
					serialConsoles.add(c);
				}
			}
		}
		return serialConsoles;
	}

	/**
	 * This method open an new remote serial console, if the device exists try to get
	 * existing profile of connection
	 * 
	 * @param obj
	 *            : could be null, used to open MessageDialog when device is not
	 *            ready !
	 * @param dedicatedView
	 *            : whether to open the MPU Console in a separate view
	 */
	public static void openDefaultSerialConsole(Object obj, boolean dedicatedView) {
		// Chooses a connection, then either re-shows a console already open on its port or opens a
		// new one; connection and IO errors are reported rather than thrown.
		IRemoteServicesManager remoteManager = MPUSerialPlugin.getDefault().getService(IRemoteServicesManager.class);
		IRemoteConnectionType connectionType = remoteManager
				.getConnectionType("com.st.stm32cube.ide.mpu.remote.serial.connectionType");
		// Set only when a connection is created here; it decides below whether an existing console
		// on the port is dropped or shown.
		boolean newConnection = false;
		try {

			String[] portNames = getSerialPorts();
			IRemoteConnection remoteConn = connectionType.getConnection(CONNECTION_NAME);
			/* Remove connection if it was not created from MPU tooling or its port is gone */
			if (remoteConn != null && ((!isInternalConnection(remoteConn)) || (!isValidConnection(remoteConn)))) {
				connectionType.removeConnection(remoteConn);
				remoteConn = null;
			}
			// Without a usable named connection, the first listed port is used instead.
			if (remoteConn == null || !isValidConnection(remoteConn)) {
				// Get the 1st connection
				if (portNames.length <= 0) {
					MCULoggerPlugin.logErrorMessage(MPUSerialPlugin.PLUGIN_ID,
							"No valid tty devices detected...");
					if (obj != null) {
						Shell shell = null;
						if (obj instanceof ExecutionEvent) {
							shell = HandlerUtil.getActiveShell((ExecutionEvent) obj);
						} else if (obj instanceof Shell) {
							shell = (Shell) obj;
						}
						Shell fShell = shell;
						if (fShell != null) {
							fShell.getDisplay().asyncExec(new Runnable() {
								public void run() {
									MessageDialog.openError(fShell, "TTY device not detected...",
											"No valid TTY device detected, please plug a target and retry.");
								}
							});
						}
					}
					return;
				}
				// Several ports: the first one is taken and the full list is printed to standard
				// output.
				if (portNames.length > 1) {
					System.out.println("Caution, many tty device detected, choosing the 1st...");
					System.out.println(Arrays.toString(portNames));
				}
				// An existing connection on that port is reused before a new named one is created.
				remoteConn = getSerialConnectionByPort(portNames[0]);
				if (remoteConn == null) {
					remoteConn = createRemoteConnection(connectionType, portNames[0]);
					newConnection = true;
				}
			}
			// Consoles already open on the chosen port decide whether a new console is needed.
			List<IConsole> consoles = getConnectedSerialConsoles(remoteConn.getAttribute("serial.portName"));
			if (consoles.size() > 0) {
				/* Existing one: select and bring-to-top already connected console for the port */
				if (newConnection) {
					// Drop the console of the replaced connection
					ConsolePlugin.getDefault().getConsoleManager().removeConsoles(new IConsole[] { consoles.get(0) });
					// After the old console is removed, the thread pauses 200 ms before a new
					// console is opened below; an interrupt during the pause is only logged.
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						MCULoggerPlugin.logException(MPUSerialPlugin.PLUGIN_ID, e);
					}
				} else {
					/**
					 * Show the MPU console view again when it is already open
					 * 
					 */
					IViewReference ref = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
							.findViewReference(IConsoleConstants.ID_CONSOLE_VIEW, MPU_CONSOLE_VIEW_SECID);
					// The dedicated view is shown and activated only if it already exists; the
					// console is then brought to the front and nothing new is opened.
					if (ref != null) {
						try {
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(
									IConsoleConstants.ID_CONSOLE_VIEW, MPU_CONSOLE_VIEW_SECID,
									IWorkbenchPage.VIEW_ACTIVATE);
						} catch (PartInitException e) {
							MCULoggerPlugin.logException(MPUSerialPlugin.PLUGIN_ID, e);
						}
					}
					ConsolePlugin.getDefault().getConsoleManager().showConsoleView(consoles.get(0));
					return;
				}
			}

			/* Open a serial console for this connection */
			openSerialConsole(remoteConn, dedicatedView);

		} catch (RemoteConnectionException | IOException e) {
			// A busy-device IOException gets a "not ready" dialog when a shell is known; every
			// other error is only logged.
			if (e instanceof IOException && e.getMessage().contains("Device or resource busy")) {
				Shell shell = null;
				if (obj instanceof ExecutionEvent) {
					shell = HandlerUtil.getActiveShell((ExecutionEvent) obj);
				} else if (obj instanceof Shell) {
					shell = (Shell) obj;
				}
				Shell fShell = shell;
				if (fShell != null) {
					fShell.getDisplay().asyncExec(new Runnable() {
						public void run() {
							MessageDialog.openError(fShell, "TTY device not ready...",
									"The TTY device is not ready, please try again in a few seconds.");
						}
					});
				}
			} else {
				MCULoggerPlugin.logException(MPUSerialPlugin.PLUGIN_ID, e);
			}
		}

	}

	/**
	 * Uses the same connection choice as openDefaultSerialConsole but shows no dialog: with no
	 * port it throws SerialConsoleDeviceNotFoundException, and with unlessConsoleConnected set and
	 * a console open on the port it throws instead of sending.
	 */
	public static SerialCommandResult sendDefaultCommand(String command, boolean unlessConsoleConnected, boolean sync)
			throws SerialConsoleException {
		IRemoteServicesManager remoteManager = MPUSerialPlugin.getDefault().getService(IRemoteServicesManager.class);
		IRemoteConnectionType connectionType = remoteManager
				.getConnectionType("com.st.stm32cube.ide.mpu.remote.serial.connectionType");
		try {
			String[] portNames = getSerialPorts();
			IRemoteConnection remoteConn = connectionType.getConnection(CONNECTION_NAME);
			/* Remove connection if it was not created from MPU tooling or its port is gone */
			if (remoteConn != null && ((!isInternalConnection(remoteConn)) || (!isValidConnection(remoteConn)))) {
				connectionType.removeConnection(remoteConn);
				remoteConn = null;
			}
			if (remoteConn == null || !isValidConnection(remoteConn)) {
				if (portNames.length > 0) {// Get the 1st connection
					if (portNames.length > 1) {
						System.out.println("Caution, many tty device detected, choosing the 1st...");
						System.out.println(Arrays.toString(portNames));
					}
					remoteConn = getSerialConnectionByPort(portNames[0]);
					if (remoteConn == null) {
						remoteConn = createRemoteConnection(connectionType, portNames[0]);
					}
				}
			}
			if (remoteConn == null) {
				throw new SerialConsoleDeviceNotFoundException(remoteConn);
			}
			if (unlessConsoleConnected
					&& !getConnectedSerialConsoles(remoteConn.getAttribute("serial.portName")).isEmpty()) {
				throw new SerialConsoleException(remoteConn, "A console is already opened on such device");
			}

			return sendCommand(remoteConn, command, sync);

		} catch (RemoteConnectionException | IOException e) {
			// Connection and IO failures are wrapped without a connection, since none may have
			// been chosen yet.
			throw new SerialConsoleException(e);
		}
	}

	/**
	 * Runs one command session: flush, find the prompt, send, then collect output until the end
	 * marker. STOP is static, so abort() affects whichever reader is running, and each new reader
	 * clears it.
	 */
	private static class SerialReader implements Runnable {
		private static volatile boolean STOP = false;
		private static final int MAX_RETRY = 10;
		/**
		 * Pause after each read in flushOutput and the base pause in computePrompt.
		 */
		private static final int WAIT_FOR_OUTPUT = 80;// 80ms
		/**
		 * Consecutive empty reads tolerated before flushOutput stops, and the number of prompt
		 * retries after an abort.
		 */
		private static final int WAIT_FOR_OUTPUT_MAX_RETRIES = 3;
		private InputStream in;
		private String command;
		private String output = "";
		private Integer exitCode = null;
		private SerialWriter writer;
		private String prompt;
		/**
		 * Starts at 3 and is raised to 50 once boot or login text is seen during a flush, staying
		 * raised for this reader; 50 retries at 80 ms allow about 4 s of silence.
		 */
		private int maxRetries = WAIT_FOR_OUTPUT_MAX_RETRIES;
		private static final String AUTOBOOT = "autoboot";
		private static final String STARTING_KERNEL = "Starting kernel";
		private static final String AUTO_LOGIN = "automatic login";
		private String errorMessage;

		public SerialReader(InputStream in, String command, SerialWriter writer) {
			this.in = in;
			this.command = command;
			this.writer = writer;
			// Resetting the shared flag here means a pending abort does not cancel the next
			// session.
			SerialReader.STOP = false;
		}

		@Override
		public void run() {
			debug("SerialReader: NEW SESSION for " + command);
			// One 2048-byte buffer is reused by every read in the session.
			byte[] buffer = new byte[2048];
			int len = -1;
			boolean cmdReceived = false;
			try {
				// Flush and wait for no more output, max 2 seconds !
				flushOutput(buffer);
				// Compute shell prompt
				prompt = computePrompt(buffer, false);
				// Without a confirmed prompt the command is never sent; exitCode stays null, so
				// sendCommand reports a failed command.
				if (prompt == null || prompt.isEmpty()) {
					return;
				}

				// Discards anything gathered earlier so only text read after the command is sent
				// is parsed.
				output = "";
				/* Send the command */
				writer.sendCommand();

				/*
				 * Wait for completion and collect output
				 */
				while ((len = in.read(buffer)) >= 0) {
					if (SerialReader.STOP) {
						break;
					}

					output += new String(buffer, 0, len);
					debug("output (1):" + escapeCRandLF(output));

					int index;
					// The terminal echoes the typed line, so the sent text plus CRLF marks where
					// the command's output begins; until it appears cmdReceived stays false and no
					// end marker is searched.
					if ((index = output.indexOf(command + ECHO_END_MARKER + CRLF)) >= 0) {
						// Strip the echoed command but keep its CRLF, so that output always starts a
						// line, even when the command prints nothing and "__END__" comes next
						output = output.substring(index + (command + ECHO_END_MARKER).length());
						cmdReceived = true;
						debug("output (2):" + escapeCRandLF(output));
					}

					// The marker is searched with a leading CRLF so the "__END__" inside the
					// echoed command line ("...; echo __END__:$?") never matches. Only a marker at
					// the start of a line ends the command, the first line included.
					if (cmdReceived && (index = output.indexOf(CRLF + END_MARKER)) >= 0) {
						// Searching from index + 1 skips the CRLF in front of the marker and finds
						// the one that ends the marker line.
						int index2 = output.indexOf(CRLF, index + 1);
						if (index2 >= 0) {
							try {
								// The exit status sits between "\r\n__END__:" (10 chars) and the
								// next CRLF. For "\r\nhello\r\n__END__:2\r\n", index is 7, the number
								// starts at 17 and index2 is 18, giving 2. If that CRLF has not
								// arrived yet, the loop reads on.
								exitCode = Integer
										.parseInt(output.substring(index + (CRLF + END_MARKER + ":").length(), index2));
							} catch (NumberFormatException e) {
								// An unparsable status is logged and exitCode stays null, yet the
								// loop still ends below, so the command counts as failed.
								MCULoggerPlugin.logException(MPUSerialPlugin.PLUGIN_ID, e);
							}
							// Remove the leading CRLF and the end marker now
							output = output.substring(CRLF.length(), index + CRLF.length());
							debug("output (3):" + escapeCRandLF(output));
							break;
						}
					}

					// A false result means a long silence or an abort; the loop ends without an
					// exit status.
					if (!waitForOutput(cmdReceived)) {
						break;
					}

				}

				// After an abort, Ctrl+C interrupts the remote command, then up to three prompt
				// checks (ignoring STOP) run with a flush between them to bring the shell back to
				// a prompt.
				if (SerialReader.STOP) {
					writer.sendCtrlC();
					debug("stop (1): sent Ctrl+C");

					// Flush and check that session is OK
					int retries = 0;
					while (computePrompt(buffer, true) == null && retries < WAIT_FOR_OUTPUT_MAX_RETRIES) {
						debug("stop (2): retreive valid prompt n" + retries);
						flushOutput(buffer);
						retries++;
					}

				}

			} catch (IOException | InterruptedException e) {
				// The message is kept so sendCommand can report it in its failure exception.
				MCULoggerPlugin.logException(MPUSerialPlugin.PLUGIN_ID, e);
				errorMessage = e.getMessage();
			}
		}

		/**
		 * Reads and discards input until maxRetries + 1 empty reads occur in a row; with the
		 * default 3 that is four empty reads and 240 ms of pauses. Any non-empty read more than 2
		 * s after the start throws, since the port then keeps producing output.
		 */
		private void flushOutput(byte[] buffer) throws IOException, InterruptedException {
			// Flush and check that session is OK
			String output = "";
			int len;
			int retries = 0;
			long clockedAt = System.currentTimeMillis();
			while ((len = in.read(buffer)) >= 0) {
				if (SerialReader.STOP)
					break;
				output += new String(buffer, 0, len);
				// Boot and login text is checked only while the limit is at its default, so it is
				// raised once.
				if (maxRetries == WAIT_FOR_OUTPUT_MAX_RETRIES && (output.contains(AUTOBOOT) || output.contains(STARTING_KERNEL) || output.contains(AUTO_LOGIN))) {
					maxRetries = 50;
				}
				if (len == 0) {
					if (retries >= maxRetries) {
						break;
					}
					retries++;
					debug("wait for output : no more ouput, retry n" + retries);
				} else if (System.currentTimeMillis() - clockedAt > 2000) {// max 2sec
					throw new IOException("Failed to flush serial output; seems UART is in use by another application...");
				} else {
					retries = 0;// reset
					debug("wait for output : flushing output, received=" + len);
					// Shows only the text after the last CRLF, the partial line being received.
					debug(output.substring(output.lastIndexOf(CRLF) + CRLF.length(), output.length()));
				}
				Thread.sleep(WAIT_FOR_OUTPUT);
			}
		}

		/**
		 * Sends Enter and waits for an empty read; the text so far, without CRLF and "^C", becomes
		 * the candidate prompt, and a second Enter must echo exactly it. On a mismatch Ctrl+C is
		 * sent once and the search restarts; a second mismatch or any "autoboot" text returns
		 * null.
		 */
		private String computePrompt(byte[] buffer, boolean ignoreStop) throws IOException, InterruptedException {
			// Compute shell prompt
			int len;
			String prompt = null;
			String output = "";
			boolean ctrlcSent = false;
			writer.sendEnter();
			while ((len = in.read(buffer)) >= 0) {
				if (SerialReader.STOP && !ignoreStop)
					break;
				output += new String(buffer, 0, len);
				
				/*
				 * Bailout if spurious autoboot message is detected... Means invalid prompt
				 */
				if (output.contains(AUTOBOOT)) {
					prompt = null;
					break;
				}

				if (len > 0) {
					debug("prompt (1): " + escapeCRandLF(output));
				} else if (prompt == null) {
					// For example "\r\nroot@host:~# " becomes "root@host:~# "; removing "^C" keeps
					// the echo of an earlier Ctrl+C out of the prompt.
					prompt = output.replaceAll(CRLF, "").replaceAll("\\^C", "");
					debug("prompt (2): " + escapeCRandLF(prompt));
					output = "";
					writer.sendEnter();
				} else if (output.replaceAll(CRLF, "").equals(prompt) && !prompt.isEmpty()) {
					debug("prompt (3): prompt is " + prompt + "");
					break;
				} else {
					prompt = null;
					output = "";
					if (ctrlcSent) {
						break;
					}
					debug("prompt (4): new run with ctrl+c");
					writer.sendCtrlC();
					ctrlcSent = true;
				}
				// Wait more time depending on read len...
				Thread.sleep(WAIT_FOR_OUTPUT + len);
			}
			return prompt;
		}

		/**
		 * Returns true as soon as bytes are available and false on abort. Polling is every 50 ms;
		 * after the first 1000 ms each poll also counts a retry and waits another 50 ms, so
		 * silence ends the wait after about 2150 ms.
		 */
		private boolean waitForOutput(boolean cmdReceived) throws InterruptedException, IOException {
			// Wait until output is available, give up after too many slow rounds
			int retryCount = 0;
			int waitedTime = 0;
			while (in.available() <= 0) {
				if (SerialReader.STOP)
					return false;
				Thread.sleep(50);
				if ((waitedTime += 50) > 1000) {
					if (retryCount > MAX_RETRY) {
						debug("ABORT");
						return false;
					}
					retryCount++;
					Thread.sleep(50);
				}

			}
			return true;
		}

		/**
		 * Sets the class-wide flag that every loop in the running reader checks.
		 */
		public static void abort() {
			STOP = true;
		}

		public String getOutput() {
			return output;
		}

		/**
		 * An exit code exists only after the end marker line was fully received and parsed.
		 */
		public boolean hasCommandExited() {
			if (exitCode != null) {
				return true;
			}
			return false;
		}

		public int getExitCode() {
			if (hasCommandExited()) {
				return exitCode;
			}
			// Integer.MIN_VALUE marks "no exit code". sendCommand throws before building a result
			// in that case, unless the command was sent without waiting (sync = false).
			return Integer.MIN_VALUE;
		}

		public String getErrorMessage() {
			return errorMessage;
		}
	}

	/**
	 * Immutable outcome of one sendCommand call; the exit code is Integer.MIN_VALUE when no status
	 * was read.
	 */
	public static class SerialCommandResult {
		public final String output;
		public final int exitCode;
		public final String command;
		public final IRemoteConnection connection;

		public SerialCommandResult(IRemoteConnection connection, String command, String output, int exitCode) {
			this.command = command;
			this.output = output;
			this.exitCode = exitCode;
			this.connection = connection;
		}

		@Override
		public String toString() {
			// CR and LF in the output are shown as escapes so the result prints on one line.
			return String.format("command=%s ouput=%s exitCode=%d", command, escapeCRandLF(output), exitCode);
		}
	}

	/**
	 * Writes to the port; each sequence holds the stream's lock and flushes before and after, and
	 * write errors are logged rather than thrown, so a failed send shows up as a missing prompt or
	 * marker.
	 */
	private static class SerialWriter {

		private OutputStream out;
		private String command;

		public SerialWriter(OutputStream out, String command) {
			this.out = out;
			this.command = command;
		}

		public void sendEnter() {
			synchronized (out) {
				try {
					out.flush();
					out.write(LF);
					out.flush();
					debug("writer: sent Enter");
				} catch (IOException e) {
					MCULoggerPlugin.logException(MPUSerialPlugin.PLUGIN_ID, e);
				}
			}
		}

		public void sendCtrlC() {
			synchronized (out) {
				try {
					out.flush();
					out.write(ETX);
					out.flush();
					debug("writer: sent Ctrl+C");
				} catch (IOException e) {
					MCULoggerPlugin.logException(MPUSerialPlugin.PLUGIN_ID, e);
				}
			}
		}

		/**
		 * Sends the command, then the echo suffix, then LF, so the shell runs both and prints the
		 * marker line.
		 */
		public void sendCommand() {
			synchronized (out) {
				try {
					out.flush();
					// Encoded with the platform default charset, as are the strings built from the
					// bytes read back.
					out.write(command.getBytes());
					out.write(ECHO_END_MARKER.getBytes());
					out.write(LF);
					out.flush();
					debug("writer: sent command");
				} catch (IOException e) {
					MCULoggerPlugin.logException(MPUSerialPlugin.PLUGIN_ID, e);
				}
			}
		}
	}

	/**
	 * A leading '#' would turn the whole line, echo suffix included, into a shell comment, so no
	 * end marker would ever arrive.
	 */
	public static SerialCommandResult sendCommand(IRemoteConnection connection, String command, boolean sync)
			throws SerialConsoleException {

		if (command.trim().startsWith("#")) {
			throw new IllegalArgumentException("Command must not to start with a comment char '#'");
		}

		// Locking the connection serializes commands on it; openSerialConsole takes the same lock
		// around opening its console.
		synchronized (connection) {
			IMPUSerialPortService serialPortService = connection.getService(IMPUSerialPortService.class);
			if (serialPortService == null) {
				throw new SerialConsoleException(connection, "Unable to find serial port service");
			}

			try {
				SerialPort serialPort = serialPortService.getSerialPort();
				try {
					// The port is opened for this call only and closed in the finally block
					// whatever happens.
					serialPort.open();
					OutputStream out = serialPort.getOutputStream();
					InputStream in = serialPort.getInputStream();
					SerialWriter writer = new SerialWriter(out, command);
					SerialReader read = new SerialReader(in, command, writer);

					Thread readerThread = null;

					// In sync mode the reader thread does the whole session, including sending,
					// while the caller waits in join.
					if (sync) {
						readerThread = new Thread(read, "SerialOutputStreamReader");
						readerThread.start();
					}

					// Without sync the command is written directly and nothing is read, so the
					// result has empty output and exit code Integer.MIN_VALUE.
					if (!sync) {
						writer.sendCommand();
					}

					if (sync) {// wait for end of reader thread (sync = true)
						readerThread.join();
					}
					// A finished reader with no exit code means a timeout, abort, missing prompt
					// or IO error; the error message is null unless an exception was caught.
					if (sync && !read.hasCommandExited()) {
						throw new SerialConsoleCommandFailedException(connection, read.getErrorMessage());
					}
					return new SerialCommandResult(connection, command, read.getOutput(), read.getExitCode());
				} finally {
					serialPort.close();
				}

			} catch (IOException | InterruptedException e) {
				throw new SerialConsoleException(connection, e);
			}
		}
	}

	/**
	 * Order matters: a running command reader is aborted and the monitor stopped before views
	 * change, and the monitor is restarted only after the console is open.
	 */
	public static void openSerialConsole(IRemoteConnection connection, boolean dedicatedView) throws IOException {

		SerialReader.abort();// break all running operation

		stopConsoleMonitorJob();

		IViewPart mainConsole = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.findView(IConsoleConstants.ID_CONSOLE_VIEW);

		// Without a dedicated view, or when no Console view is open yet, the main Console view is
		// shown.
		if (mainConsole == null || !dedicatedView) {
			try {
				mainConsole = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
						.showView(IConsoleConstants.ID_CONSOLE_VIEW);
			} catch (PartInitException e) {
				MCULoggerPlugin.logException(MPUSerialPlugin.PLUGIN_ID, e);
			}
		}

		boolean shouldUnpin = false;
		// In dedicated mode the main view is pinned so it keeps its current console while the new
		// one opens; shouldUnpin records that the pin was set here.
		if (dedicatedView && !((IConsoleView) mainConsole).isPinned()) {
			((IConsoleView) mainConsole).setPinned(true);
			shouldUnpin = true;
		}
		/*
		 * With a dedicated view, open a separate Console view with the MPU
		 * secondary id.
		 */

		IViewPart mpuConsole = null;
		if (dedicatedView) {
			try {
				/**
				 * Workbench listener which is in charge to close explicitly serial console when
				 * the console view is disposed and closed by user
				 */
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().addPartListener(partListener);
				// The dedicated view is a second Console view told apart by the MPU secondary id.
				mpuConsole = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(
						IConsoleConstants.ID_CONSOLE_VIEW, MPU_CONSOLE_VIEW_SECID, IWorkbenchPage.VIEW_ACTIVATE);
			} catch (PartInitException e) {
				MCULoggerPlugin.logException(MPUSerialPlugin.PLUGIN_ID, e);
			}
		}

		synchronized (connection) {
			// Held under the connection lock, the same lock sendCommand uses.
			TerminalConsoleUtility.openConsole(connection, Charset.defaultCharset().name());
		}

		// Send a delayed carriage return to the serial port
		if (Platform.getOS().contains("linux")) {
			Job j = new Job("Delayed Carriage Return for Serial Console") {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					// The port name is passed as a positional argument, not spliced into the script
					String[] cmd = { "/bin/sh", "-c", "printf '\\r' > \"$1\"", "sh",
							connection.getAttribute("serial.portName") };
					try {
						Process p = Runtime.getRuntime().exec(cmd);
						p.waitFor(5, TimeUnit.SECONDS);
					} catch (InterruptedException | IOException e) {
						MCULoggerPlugin.logException(MPUSerialPlugin.PLUGIN_ID, e);
						return Status.CANCEL_STATUS;
					}
					return Status.OK_STATUS;
				}
			};
			// Delay for 500ms
			j.setSystem(true);
			j.schedule(500);
		}

		/* Restore the pin states of the console views */
		Timer t = new Timer();
		// Final copies let the timer task read these values.
		final boolean fShouldUnpin = shouldUnpin;
		final IViewPart fMpuConsole = mpuConsole;
		final IViewPart fMainConsole = mainConsole;
		// After 1500 ms, on the timer's thread, the main view is unpinned if it was pinned above
		// and the dedicated view is pinned; cancelling the timer afterwards ends its thread.
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				if (fShouldUnpin && fMainConsole != null) {
					((IConsoleView) fMainConsole).setPinned(false);
				}
				if (fMpuConsole != null) {
					((IConsoleView) fMpuConsole).setPinned(true);
				}
				t.cancel();

			}
		}, 1500);// run after 1.5sec
		
		/**
		 * Start monitor job. Won't start if already running. To shutdown  {@link #stopConsoleMonitorJob()}
		 */
		startConsoleMonitorJob();
	}

	private static void startConsoleMonitorJob() {
		// Only one monitor job exists. It is rescheduled only when idle, because a running pass
		// reschedules itself every 700 ms while the display lives and the job is not cancelled.
		if (consoleMonitorJob != null) {
			if (consoleMonitorJob.getState() == Job.NONE) {
				consoleMonitorJob.schedule(MONITOR_DELAY);
			}
			return;
		}
		// Each pass removes consoles whose port is no longer listed, hides the dedicated view once
		// no terminal consoles remain, and reschedules itself; when the display is gone it returns
		// without rescheduling, which ends the cycle.
		consoleMonitorJob = new Job("Serial Console Monitor") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				Display display = PlatformUI.getWorkbench().getDisplay();
				if (display != null && !display.isDisposed()) {
					List<String> availablePorts = Arrays.asList(SerialConsoleManager.getSerialPorts());
					for (IConsole c : SerialConsoleManager.getConnectedSerialConsoles(null)) {
						// The cast holds because getConnectedSerialConsoles returns only terminal
						// consoles.
						String portName = ((ITerminalConsole) c).getConnection().getAttribute("serial.portName");
						// Consoles with a null or empty port name are never removed here.
						if (portName != null && !portName.isEmpty() && !availablePorts.contains(portName)) {
							ConsolePlugin.getDefault().getConsoleManager().removeConsoles(new IConsole[] { c });
						}
					}
					if (SerialConsoleManager.getConnectedSerialConsoles(null).isEmpty()
							&& !display.isDisposed()) {
						// View changes run on the UI thread through syncExec, so the pass waits
						// until the hide has happened.
						display.syncExec(new Runnable() {
							public void run() {
								IWorkbenchWindow activeWW = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
								if (activeWW != null) {
									IWorkbenchPage p = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
											.getActivePage();
									IViewReference mpuConsole = p.findViewReference(IConsoleConstants.ID_CONSOLE_VIEW,
											MPU_CONSOLE_VIEW_SECID);
									if (mpuConsole != null) {
										p.hideView(mpuConsole);// don't close
									}
								}
							}
						});
					}
					// cancel() from stopConsoleMonitorJob makes this check fail, so the loop ends
					// after the current pass.
					if (!display.isDisposed() && !monitor.isCanceled()) {
						schedule(MONITOR_DELAY);
					}
					return Status.OK_STATUS;
				} else {
					return Status.OK_STATUS;
				}

			}
		};
		consoleMonitorJob.setSystem(true);
		consoleMonitorJob.schedule(MONITOR_DELAY);
	}
	
	/**
	 * A job in state NONE is neither running nor scheduled; otherwise it is cancelled and waited
	 * on for up to 3500 ms, and an interrupt is only logged.
	 */
	private static void stopConsoleMonitorJob() {
		if (consoleMonitorJob != null && consoleMonitorJob.getState() != Job.NONE) {
			consoleMonitorJob.cancel();
			try {
				consoleMonitorJob.join(MONITOR_DELAY + 2800, new NullProgressMonitor());
			} catch (InterruptedException e) {
				MCULoggerPlugin.logException(MPUSerialPlugin.PLUGIN_ID, e);
			}
		}
	}

	/**
	 * Deletes any connection already named CONNECTION_NAME, then saves a new one on the given port
	 * with 115200 baud, 8 data bits, no parity and one stop bit, plus the internal marker.
	 */
	public static IRemoteConnection createRemoteConnection(IRemoteConnectionType connectionType, String portName)
			throws RemoteConnectionException {

		/**
		 * 1st check we have no previous connection stored
		 */
		IRemoteConnection intConn = getSerialConnectionByName(CONNECTION_NAME);
		if (intConn != null) {
			connectionType.removeConnection(intConn);
		}
		BaudRate[] rates = BaudRate.values();
		// The baud rate attribute stores the position of B115200 in BaudRate.values(), not the
		// rate itself; -1 is used if it is absent.
		int i115200 = IntStream.range(0, rates.length) //
				.filter(br -> rates[br] == BaudRate.B115200) //
				.findFirst() //
				.orElse(-1);

		/**
		 * 2nd create a brand new one with the 1st port
		 */
		IRemoteConnectionWorkingCopy newRemoteConn = connectionType.newConnection(CONNECTION_NAME);
		newRemoteConn.setAttribute("serial.portName", portName);
		newRemoteConn.setAttribute("serial.baudRate", Integer.toString(i115200));
		// Byte size, parity and stop bits are likewise stored as the library's string indices,
		// converted to text.
		newRemoteConn.setAttribute("serial.byteSize", Integer.toString(ByteSize.getStringIndex(ByteSize.B8)));
		newRemoteConn.setAttribute("serial.parity", Integer.toString(Parity.getStringIndex(Parity.None)));
		newRemoteConn.setAttribute("serial.stopBits", Integer.toString(StopBits.getStringIndex(StopBits.S1)));
		/* Identify as internal serial connection */
		newRemoteConn.setAttribute(MPU_CONNECTION_PRIVATE_KEY, MPU_CONNECTION_PRIVATE_KEY);
		// The saved connection is returned, not the working copy.
		return newRemoteConn.save();
	}

	/**
	 * Opens a console for the port named in a launch configuration, preferring a connection by the
	 * configured name, then one on that port, then a newly created one.
	 */
	public static void openSerialConsole(ILaunchConfiguration config, String serialAttribute,
			String connectionAttribute, boolean dedicatedView) {
		IRemoteServicesManager remoteManager = MPUSerialPlugin.getDefault().getService(IRemoteServicesManager.class);
		IRemoteConnectionType connectionType = remoteManager
				.getConnectionType("com.st.stm32cube.ide.mpu.remote.serial.connectionType");

		IRemoteConnection connection = null;
		try {
			/**
			 * Try to get serial port from config else cancel operation...
			 */
			String serialPort = config.getAttribute(serialAttribute, "");
			String connectionName = config.getAttribute(connectionAttribute, "");
			// The configured port must be in the current port list; otherwise the error is logged
			// and nothing opens.
			if (serialPort == null || serialPort.isEmpty() || !Arrays.asList(getSerialPorts()).contains(serialPort)) {
				logError("The configured serial port '" + serialPort + "' is invalid, cannot opening the console");
				return;
			}

			if (connectionName != null) {
				connection = getSerialConnectionByName(connectionName);
			}

			if (connection == null) {
				connection = getSerialConnectionByPort(serialPort);
			}

			if (connection == null) {
				connection = createRemoteConnection(connectionType, serialPort);
			}

			openSerialConsole(connection, dedicatedView);
		} catch (CoreException | IOException e) {
			// Configuration read errors, connection save errors and IO errors from opening are all
			// logged, not thrown.
			MCULoggerPlugin.logException(MPUSerialPlugin.PLUGIN_ID, e);
		}
	}

	/**
	 * Prefixes the message with the class's simple name, as in "SerialConsoleManager: ...".
	 */
	private static void logError(String message) {
		MCULoggerPlugin.logErrorMessage(MPUSerialPlugin.PLUGIN_ID,
				String.format("%s: %s", SerialConsoleManager.class.getSimpleName(), message));
	}

	/**
	 * Prints to standard output only when DEBUG is true.
	 */
	private static void debug(String string) {
		if (DEBUG) {
			System.out.println(string);
		}
	}

	/**
	 * Start the serial port provider
	 * 
	 * @see org.eclipse.ui.IStartup#earlyStartup()
	 */
	@Override
	public void earlyStartup() {
		// The workbench calls earlyStartup for IStartup implementations; the provider itself
		// already exists from the static initializer.
		fSerialPortProvider.start();
	}

	/**
	 * Only partClosed acts; every other callback is empty.
	 */
	private static IPartListener2 partListener = new IPartListener2() {

		@Override
		public void partActivated(IWorkbenchPartReference partRef) {
		}

		@Override
		public void partBroughtToTop(IWorkbenchPartReference partRef) {
		}

		@Override
		public void partDeactivated(IWorkbenchPartReference partRef) {
		}

		@Override
		public void partOpened(IWorkbenchPartReference partRef) {
		}

		@Override
		public void partHidden(IWorkbenchPartReference partRef) {
		}

		@Override
		public void partVisible(IWorkbenchPartReference partRef) {
		}

		@Override
		public void partInputChanged(IWorkbenchPartReference partRef) {
		}

		@Override
		public void partClosed(IWorkbenchPartReference partRef) {
			if (partRef instanceof IViewReference) {
				/**
				 * Remove the serial consoles when the MPU console view is closed
				 */
				String primId = partRef.getId();
				String secId = ((IViewReference) partRef).getSecondaryId();
				// Both the Console view id and the MPU secondary id must match, so closing the
				// main Console view leaves consoles alone.
				if (primId.equals(IConsoleConstants.ID_CONSOLE_VIEW)) {
					if (secId != null && secId.equals(MPU_CONSOLE_VIEW_SECID)) {
				        ConsolePlugin plugin= ConsolePlugin.getDefault();
				        IConsoleManager conMan= plugin.getConsoleManager();
						// A null port name selects every terminal console, so all of them are
						// removed.
						List<IConsole> list = getConnectedSerialConsoles(null);
						conMan.removeConsoles(list.toArray(new IConsole[list.size()]));
					}
				}
			}
		}
	};

	/**
	 * Replaces CR and LF with visible escapes for debug and toString output; null passes through
	 * unchanged.
	 */
	private static String escapeCRandLF(String str) {
		if (str != null) {
			return str.replace("\r", "\\r").replace("\n", "\\n");
		} else {
			return str;
		}
	}

}
