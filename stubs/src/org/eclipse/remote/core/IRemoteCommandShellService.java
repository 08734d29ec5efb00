/*
 * Replacement for Eclipse Remote (org.eclipse.remote.core), which no registry serves.
 */
package org.eclipse.remote.core;

import java.io.IOException;

/**
 * Opens an interactive shell on the remote side of a connection.
 */
public interface IRemoteCommandShellService extends IRemoteConnection.Service {

	IRemoteProcess getCommandShell(int flags) throws IOException;
}
