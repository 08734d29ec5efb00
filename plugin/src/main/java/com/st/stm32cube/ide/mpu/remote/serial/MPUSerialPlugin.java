/*
 * Bundle activator for the serial plugin. start stores the running instance in a static field for
 * getDefault and copies the platform debugging flag into DEBUG, and stop clears the instance.
 * getService looks up an OSGi service by type and returns null when none is registered.
 */
package com.st.stm32cube.ide.mpu.remote.serial;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class MPUSerialPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.st.stm32cube.ide.mpu.remote.serial";
	private static MPUSerialPlugin plugin;
	public static boolean DEBUG = false;
	
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		// DEBUG is a mutable static that the providers read in their static initialisers, so its
		// value there depends on this start running before those classes load.
		DEBUG = isDebugging();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}
	public <T> T getService(Class<T> klass) {
		BundleContext context = getBundle().getBundleContext();
		ServiceReference<T> reference = context.getServiceReference(klass);
		return reference != null ? context.getService(reference) : null;
	}
	
	public static MPUSerialPlugin getDefault() {
		return plugin;
	}
}
