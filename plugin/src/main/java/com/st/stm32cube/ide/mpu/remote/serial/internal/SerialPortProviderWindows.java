/*
 * On Windows, keeps the COM ports whose Plug and Play manufacturer is accepted. It runs wmic for
 * entities whose Name contains "(COM" and parses the raw XML output with XPath. Each timer tick
 * hashes the serial layer's port list and runs wmic only when that hash differs from the stored
 * one. Each INSTANCE element with an accepted Manufacturer contributes the COMn token from its
 * Name. The new list and the hash are published under the lock only if wmic exits within three
 * seconds; a failed or slow run leaves the hash unchanged, so the next tick retries.
 */
package com.st.stm32cube.ide.mpu.remote.serial.internal;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.mpu.remote.serial.MPUSerialPlugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.IOUtils;
import org.eclipse.cdt.serial.SerialPort;
import org.eclipse.core.runtime.Platform;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Filters serial ports on Windows by querying the device manufacturer through wmic.
 */
public class SerialPortProviderWindows extends ASerialPortProvider
{
	private static final boolean DEBUG_FILTER_SERIAL_PORT = MPUSerialPlugin.DEBUG &&
			Boolean.parseBoolean(Platform.getDebugOption("com.st.stm32cube.ide.mpu.remote.serial/debug/filter_serial_port"));
	private static final Set<String> VALID_MANUFACTURERS = new HashSet<>(Arrays.asList("STMicroelectronics","FTDI"));
	/**
	 * Captures COM plus digits inside parentheses; for example, "USB Serial Device (COM7)" gives
	 * COM7.
	 */
	private static final Pattern COM_PATTERN = Pattern.compile("\\((COM[0-9]+)\\)");
	/**
	 * %% yields a literal %, so the filter reads Name LIKE '%(COM%'; the wmic path is quoted in
	 * case it contains spaces.
	 */
	private static final String WMIC_COMMAND = String.format("\"%s\" path Win32_PNPEntity WHERE \"Name LIKE '%%(COM%%'\" get Name,Manufacturer /format:rawxml",getWmicPath());
	/**
	 * The instance path is absolute from the document root, while the two property expressions
	 * below are relative and are evaluated against each INSTANCE node.
	 */
	private static final XPathExpression INSTANCE_EXPR = getXpathExpression("/COMMAND/RESULTS/CIM/INSTANCE");
	private static final XPathExpression MANUFACTURER_EXPR = getXpathExpression("PROPERTY[@NAME = 'Manufacturer']/VALUE/text()");
	private static final XPathExpression NAME_EXPR = getXpathExpression("PROPERTY[@NAME = 'Name']/VALUE/text()");
	private final Object fMutex = new Object();
	private List<String> fPorts = new ArrayList<>();
	/**
	 * Hash of the last SerialPort.list() result for which wmic output was published; it is 0 at
	 * start.
	 */
	private long fCachedCdtListHash;
	
	private static XPathExpression getXpathExpression(String expr) {
		XPath xpath = XPathFactory.newInstance().newXPath();
		try {
			return xpath.compile(expr);
		} catch (XPathExpressionException e) {
			// Should never get here
			return null;
		}
	}

	/**
	 * Prefers %SystemRoot%\System32\wbem\wmic.exe when that file exists, and otherwise falls back
	 * to plain wmic.exe resolved by the system search path.
	 */
	private static String getWmicPath() {
		String systemRoot = System.getenv("SystemRoot");
		if (systemRoot != null) {
			File f = Paths.get(systemRoot, "System32", "wbem", "wmic.exe").toFile();
			if (f.exists()) {
				return f.getAbsolutePath();
			}
		}
		return "wmic.exe";
	}

	@Override
	public String[] getFilteredSerialPorts() {
		synchronized (fMutex) {
			// Copies the list into a fresh array under the lock, so callers never see a list that
			// is being refilled.
			return fPorts.toArray(new String[0]);
		}
	}
	
	@Override
	public void run() {
		if(!shouldRun()) {
			return;
		}

		try {
            // Hash of the port names that CDT sees; wmic reruns only when ports appear, disappear
            // or change order.
            int cdtListHash = Arrays.asList(SerialPort.list()).hashCode();
			if (fCachedCdtListHash != cdtListHash) {
				// The whole wmic line is wrapped in outer quotes and passed to cmd.exe /c.
				String command = "cmd.exe /c \""+WMIC_COMMAND+"\"";
				Process proc = Runtime.getRuntime().exec(command);
				try (InputStream is = proc.getInputStream()) {
					// The output is read to its end before waiting for the process to exit.
					String xml = IOUtils.toString(is, StandardCharsets.UTF_8);
					if (DEBUG_FILTER_SERIAL_PORT) {
						MCULoggerPlugin.logInfoMessage(MPUSerialPlugin.PLUGIN_ID, String
								.format("Executed command %s:\n%s", command, xml));
					}

					DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
					domFactory.setNamespaceAware(true);
					// Do not resolve external entities or DTDs
					domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					DocumentBuilder builder = domFactory.newDocumentBuilder();
					Document doc = builder.parse(new InputSource(new StringReader(xml)));

					List<String> ports = new ArrayList<>();
					NodeList instanceNodes = (NodeList) INSTANCE_EXPR.evaluate(doc, XPathConstants.NODESET);
					for (int i = 0; i < instanceNodes.getLength(); ++i) {
						Node instanceNode = instanceNodes.item(i);
						String manufacturer = (String) MANUFACTURER_EXPR.evaluate(instanceNode, XPathConstants.STRING);
						// Exact, case-sensitive match; an instance with no Manufacturer property
						// evaluates to an empty string and is skipped.
						if (VALID_MANUFACTURERS.contains(manufacturer)) {
							String name = (String) NAME_EXPR.evaluate(instanceNode, XPathConstants.STRING);
							Matcher m = COM_PATTERN.matcher(name);
							// find is used rather than matches because the COM token sits inside a
							// longer display name.
							if (m.find()) {
								ports.add(m.group(1));
							}
						}
					}

					// Publishes only when wmic exits within 3 seconds; otherwise the old hash is
					// kept and the next tick queries again.
					if (proc.waitFor(3, TimeUnit.SECONDS)) {
						synchronized (fMutex) {
							fCachedCdtListHash = cdtListHash;
							fPorts.clear();
							fPorts.addAll(ports);
						}
					}
				}
			}
		} catch(ParserConfigurationException | SAXException | XPathExpressionException | IOException e) {
			MCULoggerPlugin.logException(MPUSerialPlugin.PLUGIN_ID, e, "Failed to parse wmic output");
		} catch (InterruptedException e) {
			// Restores the interrupt flag before logging so the timer thread still sees the
			// interruption.
			Thread.currentThread().interrupt();
			MCULoggerPlugin.logException(MPUSerialPlugin.PLUGIN_ID, e, "Interrupted running wmic");
		} 
	}   
}
