/*
 * Replacement for Eclipse Remote's terminal console (org.eclipse.remote.console), which no registry serves.
 */
package org.eclipse.remote.console;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.remote.core.IRemoteCommandShellService;
import org.eclipse.remote.core.IRemoteConnection;
import org.eclipse.remote.core.IRemoteProcess;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IOConsole;
import org.eclipse.ui.console.IOConsoleOutputStream;

public class TerminalConsoleUtility {

	/**
	 * What the connection's shell prints goes to the console, and what the user types into the
	 * console goes to the shell. Removing the console ends the shell.
	 */
	private static class TerminalConsole extends IOConsole implements ITerminalConsole {

		private final IRemoteConnection connection;
		private final IRemoteProcess shell;

		TerminalConsole(IRemoteConnection connection, String encoding, IRemoteProcess shell) {
			super(connection.getName(), null, null, encoding, true);
			this.connection = connection;
			this.shell = shell;
			IOConsoleOutputStream out = newOutputStream();
			pump(shell.getInputStream(), out, "Terminal Console Output");
			pump(getInputStream(), shell.getOutputStream(), "Terminal Console Input");
		}

		private static void pump(InputStream in, OutputStream out, String name) {
			Thread thread = new Thread(() -> {
				byte[] buffer = new byte[2048];
				try {
					for (int len; (len = in.read(buffer)) >= 0;) {
						out.write(buffer, 0, len);
						out.flush();
					}
				} catch (IOException e) {
					// the shell or the console is gone
				}
			}, name);
			thread.setDaemon(true);
			thread.start();
		}

		@Override
		public IRemoteConnection getConnection() {
			return connection;
		}

		@Override
		protected void dispose() {
			shell.destroy();
			super.dispose();
		}
	}

	/**
	 * Adds a console on the connection's command shell to the Console view.
	 *
	 * @throws IOException
	 *             when the shell cannot be opened
	 */
	public static void openConsole(IRemoteConnection connection, String encoding) throws IOException {
		IRemoteProcess shell = connection.getService(IRemoteCommandShellService.class).getCommandShell(0);
		TerminalConsole console = new TerminalConsole(connection, encoding, shell);
		ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] { console });
		ConsolePlugin.getDefault().getConsoleManager().showConsoleView(console);
	}
}
