/*
 * Replacement for Eclipse Remote (org.eclipse.remote.core), which no registry serves.
 */
package org.eclipse.remote.core;

/**
 * A named set of attributes of a connection type, with the services that type declares.
 */
public interface IRemoteConnection {

	/**
	 * A service of a connection, made by the factory its connection type declares for it.
	 */
	interface Service {

		interface Factory {
			<T extends Service> T getService(IRemoteConnection connection, Class<T> service);
		}
	}

	String getName();

	IRemoteConnectionType getConnectionType();

	/**
	 * Returns "" for an attribute that is not set.
	 */
	String getAttribute(String key);

	IRemoteConnectionWorkingCopy getWorkingCopy();

	/**
	 * Returns null when the connection type declares no such service.
	 */
	<T extends Service> T getService(Class<T> service);
}
