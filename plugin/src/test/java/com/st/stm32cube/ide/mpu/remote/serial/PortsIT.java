/*
 * Integration tests of serial port discovery. Each test attaches boards with a vendor through
 * Workbench, then checks which device paths the port listing keeps. It checks this directly on
 * Linux and through the Windows provider, and also how a pinned preferred device overrides the
 * filter. The pin lives in the shared MCU preference store under serial_device_name and
 * serial_unlock. cleanUp therefore resets both after every test before detaching the boards, so a
 * later test does not see only a pinned port.
 */
package com.st.stm32cube.ide.mpu.remote.serial;

import static com.st.stm32cube.ide.mpu.remote.serial.Workbench.attach;
import static com.st.stm32cube.ide.mpu.remote.serial.Workbench.closeDialog;
import static com.st.stm32cube.ide.mpu.remote.serial.Workbench.detach;
import static com.st.stm32cube.ide.mpu.remote.serial.Workbench.dialogs;
import static com.st.stm32cube.ide.mpu.remote.serial.Workbench.ports;
import static com.st.stm32cube.ide.mpu.remote.serial.Workbench.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.stm32cube.common.preferences.MCUPreferencesPlugin;
import com.st.stm32cube.ide.mpu.remote.serial.internal.SerialPortProviderWindows;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

class PortsIT {

	private static final String PINNED_DIALOG = "MPU prefered serial device...";
	private final IPreferenceStore store = MCUPreferencesPlugin.getDefault().getPreferenceStore();

	@AfterEach
	void cleanUp() throws Exception {
		store.setValue("serial_unlock", false);
		store.setValue("serial_device_name", "");
		Workbench.cleanUp();
	}

	@Test
	void earlyStartupStartsPortPolling() throws Exception {
		Bundle bundle = Platform.getBundle(MPUSerialPlugin.PLUGIN_ID);
		assertEquals(Bundle.ACTIVE, bundle.getState());
		assertNotNull(MPUSerialPlugin.getDefault());
		Properties options = new Properties();
		try (InputStream in = bundle.getEntry(".options").openStream()) {
			options.load(in);
		}
		// The .options file must declare exactly these three debug options, each prefixed with the
		// plug-in id, as in PLUGIN_ID/debug; an extra or a missing key fails the set comparison.
		assertEquals(Set.of("debug", "debug/SerialConsoleManager", "debug/filter_serial_port").stream()
				.map(option -> MPUSerialPlugin.PLUGIN_ID + "/" + option).collect(Collectors.toSet()), options.keySet());
		// Shows the port polling is live, since attach returns only once the listing contains
		// /dev/ttyACM1.
		attach("ttyACM1", "STMicroelectronics");
	}

	@Test
	void linuxFilterKeepsStAndFtdiPorts() throws Exception {
		String st = attach("ttyACM2", "STMicroelectronics");
		String ftdi = attach("ttyUSB3", "FTDI");
		attach("ttyACM4", "Acme");
		// attach never waits for the Acme board, so this pause gives the poller time to see it; it
		// must still be absent from the listing.
		Thread.sleep(1500);
		// The listing order is not asserted, hence the sort: /dev/ttyACM2 sorts before
		// /dev/ttyUSB3.
		assertEquals(List.of(st, ftdi), ports().stream().sorted().toList());
		detach("ttyACM2");
		assertEquals(List.of(ftdi), ports());
	}

	@Test
	void windowsFilterKeepsStComPorts() throws Exception {
		attach("ttyACM5", "STMicroelectronics");
		attach("ttyACM6", "Acme");
		SerialPortProviderWindows provider = new SerialPortProviderWindows();
		provider.start();
		try {
			// The provider must report only the ST board on ttyACM5, as COM5, and drop the Acme
			// board.
			waitFor("COM5", () -> provider.getFilteredSerialPorts().length > 0);
			assertEquals(List.of("COM5"), Arrays.asList(provider.getFilteredSerialPorts()));
		} finally {
			provider.cancel();
		}
	}

	@Test
	void pinnedDeviceIsTheOnlyPortAndWarnsOnceWhenGone() throws Exception {
		String port = attach("ttyACM7", "Acme");
		// Pinning an Acme port, which the vendor filter would drop, makes it the only listed port.
		store.setValue("serial_device_name", port);
		store.setValue("serial_unlock", true);
		assertEquals(List.of(port), ports());
		detach("ttyACM7");
		assertEquals(List.of(), ports());
		// Losing the pinned device raises the warning dialog. After it is closed, a further
		// listing and half a second of waiting must not raise it again.
		closeDialog(PINNED_DIALOG);
		ports();
		Thread.sleep(500);
		assertTrue(dialogs(PINNED_DIALOG).isEmpty(), "warned once");
		// A newly pinned name that does not exist must raise the dialog anew.
		store.setValue("serial_device_name", "/dev/ttyACM8");
		ports();
		closeDialog(PINNED_DIALOG);
	}
}
