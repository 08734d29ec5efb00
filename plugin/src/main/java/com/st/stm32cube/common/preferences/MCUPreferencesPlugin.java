package com.st.stm32cube.common.preferences;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Holds the preference store that the MCU preference pages and their readers share.
 */
public class MCUPreferencesPlugin {

	private static final MCUPreferencesPlugin plugin = new MCUPreferencesPlugin();
	private final IPreferenceStore store = new ScopedPreferenceStore(InstanceScope.INSTANCE,
			"com.st.stm32cube.common.preferences");

	public static MCUPreferencesPlugin getDefault() {
		return plugin;
	}

	public IPreferenceStore getPreferenceStore() {
		return store;
	}
}
