/*
 * Preference page for turning off the default serial-device filter and picking a preferred port
 * from the ports reported by SerialPort.list(). createContents builds the widgets. load then fills
 * the combo from the live port list and from the MCUPreferencesPlugin store, and only after that
 * are the listeners attached. While the checkbox is ticked, isValid checks the combo text against
 * a fresh port list. performOk saves the flag on every call, but saves the device only when the
 * box is ticked. initDefaults registers false and "" as defaults, which performDefaults restores.
 */
package com.st.stm32cube.ide.mpu.remote.serial.prefs;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.common.preferences.MCUPreferencesPlugin;
import com.st.stm32cube.common.preferences.registry.IMCUPreferencePageProvider;
import com.st.stm32cube.ide.mpu.remote.serial.MPUSerialPlugin;

import java.io.IOException;
import java.util.Arrays;

import org.eclipse.cdt.serial.SerialPort;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class SerialPreferencePage
        extends PreferencePage
        implements IWorkbenchPreferencePage, IMCUPreferencePageProvider {

    /**
     * Identifier returned by getPreferencePageId.
     */
    protected static final String ID = "com.st.stm32cube.ide.mpu.remote.serial.prefs";

    private Group serialFilterGroup;
    private Button serialUnlockButton;
    private Combo serialCombo;
    private Label preferredSerialLabel;

    /**
     * Both keys are read and written in the MCUPreferencesPlugin store, not in the store of this
     * page.
     */
    public final static String PREF_SERIAL_UNLOCK = "serial_unlock";
    public final static String PREF_SERIAL_DEVICE = "serial_device_name";

    /**
     * Constructor
     */
    public SerialPreferencePage() {

        setDescription(UiMessages.PreferencePage_MPUSerial_PageDescription_Label);
    }

    /**
     * Constructor
     *
     * @param title
     */
    public SerialPreferencePage(String title) {

        super(title);
        setDescription(UiMessages.PreferencePage_MPUSerial_PageDescription_Label);
    }

    /**
     * Constructor
     *
     * @param title
     * @param image
     */
    public SerialPreferencePage(String title, ImageDescriptor image) {

        super(title, image);
        setDescription(UiMessages.PreferencePage_MPUSerial_PageDescription_Label);
    }

    @Override
    public void init(IWorkbench workbench) {

    }

    @Override
    protected Control createContents(Composite parent) {

        // Main composite
        Composite mainComp = new Composite(parent, SWT.NONE);
        mainComp.setLayout(new GridLayout());
        mainComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        serialFilterGroup = new Group(mainComp, SWT.SHADOW_NONE);
        serialFilterGroup.setLayout(new GridLayout(2, false));
        serialFilterGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        serialFilterGroup.setText("Serial filter");

        Label serialFilterLabel = new Label(serialFilterGroup, SWT.NONE);
        serialFilterLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
        serialFilterLabel.setText("By default STM32CubeIDE filters STMicroelectronics and FTDI devices as prefered serial devices.\nThis behavior can be turned off to select you own prefered device.");

        serialUnlockButton = new Button(serialFilterGroup, SWT.CHECK);
        serialUnlockButton.setText("Remove filter");
        GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
        gridData.verticalIndent = 8;
        serialUnlockButton.setLayoutData(gridData);

        preferredSerialLabel = new Label(serialFilterGroup, SWT.NONE);
        gridData = new GridData();
        gridData.horizontalIndent = 15;
        preferredSerialLabel.setText("Prefered device: ");
        preferredSerialLabel.setLayoutData(gridData);

        serialCombo = new Combo(serialFilterGroup, SWT.NONE);

        // Runs after every widget exists, because it fills the combo and then enables or disables
        // it from the loaded checkbox state.
        load();

        initListeners();

        return mainComp;
    }

    /**
     * Init the listeners
     */
    private void initListeners() {

        serialUnlockButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {

                // Toggling the box enables or greys out the combo and its label, and
                // updateApplyButton reruns isValid to refresh the Apply button.
                updateOptionsGroup();
                updateApplyButton();
            }
        });

        serialCombo.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {

                updateApplyButton();
            }
        });

    }

    @Override
    public boolean isValid() {

        // Old messages are cleared first, so the result below depends only on the checks made in
        // this call.
        setErrorMessage(null);
        setMessage(null);

        // When the box is unticked, any combo text is accepted. If it is ticked and the text is
        // "", the page gets the "not selected" error and returns false.
        if (serialUnlockButton.getSelection()) {
            String selectedDevice = serialCombo.getText();
            try {
                if (selectedDevice.isEmpty()) {
                    setErrorMessage("Prefered serial device not selected");
                } else if(!Arrays.asList(SerialPort.list()).contains(selectedDevice)) {
                    setErrorMessage("The selected serial device does not exist");
                }
            } catch (IOException e) {
                // If listing the ports fails, the error is logged and no message is set, so the
                // page still counts as valid.
                MCULoggerPlugin.logException(MPUSerialPlugin.PLUGIN_ID, e);
            }
        }

        // Returns true exactly when neither check above set an error.
        if (getErrorMessage() == null) {

            return true;
        }

        return false;
    }

    /**
     * Update the group options.
     */
    private void updateOptionsGroup() {

        serialCombo.setEnabled(serialUnlockButton.getSelection());
        preferredSerialLabel.setEnabled(serialUnlockButton.getSelection());
    }

    /**
     * Load the preferences
     */
    private void load() {

        try {
            // One combo item per port, in list order. If listing fails, the combo gets only the
            // entry added below.
            Arrays.stream(SerialPort.list()).forEach(s -> serialCombo.add(s));
        } catch (IOException e) {
            MCULoggerPlugin.logException(MPUSerialPlugin.PLUGIN_ID, e);
        }

        serialUnlockButton.setSelection(MCUPreferencesPlugin.getDefault().getPreferenceStore().getBoolean(PREF_SERIAL_UNLOCK));

        String device = MCUPreferencesPlugin.getDefault().getPreferenceStore().getString(PREF_SERIAL_DEVICE);
        // An empty saved name skips matching. If the name occurs more than once, the last match
        // ends up selected.
        if (!device.isEmpty()) {
            for (int i = 0; i < serialCombo.getItemCount(); i++) {
                if (serialCombo.getItem(i).equals(device)) {
                    serialCombo.select(i);
                }
            }
        }

        // If the selected device is not present into the list, add it at the end.
        if (serialCombo.getSelectionIndex() < 0) {

            serialCombo.add(device);
            serialCombo.select(serialCombo.getItemCount() - 1);
        }

        // Syncs the enabled state of the combo and label with the checkbox value just loaded.
        updateOptionsGroup();
    }


    @Override
    public boolean performOk() {

        MCUPreferencesPlugin.getDefault().getPreferenceStore().setValue(PREF_SERIAL_UNLOCK, serialUnlockButton.getSelection());

        // When the box is unticked, the device name already in the store is left unchanged.
        if (serialUnlockButton.getSelection()) {
            MCUPreferencesPlugin.getDefault().getPreferenceStore().setValue(PREF_SERIAL_DEVICE, serialCombo.getText());
        }

        return true;
    }

    @Override
    protected void performDefaults() {

        serialUnlockButton.setSelection(MCUPreferencesPlugin.getDefault().getPreferenceStore().getDefaultBoolean(PREF_SERIAL_UNLOCK));
        // Sets the combo text directly, so with the default "" the field is emptied without
        // selecting any item.
        serialCombo.setText(MCUPreferencesPlugin.getDefault().getPreferenceStore().getDefaultString(PREF_SERIAL_DEVICE));
        updateOptionsGroup();

        // The superclass call refreshes the Apply button, which reruns isValid against the
        // restored values.
        super.performDefaults();
    }

    @Override
    public String getPrimaryCategoryHyperLinkLabelSuffix() {

        return "MPU Serial";
    }

    @Override
    public String getPreferencePageId() {

        return ID;
    }

    @Override
    public void initDefaults(IPreferenceStore store) {

        // The filter stays on and no device is preferred until the user changes them. These are
        // the values performDefaults reads back.
        store.setDefault(PREF_SERIAL_UNLOCK, false);
        store.setDefault(PREF_SERIAL_DEVICE, "");
    }

}
