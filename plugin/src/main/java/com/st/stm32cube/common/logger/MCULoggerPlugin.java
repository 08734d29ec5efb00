/*
 * Sends plug-in messages and exceptions to the Eclipse platform log as Status entries. Every
 * public method passes through one private log call with a severity: ERROR for exceptions and
 * error messages, INFO for info messages.
 */
package com.st.stm32cube.common.logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Writes the messages of the plug-ins into the Eclipse error log.
 */
public class MCULoggerPlugin {

	public static void logException(String pluginId, Throwable e) {
		// The logged message is the exception's own message, which may be null.
		log(IStatus.ERROR, pluginId, e.getMessage(), e);
	}

	public static void logException(String pluginId, Throwable e, String message) {
		log(IStatus.ERROR, pluginId, message, e);
	}

	public static void logErrorMessage(String pluginId, String message) {
		log(IStatus.ERROR, pluginId, message, null);
	}

	public static void logInfoMessage(String pluginId, String message) {
		log(IStatus.INFO, pluginId, message, null);
	}

	private static void log(int severity, String pluginId, String message, Throwable e) {
		Platform.getLog(MCULoggerPlugin.class).log(new Status(severity, pluginId, message, e));
	}
}
