/*
 * Integration tests of SerialConsoleManager.sendDefaultCommand against an attached ST board. They
 * cover the captured output and exit code, a command that prints nothing, a reply split across
 * reads, the refusals, and the mode where the third argument is false and no exit code is waited
 * for. Each test attaches its own board, and cleanUp removes the consoles and detaches every
 * board.
 */
package com.st.stm32cube.ide.mpu.remote.serial;

import static com.st.stm32cube.ide.mpu.remote.serial.Workbench.attach;
import static com.st.stm32cube.ide.mpu.remote.serial.Workbench.ui;
import static com.st.stm32cube.ide.mpu.remote.serial.Workbench.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.st.stm32cube.ide.mpu.remote.serial.SerialConsoleManager.SerialCommandResult;
import com.st.stm32cube.ide.mpu.remote.serial.SerialConsoleManager.SerialConsoleDeviceNotFoundException;
import com.st.stm32cube.ide.mpu.remote.serial.SerialConsoleManager.SerialConsoleException;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SendCommandIT {

	@AfterEach
	void cleanUp() throws Exception {
		Workbench.cleanUp();
	}

	@Test
	void sendDefaultCommandReturnsOutputAndExitCode() throws Throwable {
		attach("ttyACM20", "STMicroelectronics");
		// Output holds only what the command printed, with CRLF line ends, and a subshell's exit
		// status comes back as the exit code. The second command on the same board must not see
		// leftovers of the first.
		SerialCommandResult result = SerialConsoleManager.sendDefaultCommand("echo hello; (exit 3)", false, true);
		assertEquals("hello\r\n", result.output);
		assertEquals(3, result.exitCode);
		result = SerialConsoleManager.sendDefaultCommand("echo again", false, true);
		assertEquals("again\r\n", result.output);
		assertEquals(0, result.exitCode);
	}

	@Test
	void exitCodeWhoseLineBreakComesInTheNextRead() throws Throwable {
		attach("ttyACM24", "STMicroelectronics");
		// 2037 characters, CRLF and "__END__:0" fill the reader's 2048-byte buffer: the line break
		// after the exit code comes in the next read
		SerialCommandResult result = SerialConsoleManager.sendDefaultCommand("sleep 0.5; printf '%2037s\\n' x", false, true);
		// printf pads x to 2037 characters and the board turns the newline into CRLF, so 2037 + 2
		// = 2039 characters of output.
		assertEquals(2039, result.output.length());
		assertEquals(0, result.exitCode);
	}

	@Test
	void commandThatPrintsNothingReturnsItsExitCode() throws Throwable {
		attach("ttyACM21", "STMicroelectronics");
		// false prints nothing, so the output is empty while exit status 1 still comes back.
		SerialCommandResult result = SerialConsoleManager.sendDefaultCommand("false", false, true);
		assertEquals("", result.output);
		assertEquals(1, result.exitCode);
	}

	@Test
	void sendDefaultCommandRefusals() throws Throwable {
		String port = attach("ttyACM22", "STMicroelectronics");
		// A line that is only a comment after leading space counts as no command.
		assertThrows(IllegalArgumentException.class, () -> SerialConsoleManager.sendDefaultCommand(" # comment", false, true));
		ui(() -> {
			SerialConsoleManager.openSerialConsole(SerialConsoleManager.getSerialConnectionByPort(port), false);
			return null;
		});
		SerialConsoleException e = assertThrows(SerialConsoleException.class,
				() -> SerialConsoleManager.sendDefaultCommand("true", true, true));
		assertEquals("A console is already opened on such device", e.getMessage());
		// Detaching every board leaves no device, so the next send fails with
		// SerialConsoleDeviceNotFoundException.
		Workbench.cleanUp();
		assertThrows(SerialConsoleDeviceNotFoundException.class, () -> SerialConsoleManager.sendDefaultCommand("true", false, true));
	}

	@Test
	void asyncCommandRunsWithoutExitCode() throws Throwable {
		File trace = new File("/tmp/mpu-serial-async");
		// Deleting the trace first keeps a file from an earlier run from passing the wait.
		trace.delete();
		attach("ttyACM23", "STMicroelectronics");
		SerialCommandResult result = SerialConsoleManager.sendDefaultCommand("touch " + trace, false, false);
		// Without waiting, no exit code is known and Integer.MIN_VALUE marks that; the file
		// created by touch shows the command still ran.
		assertEquals(Integer.MIN_VALUE, result.exitCode);
		waitFor("command ran", trace::exists);
	}
}
