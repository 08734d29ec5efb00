/*
 * Replacement for Eclipse Remote (org.eclipse.remote.core), which no registry serves.
 */
package org.eclipse.remote.internal.core;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.remote.core.IRemoteConnection;
import org.eclipse.remote.core.IRemoteConnectionType;
import org.eclipse.remote.core.IRemoteConnectionWorkingCopy;
import org.eclipse.remote.core.exception.RemoteConnectionException;

/**
 * A saved connection, or a working copy of one (which the type saves under its name).
 */
class RemoteConnection implements IRemoteConnectionWorkingCopy {

	private final RemoteConnectionType type;
	private final String name;
	Map<String, String> attributes;
	private boolean dirty;

	RemoteConnection(RemoteConnectionType type, String name, Map<String, String> attributes) {
		this.type = type;
		this.name = name;
		this.attributes = attributes;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public IRemoteConnectionType getConnectionType() {
		return type;
	}

	@Override
	public String getAttribute(String key) {
		return attributes.getOrDefault(key, "");
	}

	@Override
	public IRemoteConnectionWorkingCopy getWorkingCopy() {
		return new RemoteConnection(type, name, new HashMap<>(attributes));
	}

	@Override
	public <T extends Service> T getService(Class<T> service) {
		// Each call asks the type's factory for a new service object, whereas Eclipse Remote keeps
		// one service object per service class on the connection and hands it out again.
		return type.getService(this, service);
	}

	@Override
	public void setAttribute(String key, String value) {
		if (!getAttribute(key).equals(value)) {
			dirty = true;
			if (value.isEmpty()) {
				attributes.remove(key);
			} else {
				attributes.put(key, value);
			}
		}
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	@Override
	public IRemoteConnection save() throws RemoteConnectionException {
		return type.save(this);
	}
}
