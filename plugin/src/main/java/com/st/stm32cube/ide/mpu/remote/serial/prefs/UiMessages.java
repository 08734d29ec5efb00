/*
 * Holds the page description string, which NLS fills from the bundle named after this class when
 * the class loads.
 */
package com.st.stm32cube.ide.mpu.remote.serial.prefs;

import org.eclipse.osgi.util.NLS;

public class UiMessages extends NLS
{
  public static String PreferencePage_MPUSerial_PageDescription_Label;

  static
  {
    // initialize resource bundle
    NLS.initializeMessages(UiMessages.class.getCanonicalName(), UiMessages.class);
  }

  private UiMessages()
  {
  }
}
