/*
 * Replacement for Eclipse Remote (org.eclipse.remote.core), which no registry serves.
 */
package org.eclipse.remote.internal.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.remote.core.IRemoteConnection;
import org.eclipse.remote.core.IRemoteConnectionType;
import org.eclipse.remote.core.IRemoteConnectionWorkingCopy;
import org.eclipse.remote.core.exception.RemoteConnectionException;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * A connection type whose connections are kept in the instance preferences
 * org.eclipse.remote.core/connections/TYPE/NAME, one key per attribute.
 */
class RemoteConnectionType implements IRemoteConnectionType {

	private final String id;
	private final Preferences node;
	private final Map<String, RemoteConnection> connections = new LinkedHashMap<>();

	RemoteConnectionType(String id) throws BackingStoreException {
		this.id = id;
		node = InstanceScope.INSTANCE.getNode("org.eclipse.remote.core").node("connections").node(id);
		for (String name : node.childrenNames()) {
			Map<String, String> attributes = new HashMap<>();
			Preferences connection = node.node(name);
			for (String key : connection.keys()) {
				attributes.put(key, connection.get(key, ""));
			}
			connections.put(name, new RemoteConnection(this, name, attributes));
		}
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public synchronized List<IRemoteConnection> getConnections() {
		return new ArrayList<>(connections.values());
	}

	@Override
	public synchronized IRemoteConnection getConnection(String name) {
		return connections.get(name);
	}

	@Override
	public IRemoteConnectionWorkingCopy newConnection(String name) {
		return new RemoteConnection(this, name, new HashMap<>());
	}

	@Override
	public synchronized void removeConnection(IRemoteConnection connection) throws RemoteConnectionException {
		connections.remove(connection.getName());
		try {
			node.node(connection.getName()).removeNode();
			node.flush();
		} catch (BackingStoreException e) {
			throw new RemoteConnectionException(e);
		}
	}

	/**
	 * Saving and removing only update the preferences and the connection map; Eclipse Remote also
	 * sends connection change events to registered listeners when a connection is added or
	 * removed, which this stub never does.
	 */
	synchronized RemoteConnection save(RemoteConnection copy) throws RemoteConnectionException {
		try {
			Preferences stored = node.node(copy.getName());
			stored.clear();
			for (Map.Entry<String, String> attribute : copy.attributes.entrySet()) {
				stored.put(attribute.getKey(), attribute.getValue());
			}
			stored.flush();
		} catch (BackingStoreException e) {
			throw new RemoteConnectionException(e);
		}
		RemoteConnection connection = connections.computeIfAbsent(copy.getName(),
				name -> new RemoteConnection(this, name, null));
		connection.attributes = new HashMap<>(copy.attributes);
		return connection;
	}

	/**
	 * Made by the factory that a connectionService element declares for this type and service.
	 */
	<T extends IRemoteConnection.Service> T getService(IRemoteConnection connection, Class<T> service) {
		for (IConfigurationElement element : Platform.getExtensionRegistry()
				.getConfigurationElementsFor(RemoteServicesManager.EXTENSION_POINT)) {
			if (element.getName().equals("connectionService") && id.equals(element.getAttribute("connectionTypeId"))
					&& service.getName().equals(element.getAttribute("service"))) {
				try {
					return ((IRemoteConnection.Service.Factory) element.createExecutableExtension("factory"))
							.getService(connection, service);
				} catch (CoreException e) {
					Platform.getLog(getClass()).log(e.getStatus());
				}
			}
		}
		return null;
	}
}
