/*
 * Replacement for Eclipse Remote (org.eclipse.remote.core), which no registry serves.
 */
package org.eclipse.remote.core;

import java.util.List;

import org.eclipse.remote.core.exception.RemoteConnectionException;

/**
 * A kind of connection and the connections of that kind, kept in the preferences.
 */
public interface IRemoteConnectionType {

	String getId();

	List<IRemoteConnection> getConnections();

	/**
	 * Returns null when there is no connection of that name.
	 */
	IRemoteConnection getConnection(String name);

	/**
	 * The connection exists once the working copy is saved.
	 */
	IRemoteConnectionWorkingCopy newConnection(String name) throws RemoteConnectionException;

	void removeConnection(IRemoteConnection connection) throws RemoteConnectionException;
}
