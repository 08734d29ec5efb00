/*
 * Replacement for Eclipse Remote (org.eclipse.remote.core), which no registry serves.
 */
package org.eclipse.remote.core;

/**
 * The connection types declared by the extension point org.eclipse.remote.core.remoteServices,
 * registered as an OSGi service.
 */
public interface IRemoteServicesManager {

	IRemoteConnectionType getConnectionType(String id);
}
