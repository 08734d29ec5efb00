/*
 * Integration tests of the serial console. The console is opened in three ways: through the
 * workbench command, through SerialConsoleManager directly, and from a launch configuration. The
 * tests check the refusals when no board or only a busy port is found, and the console's removal
 * when its board goes away or the dedicated console view closes. They also check the one-time move
 * of legacy connection attributes. UI work runs through Workbench.ui and waits through waitFor.
 * Each test ends with Workbench.cleanUp, which removes the serial consoles and detaches the
 * boards, so every test starts with no console.
 */
package com.st.stm32cube.ide.mpu.remote.serial;

import static com.st.stm32cube.ide.mpu.remote.serial.Workbench.attach;
import static com.st.stm32cube.ide.mpu.remote.serial.Workbench.closeDialog;
import static com.st.stm32cube.ide.mpu.remote.serial.Workbench.detach;
import static com.st.stm32cube.ide.mpu.remote.serial.Workbench.logged;
import static com.st.stm32cube.ide.mpu.remote.serial.Workbench.ports;
import static com.st.stm32cube.ide.mpu.remote.serial.Workbench.ui;
import static com.st.stm32cube.ide.mpu.remote.serial.Workbench.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.serial.BaudRate;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.remote.core.IRemoteConnection;
import org.eclipse.remote.core.IRemoteConnectionType;
import org.eclipse.remote.core.IRemoteConnectionWorkingCopy;
import org.eclipse.remote.core.IRemoteServicesManager;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IOConsole;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SerialConsoleIT {

	/**
	 * Secondary id of the dedicated console view; tests look it up under the console view id to
	 * tell whether it is shown.
	 */
	private static final String MPU_VIEW = "MPU_SERIAL_CONSOLE_VIEW";

	@AfterEach
	void cleanUp() throws Exception {
		Workbench.cleanUp();
	}

	/**
	 * Looks up the serial connection type by id through the plug-in's remote services manager, so
	 * tests can create connections of that type themselves.
	 */
	static IRemoteConnectionType connectionType() {
		return MPUSerialPlugin.getDefault().getService(IRemoteServicesManager.class)
				.getConnectionType("com.st.stm32cube.ide.mpu.remote.serial.connectionType");
	}

	/**
	 * Activates the workbench window and drains pending UI events before running the open-console
	 * command, so the handler sees the workbench window as active.
	 */
	private static void runCommand() {
		// without a window manager, the shell of a dialog closed earlier may still count as active
		ui(() -> {
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().forceActive();
			// readAndDispatch returns false once no event is pending, so the empty loop runs until
			// the queue is drained and the activation has taken effect.
			while (PlatformUI.getWorkbench().getDisplay().readAndDispatch()) {
			}
			return null;
		});
		ui(() -> PlatformUI.getWorkbench().getService(IHandlerService.class)
				.executeCommand(OpenSerialConsoleHandler.COMMAND_ID, null));
	}

	private static IWorkbenchPage page() {
		return ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage());
	}

	static void waitForText(IOConsole console, String text) {
		// Each poll reads the console document through ui, so the check runs on the display
		// thread.
		waitFor("console text " + text, () -> ui(() -> console.getDocument().get()).contains(text));
	}

	@Test
	void commandOpensConsoleOnTheBoardOnce() throws Exception {
		String port = attach("ttyACM10", "STMicroelectronics");
		runCommand();
		List<IConsole> consoles = SerialConsoleManager.getConnectedSerialConsoles(port);
		// The command opens exactly one console for the attached ST port.
		assertEquals(1, consoles.size());
		IRemoteConnection connection = SerialConsoleManager.getSerialConnectionByName(SerialConsoleManager.CONNECTION_NAME);
		// The command leaves a connection named CONNECTION_NAME that is marked internal.
		assertTrue(SerialConsoleManager.isInternalConnection(connection));
		// Default settings: the baud rate is stored as the ordinal of B115200 (4 among B9600 to
		// B115200), byte size index 3 is B8, parity index 0 is None, and stop bits index is 0.
		assertEquals(List.of(port, Integer.toString(BaudRate.B115200.ordinal()), "3", "0", "0"),
				List.of("serial.portName", "serial.baudRate", "serial.byteSize", "serial.parity", "serial.stopBits").stream()
						.map(connection::getAttribute).toList());
		IOConsole console = (IOConsole) consoles.get(0);
		// Waiting for the board's shell prompt shows the port is being read.
		waitForText(console, "board$ ");
		// Text appended to the console's input stream goes to the board, and the shell's reply 42
		// must appear in the document.
		console.getInputStream().appendData("echo $((6 * 7))\n");
		waitForText(console, "42");

		// Running the command a second time must keep the same single console rather than open
		// another.
		runCommand();
		assertEquals(consoles, SerialConsoleManager.getConnectedSerialConsoles(port));
	}

	@Test
	void commandWithoutBoardShowsNotDetected() {
		// Waits until no port is listed, so the command finds no board.
		waitFor("no port", () -> ports().isEmpty());
		runCommand();
		// Expects both the error log entry and the dialog; closeDialog waits for the dialog before
		// closing it.
		assertTrue(logged("No valid tty devices detected..."));
		closeDialog("TTY device not detected...");
	}

	@Test
	void commandOnBusyPortShowsNotReady() throws Exception {
		String port = attach("ttyACM11", "STMicroelectronics");
		// A python3 process opens the port, takes an exclusive lockf lock and prints one empty
		// line, then holds the lock until its stdin closes.
		Process holder = new ProcessBuilder("python3", "-c", "import fcntl,os,sys; fd = os.open('" + port
				+ "', os.O_RDWR | os.O_NOCTTY); fcntl.lockf(fd, fcntl.LOCK_EX); print(); sys.stdout.flush(); sys.stdin.read()")
				.start();
		try {
			// Blocks until that line arrives, so the lock is held before the command runs.
			holder.getInputStream().read();
			runCommand();
			// With the port held elsewhere, the command must show the not-ready dialog and open no
			// console.
			closeDialog("TTY device not ready...");
			assertTrue(SerialConsoleManager.getConnectedSerialConsoles(port).isEmpty());
		} finally {
			// Ends the holder process, which releases the lock, even when an assertion fails.
			holder.destroy();
		}
	}

	@Test
	void commandReplacesSameNamedConnectionMadeElsewhere() throws Exception {
		String port = attach("ttyACM12", "STMicroelectronics");
		IRemoteConnectionWorkingCopy copy = connectionType().newConnection(SerialConsoleManager.CONNECTION_NAME);
		copy.setAttribute("serial.portName", port);
		// A connection saved directly through the connection type under the shared name is not
		// internal.
		assertTrue(!SerialConsoleManager.isInternalConnection(copy.save()));
		runCommand();
		// The command must replace it with an internal connection of that name and open one
		// console on it.
		assertTrue(SerialConsoleManager.isInternalConnection(
				SerialConsoleManager.getSerialConnectionByName(SerialConsoleManager.CONNECTION_NAME)));
		assertEquals(1, SerialConsoleManager.getConnectedSerialConsoles(port).size());
	}

	@Test
	void monitorRemovesConsoleOfDetachedBoardAndHidesMpuView() throws Exception {
		String port = attach("ttyACM13", "STMicroelectronics");
		IRemoteConnection connection = SerialConsoleManager.createRemoteConnection(connectionType(), port);
		ui(() -> {
			// Passing true here shows the dedicated MPU view, which is then found by its secondary
			// id.
			SerialConsoleManager.openSerialConsole(connection, true);
			return null;
		});
		assertNotNull(page().findViewReference(IConsoleConstants.ID_CONSOLE_VIEW, MPU_VIEW));
		detach("ttyACM13");
		// getConnectedSerialConsoles(null) lists the consoles of every port; after the board is
		// detached, that list must empty and then the view must be hidden.
		waitFor("console removed", () -> SerialConsoleManager.getConnectedSerialConsoles(null).isEmpty());
		waitFor("MPU view hidden", () -> ui(() -> page().findViewReference(IConsoleConstants.ID_CONSOLE_VIEW, MPU_VIEW)) == null);
	}

	@Test
	void closingDedicatedViewRemovesEverySerialConsole() throws Exception {
		String port = attach("ttyACM14", "STMicroelectronics");
		String other = attach("ttyACM15", "STMicroelectronics");
		ui(() -> {
			SerialConsoleManager.openSerialConsole(SerialConsoleManager.createRemoteConnection(connectionType(), other), false);
			// One console opens without the MPU view and one with it; hiding that view must remove
			// both, not only the one shown there.
			SerialConsoleManager.openSerialConsole(SerialConsoleManager.createRemoteConnection(connectionType(), port), true);
			return null;
		});
		assertEquals(2, SerialConsoleManager.getConnectedSerialConsoles(null).size());
		ui(() -> {
			page().hideView(page().findViewReference(IConsoleConstants.ID_CONSOLE_VIEW, MPU_VIEW));
			return null;
		});
		assertTrue(SerialConsoleManager.getConnectedSerialConsoles(null).isEmpty());
	}

	/**
	 * Builds a launch configuration as a proxy whose methods return the map value for their first
	 * argument. getAttribute("port", …) thus gives port and getAttribute("connection", …) gives
	 * connectionName. The console is then opened from it using those two attribute names.
	 */
	private static void openFromLaunch(String port, String connectionName) {
		Map<String, String> attributes = Map.of("port", port, "connection", connectionName);
		ILaunchConfiguration config = (ILaunchConfiguration) Proxy.newProxyInstance(SerialConsoleIT.class.getClassLoader(),
				new Class<?>[] { ILaunchConfiguration.class }, (proxy, method, args) -> attributes.get(args[0]));
		ui(() -> {
			SerialConsoleManager.openSerialConsole(config, "port", "connection", false);
			return null;
		});
	}

	@Test
	void launchConfigurationOpensConnectionByNameBeforePort() throws Exception {
		String named = attach("ttyACM16", "STMicroelectronics");
		String port = attach("ttyACM17", "STMicroelectronics");
		IRemoteConnection connection = SerialConsoleManager.createRemoteConnection(connectionType(), named);
		// The connection name wins over the port: the console opens on the connection for ttyACM16
		// although the configured port is ttyACM17.
		openFromLaunch(port, SerialConsoleManager.CONNECTION_NAME);
		List<IConsole> consoles = SerialConsoleManager.getConnectedSerialConsoles(null);
		assertEquals(1, consoles.size());
		assertSame(connection, ((org.eclipse.remote.console.ITerminalConsole) consoles.get(0)).getConnection());

		Workbench.cleanUp();
		openFromLaunch("", "");
		// An empty port and name are logged as invalid; the log text is matched as written.
		assertTrue(logged("The configured serial port '' is invalid, cannot opening the console"));
		openFromLaunch("/dev/ttyACM99", "");
		assertTrue(logged("The configured serial port '/dev/ttyACM99' is invalid, cannot opening the console"));
		// Neither invalid configuration may leave a console open.
		assertTrue(SerialConsoleManager.getConnectedSerialConsoles(null).isEmpty());
	}

	@Test
	void connectionsMoveLegacyAttributesOnce() throws Exception {
		// Attribute prefix of older connections; each value must end up under the bare serial.*
		// key, and the old port key must read as empty.
		String legacy = "com.st.stm32cube.ide.mpu.remote.serial.oss.serial.";
		IRemoteConnectionWorkingCopy copy = connectionType().newConnection("Legacy");
		copy.setAttribute(legacy + "portName", "/dev/ttyACM18");
		copy.setAttribute(legacy + "baudRate", "4");
		copy.setAttribute(legacy + "byteSize", "3");
		copy.setAttribute(legacy + "parity", "1");
		copy.setAttribute(legacy + "stopBits", "1");
		IRemoteConnection saved = copy.save();
		List<String> stored = new ArrayList<>();
		((IEclipsePreferences) InstanceScope.INSTANCE.getNode("org.eclipse.remote.core")
				.node("connections/" + connectionType().getId() + "/Legacy"))
				.addPreferenceChangeListener(event -> stored.add(event.getKey()));
		IRemoteConnection migrated = SerialConsoleManager.getSerialConnectionByName("Legacy");
		assertEquals(List.of("/dev/ttyACM18", "4", "3", "1", "1", ""),
				List.of("serial.portName", "serial.baudRate", "serial.byteSize", "serial.parity", "serial.stopBits",
						legacy + "portName").stream().map(migrated::getAttribute).toList());
		// The migration must have saved the connection, since a write of serial.portName was
		// recorded.
		assertTrue(stored.contains("serial.portName"), "saved");
		stored.clear();
		// Finding the same connection by its port must not migrate or save it a second time, so no
		// key may be recorded.
		assertSame(migrated, SerialConsoleManager.getSerialConnectionByPort("/dev/ttyACM18"));
		assertEquals(List.of(), stored, "saved once");
		// An unknown name gives null.
		assertNull(SerialConsoleManager.getSerialConnectionByName("Missing"));
		// Removes the saved connection so later tests do not find it by name or port.
		connectionType().removeConnection(saved);
	}
}
