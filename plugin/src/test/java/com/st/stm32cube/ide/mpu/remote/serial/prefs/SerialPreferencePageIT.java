/*
 * Integration test of the serial preference page. It opens the page in a non-blocking preferences
 * dialog and drives its controls by label. It then checks the validation messages and Restore
 * Defaults, and that Apply and Close stores the filter flag and the preferred device in the shared
 * MCU preference store. cleanUp closes the dialog, resets both preferences and detaches the
 * boards, so other tests see no pinned device.
 */
package com.st.stm32cube.ide.mpu.remote.serial.prefs;

import static com.st.stm32cube.ide.mpu.remote.serial.Workbench.attach;
import static com.st.stm32cube.ide.mpu.remote.serial.Workbench.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.stm32cube.common.preferences.MCUPreferencesPlugin;
import com.st.stm32cube.ide.mpu.remote.serial.Workbench;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SerialPreferencePageIT {

	private final IPreferenceStore store = MCUPreferencesPlugin.getDefault().getPreferenceStore();
	private PreferenceDialog dialog;

	@AfterEach
	void cleanUp() throws Exception {
		ui(() -> dialog.close());
		store.setValue(SerialPreferencePage.PREF_SERIAL_UNLOCK, false);
		store.setValue(SerialPreferencePage.PREF_SERIAL_DEVICE, "");
		Workbench.cleanUp();
	}

	/**
	 * Depth-first list of a control and all its descendants, each parent before its children.
	 */
	private static List<Control> controls(Control control) {
		List<Control> all = new ArrayList<>(List.of(control));
		if (control instanceof Composite composite) {
			for (Control child : composite.getChildren()) {
				all.addAll(controls(child));
			}
		}
		return all;
	}

	/**
	 * Returns the first control of the given type in the dialog whose text matches. A null text
	 * skips the check and takes the first control of that type. Because of the cast, a text can
	 * only be given for buttons, and findFirst().get() throws when nothing matches.
	 */
	private <T extends Control> T control(Class<T> type, String text) {
		return controls(dialog.getShell()).stream().filter(type::isInstance).map(type::cast)
				.filter(c -> text == null || ((Button) c).getText().equals(text)).findFirst().get();
	}

	private void press(String text) {
		Button button = control(Button.class, text);
		// notifyListeners does not toggle a check box, so its selection is flipped first to act
		// like a click; a push button only gets the Selection event.
		if ((button.getStyle() & SWT.CHECK) != 0) {
			button.setSelection(!button.getSelection());
		}
		button.notifyListeners(SWT.Selection, null);
	}

	@Test
	void pageChecksAndStoresThePreferredDevice() throws Exception {
		String port = attach("ttyACM40", "Acme");
		SerialPreferencePage page = ui(() -> {
			dialog = PreferencesUtil.createPreferenceDialogOn(null, SerialPreferencePage.ID, null, null);
			// Without blocking, open returns at once and the test can drive the page on the same
			// UI call.
			dialog.setBlockOnOpen(false);
			dialog.open();
			return (SerialPreferencePage) dialog.getSelectedPage();
		});
		assertEquals("MPU Serial", page.getTitle());
		assertEquals("Serial device used to reach the MPU board", page.getDescription());
		ui(() -> {
			// The Acme port would be dropped by the vendor filter. With the filter removed, the
			// page checks the combo text: an empty text, a missing device and the attached port
			// are tried in turn.
			press("Remove filter");
			Combo combo = control(Combo.class, null);
			combo.setText("");
			assertFalse(page.isValid());
			assertEquals("Prefered serial device not selected", page.getErrorMessage());
			combo.setText("/dev/ttyACM99");
			assertFalse(page.isValid());
			assertEquals("The selected serial device does not exist", page.getErrorMessage());
			combo.setText(port);
			assertTrue(page.isValid());
			assertNull(page.getErrorMessage());
			// Restore Defaults must clear both the check box and the combo text.
			press("Restore &Defaults");
			assertFalse(control(Button.class, "Remove filter").getSelection());
			assertEquals("", combo.getText());
			press("Remove filter");
			combo.setText(port);
			// Apply and Close writes both preferences, which are read back from the store below.
			press("Apply and Close");
			return null;
		});
		assertTrue(store.getBoolean(SerialPreferencePage.PREF_SERIAL_UNLOCK));
		assertEquals(port, store.getString(SerialPreferencePage.PREF_SERIAL_DEVICE));
	}
}
