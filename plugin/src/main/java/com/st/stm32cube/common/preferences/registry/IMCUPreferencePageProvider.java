package com.st.stm32cube.common.preferences.registry;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * A preference page that lives in the MCU preferences.
 */
public interface IMCUPreferencePageProvider {

	public String getPrimaryCategoryHyperLinkLabelSuffix();

	public String getPreferencePageId();

	public void initDefaults(IPreferenceStore store);
}
