/*
 * Helpers shared by the integration tests. They run code on the SWT display thread, poll a
 * condition for up to five seconds, and attach and detach boards with the external board command.
 * They also list ports, search the platform error log, and find or close dialogs by title. Two
 * static lists span all tests: LOG gathers every logged status message from class load on, and
 * ATTACHED tracks the boards still attached so cleanUp can detach them.
 */
package com.st.stm32cube.ide.mpu.remote.serial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;

/**
 * Test helpers: UI calls, the stand-in boards of stubs/bin/board, polling, the error log and dialogs.
 */
public class Workbench {

	private static final List<String> LOG = new ArrayList<>();
	private static final List<String> ATTACHED = new ArrayList<>();

	static {
		// The listener runs on whichever thread logs, so every access to LOG, including the one in
		// logged, takes LOG's lock.
		Platform.addLogListener((status, plugin) -> {
			synchronized (LOG) {
				LOG.add(status.getMessage());
			}
		});
	}

	public static <T> T ui(Callable<T> call) {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Throwable> error = new AtomicReference<>();
		// syncExec blocks until the call has run on the display thread. Any Throwable is carried
		// back and rethrown as an AssertionError with it as cause, so a failed assertion inside
		// the call still fails the test.
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
			try {
				result.set(call.call());
			} catch (Throwable t) {
				error.set(t);
			}
		});
		if (error.get() != null) {
			throw new AssertionError("UI call failed", error.get());
		}
		return result.get();
	}

	public static void waitFor(String what, BooleanSupplier condition) {
		// The condition is checked before the deadline, so a condition that already holds returns
		// at once. Otherwise it is rechecked every 50 ms, and the wait fails once more than 5000
		// ms have passed.
		long deadline = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static void board(String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList("board"));
		command.addAll(Arrays.asList(args));
		// Runs the board command found on the PATH with the given arguments and fails unless it
		// exits 0; its output goes to the test's own streams.
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor(), "board " + command);
	}

	/**
	 * Attaches a stand-in board at /dev/NAME and waits for the port provider to list it when
	 * its vendor passes the filter.
	 */
	public static String attach(String name, String vendor) throws Exception {
		board("attach", name, vendor);
		ATTACHED.add(name);
		String port = "/dev/" + name;
		// Only these two vendors pass the port filter, so only they will be listed; for any other
		// vendor attach returns without waiting.
		if (vendor.equals("STMicroelectronics") || vendor.equals("FTDI")) {
			waitFor(port + " listed", () -> ports().contains(port));
		}
		return port;
	}

	public static void detach(String name) throws Exception {
		// lets the console's delayed carriage return write to the board, not to a new file /dev/NAME
		Thread.sleep(600);
		board("detach", name);
		// ATTACHED.remove(String) removes by value, dropping the name rather than an index.
		ATTACHED.remove(name);
		waitFor("/dev/" + name + " unlisted", () -> !ports().contains("/dev/" + name));
	}

	/**
	 * Removes the serial consoles and detaches every board.
	 */
	public static void cleanUp() throws Exception {
		List<IConsole> consoles = SerialConsoleManager.getConnectedSerialConsoles(null);
		ConsolePlugin.getDefault().getConsoleManager().removeConsoles(consoles.toArray(new IConsole[0]));
		// Iterates over a copy because detach removes each name from ATTACHED.
		for (String name : new ArrayList<>(ATTACHED)) {
			detach(name);
		}
	}

	public static List<String> ports() {
		return Arrays.asList(SerialConsoleManager.getSerialPorts());
	}

	public static boolean logged(String message) {
		synchronized (LOG) {
			// Matches substrings, so a message is found even inside a longer logged text.
			return LOG.stream().anyMatch(m -> m.contains(message));
		}
	}

	public static List<Shell> dialogs(String title) {
		// Keeps only visible, undisposed shells whose title equals the given text exactly.
		return ui(() -> Arrays.stream(PlatformUI.getWorkbench().getDisplay().getShells())
				.filter(s -> !s.isDisposed() && s.isVisible() && s.getText().equals(title)).toList());
	}

	/**
	 * Waits for the dialog of that title and closes it.
	 */
	public static void closeDialog(String title) {
		waitFor("dialog " + title, () -> !dialogs(title).isEmpty());
		ui(() -> {
			// Closes every shell with that title, so two open dialogs of the same title both go.
			dialogs(title).forEach(Shell::close);
			return null;
		});
	}
}
