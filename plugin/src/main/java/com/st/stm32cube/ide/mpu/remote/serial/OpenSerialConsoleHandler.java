/*
 * Command handler whose execute passes the triggering event and false to
 * SerialConsoleManager.openDefaultSerialConsole and reports no result.
 */
package com.st.stm32cube.ide.mpu.remote.serial;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

/**
 * Handler that opens the default serial console.
 */
public class OpenSerialConsoleHandler extends AbstractHandler {

	/**
	 * Command id
	 */
	public static final String COMMAND_ID = "com.st.stm32cube.ide.mpu.remote.serial.connectconsole";

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		SerialConsoleManager.openDefaultSerialConsole(event, false);
		// Returning null is the usual result for a handler with nothing to report.
		return null;
	}
}
