/*
 * Base for serial port providers that choose between a device pinned in the preferences and a
 * periodically refreshed filtered list. start schedules this object as a one-second repeating task
 * on a daemon timer. The subclasses supply run and gate it with shouldRun. start also listens for
 * preference changes, which flip shouldRun and reset the one-time warning. getSerialPorts returns
 * the pinned device while the serial layer still lists it, or the subclass's filtered list when
 * nothing is pinned.
 */
package com.st.stm32cube.ide.mpu.remote.serial.internal;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.common.preferences.MCUPreferencesPlugin;
import com.st.stm32cube.ide.mpu.remote.serial.ISerialPortProvider;
import com.st.stm32cube.ide.mpu.remote.serial.MPUSerialPlugin;
import com.st.stm32cube.ide.mpu.remote.serial.prefs.SerialPreferencePage;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.cdt.serial.SerialPort;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.PlatformUI;

public abstract class ASerialPortProvider extends TimerTask implements ISerialPortProvider, IPropertyChangeListener {

	private Timer timer;
	/**
	 * False while a user-defined device is pinned, so subclasses skip their periodic scan; it is
	 * written by the preference listener and read on the timer thread.
	 */
	private boolean shouldRun;
	/**
	 * Set once the unreachable-device dialog has been queued, so the dialog appears only once
	 * until either serial preference changes.
	 */
	private boolean warned;
	
	@Override
	public void start() {
		shouldRun = !isUserDefined();
		timer = new Timer("Serial Ports Filter", true);
		// With zero delay the first scan runs at once and then every second; a TimerTask can be
		// scheduled only once, so start must be called at most once per instance.
		timer.scheduleAtFixedRate(this, 0, 1000);

		Runtime.getRuntime().addShutdownHook(new Thread() {

			@Override
			public void run() {
				cancel();
				timer.cancel();
			}
		});
		MCUPreferencesPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(this);
	}

	@Override
	public String[] getSerialPorts() {
		if(isUserDefined()) {
			try {
				List<String> ports = Arrays.asList(SerialPort.list());
				// Exact string match: the pinned name must equal one entry of SerialPort.list(),
				// otherwise control falls through to the warning and an empty array is returned.
				if(ports.contains(getUserDefinedDevice())) {
					return new String[] {getUserDefinedDevice()};
				}
			} catch(IOException e) {
				MCULoggerPlugin.logException(MPUSerialPlugin.PLUGIN_ID, e);
			}
			if (!warned) {
				/* Show the error asynchronously on the UI thread */
				PlatformUI.getWorkbench().getDisplay().asyncExec(() ->
					MessageDialog.openError(
						PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
						"MPU prefered serial device...",
						"The prefered serial device "+getUserDefinedDevice()+" is no more reachable, please update the preference."
					)	
				);			
			}
			warned = true;
			// An empty result, never null, when the pinned device is missing or listing failed.
			return new String[0];
		} else {
			return getFilteredSerialPorts();
		}
	}

	public abstract String[] getFilteredSerialPorts();

	private boolean isUserDefined() {
		return MCUPreferencesPlugin.getDefault().getPreferenceStore().getBoolean(
				SerialPreferencePage.PREF_SERIAL_UNLOCK);
	}
	
	private String getUserDefinedDevice() {
		return MCUPreferencesPlugin.getDefault().getPreferenceStore().getString(
				SerialPreferencePage.PREF_SERIAL_DEVICE);
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if(event.getProperty().equals(SerialPreferencePage.PREF_SERIAL_UNLOCK)) {
			// Turning the unlock preference on stops the subclass scan; turning it off resumes it.
			shouldRun = !(Boolean)event.getNewValue();
			warned = false;
		} else if(event.getProperty().equals(SerialPreferencePage.PREF_SERIAL_DEVICE)) {
			warned = false;
		}
	}
	
	protected boolean shouldRun() {
		return shouldRun;
	}
}
