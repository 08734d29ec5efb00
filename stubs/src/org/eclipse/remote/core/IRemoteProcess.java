/*
 * Replacement for Eclipse Remote (org.eclipse.remote.core), which no registry serves.
 */
package org.eclipse.remote.core;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A process on the remote side: what it prints, what it reads, and ending it.
 */
public interface IRemoteProcess {

	InputStream getInputStream();

	OutputStream getOutputStream();

	void destroy();
}
