/*
 * Replacement for Eclipse Remote's terminal console (org.eclipse.remote.console), which no registry serves.
 */
package org.eclipse.remote.console;

import org.eclipse.remote.core.IRemoteConnection;

/**
 * A console of the Console view joined to the command shell of a connection.
 */
public interface ITerminalConsole {

	IRemoteConnection getConnection();
}
