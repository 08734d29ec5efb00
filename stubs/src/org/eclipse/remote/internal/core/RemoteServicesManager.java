/*
 * Replacement for Eclipse Remote (org.eclipse.remote.core), which no registry serves.
 */
package org.eclipse.remote.internal.core;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.remote.core.IRemoteConnectionType;
import org.eclipse.remote.core.IRemoteServicesManager;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The bundle activator: registers the services manager, which holds the connection types of the
 * extension point, as an OSGi service.
 */
public class RemoteServicesManager implements BundleActivator, IRemoteServicesManager {

	static final String EXTENSION_POINT = "org.eclipse.remote.core.remoteServices";
	private final Map<String, RemoteConnectionType> connectionTypes = new HashMap<>();

	@Override
	public void start(BundleContext context) throws Exception {
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
			if (element.getName().equals("connectionType")) {
				String id = element.getAttribute("id");
				connectionTypes.put(id, new RemoteConnectionType(id));
			}
		}
		context.registerService(IRemoteServicesManager.class, this, null);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
	}

	@Override
	public IRemoteConnectionType getConnectionType(String id) {
		return connectionTypes.get(id);
	}
}
