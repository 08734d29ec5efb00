/*
 * On Linux, keeps the subset of listed serial ports whose udev vendor is an accepted manufacturer.
 * Each timer tick lists the ports, reuses the PortInfo already known for a name or creates a new
 * one, and calls validate. validate runs udevadm until it gets a vendor answer or ten attempts
 * have failed. The tick rebuilds the shared map only when the hash of the new list differs, and
 * getFilteredSerialPorts reads the map under the same lock.
 */
package com.st.stm32cube.ide.mpu.remote.serial.internal;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.mpu.remote.serial.MPUSerialPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.eclipse.cdt.serial.SerialPort;
import org.eclipse.core.runtime.Platform;

public class SerialPortProviderLinux extends ASerialPortProvider {
	private static final boolean DEBUG_FILTER_SERIAL_PORT = MPUSerialPlugin.DEBUG &&
			Boolean.parseBoolean(Platform.getDebugOption("com.st.stm32cube.ide.mpu.remote.serial/debug/filter_serial_port"));
	private static final Set<String> VALID_MANUFACTURERS = new HashSet<>(Arrays.asList("STMicroelectronics","FTDI"));
	private final Object fMutex = new Object();
	/**
	 * Hash of the last published PortInfo list; it starts at 0.
	 */
	private long fCachedHash;
	
	private static class PortInfo  {
		private static final int MAX_VALIDATION_ATTEMPTS = 10;
		private final String fPortName;
		private int fRetryCount;
		private boolean fVendorValid;
		
		public PortInfo(String portName) {
			fPortName = portName;
			fRetryCount = 0;
			fVendorValid = false;
		}
		
		public String getPortName() {
			return fPortName;
		}
		
		public boolean isValid() {
			return fVendorValid;
		}

		@SuppressWarnings("synthetic-access")
		public void validate() {
			synchronized (this) {
				if (fRetryCount < MAX_VALIDATION_ATTEMPTS) {
					Optional<Boolean> valid = hasValidManufacturer(fPortName);
					if (valid.isPresent()) {
						fVendorValid = valid.get();
						// MAX_VALUE marks the answer as final, so later validate calls run no
						// command; the change also alters this entry's hash, which makes run
						// republish the map.
						fRetryCount = Integer.MAX_VALUE;
					} else {
						// A port that gets no answer (udevadm timed out or printed no ID_VENDOR
						// line) counts toward the limit; after 10 misses it stays invalid and is
						// not queried again.
						++fRetryCount;
					}
				}
			}
		}	
		
		private Optional<Boolean> hasValidManufacturer(String port) {
			try {
				List<String> command = Arrays.asList("udevadm", "info", "--query=property", "--name="+port);
				Process proc = new ProcessBuilder(command).start();
				// Waits up to 3 seconds; on timeout the process is destroyed and the result is
				// empty, which counts as a retry.
				if (proc.waitFor(3, TimeUnit.SECONDS)) {
					 try (InputStream is = proc.getInputStream()) {
						List<String> lines = IOUtils.readLines(is, StandardCharsets.UTF_8);
						if (DEBUG_FILTER_SERIAL_PORT) {
							MCULoggerPlugin.logInfoMessage(MPUSerialPlugin.PLUGIN_ID, String.format("Executed command %s:\n%s", command, String.join("\n", lines)));
						}
						for (String line : lines) {
							if (line.startsWith("ID_VENDOR=")) {
								// The limit of 2 keeps any '=' that occurs inside the value; for
								// example, ID_VENDOR=FTDI gives FTDI, which is trimmed and looked
								// up in the set.
								String vendor = line.split("=", 2)[1];
								if (DEBUG_FILTER_SERIAL_PORT) {
									MCULoggerPlugin.logInfoMessage(MPUSerialPlugin.PLUGIN_ID, String.format("%s: %s",port,vendor));
								}
								return Optional.of(VALID_MANUFACTURERS.contains(vendor.trim()));
							}
						}
					}
				} else {
					proc.destroy();
				}
			} catch (IOException e) {
				MCULoggerPlugin.logException(MPUSerialPlugin.PLUGIN_ID, e, "Failed to parse udevadm output for "+port);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the timer thread still sees the interruption.
				Thread.currentThread().interrupt();
				MCULoggerPlugin.logException(MPUSerialPlugin.PLUGIN_ID, e, "Interrupted running udevadm for "+port);
			}
			return Optional.empty();
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((fPortName == null) ? 0 : fPortName.hashCode());
			result = prime * result + fRetryCount;
			result = prime * result + (fVendorValid ? 1231 : 1237);
			return result;
		}
	}
	
	private Map<String, PortInfo> fPortInfoMap = new HashMap<>();
	
	@Override
	public String[] getFilteredSerialPorts() {
		synchronized (fMutex) {
			return fPortInfoMap.values().stream()
					.filter(PortInfo::isValid)
					.map(PortInfo::getPortName)
					.toArray(String[]::new);
		}
	}	
		
	@Override
	public void run() {
		if(!shouldRun()) {
			return;
		}
		try {
			List<PortInfo> portInfoList = new ArrayList<>();
			for (String port : SerialPort.list()) {
				PortInfo portInfo;
				synchronized (fMutex) {
					portInfo = fPortInfoMap.get(port);
				}
				if (portInfo == null) {
					portInfo = new PortInfo(port);
				}
				// validate runs outside the lock, so slow udevadm calls do not block
				// getFilteredSerialPorts.
				portInfo.validate();
				portInfoList.add(portInfo);
			}
			// The list hash combines each PortInfo hash in order, so it changes when names, order,
			// retry counts or validity change.
			int newHash = portInfoList.hashCode();
			if (fCachedHash != newHash) {
				synchronized (fMutex) {
					fCachedHash = newHash;
					// Clearing first drops ports that are no longer listed.
					fPortInfoMap.clear();
					for (PortInfo portInfo : portInfoList) {
						fPortInfoMap.put(portInfo.getPortName(), portInfo);
					}
				}
			}
		} catch (IOException e) {
			MCULoggerPlugin.logException(MPUSerialPlugin.PLUGIN_ID, e, "Failed to list serial ports");
		}
	}
}
