/*
 * Replacement for Eclipse Remote (org.eclipse.remote.core), which no registry serves.
 */
package org.eclipse.remote.core;

import org.eclipse.remote.core.exception.RemoteConnectionException;

/**
 * A copy of a connection whose changes count once saved.
 */
public interface IRemoteConnectionWorkingCopy extends IRemoteConnection {

	/**
	 * Setting "" removes the attribute.
	 */
	void setAttribute(String key, String value);

	boolean isDirty();

	/**
	 * Stores the attributes and returns the saved connection.
	 */
	IRemoteConnection save() throws RemoteConnectionException;
}
