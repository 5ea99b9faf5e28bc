/*
 * Holds the three scalar fields of a HID class descriptor, set once through a protected
 * constructor that also fixes descriptorType to the HID type; the getters return the raw signed
 * values unmasked.
 */
package com.welrator.libusb.descr;

import com.welrator.libusb.UsbDescriptor;

public class UsbHidDescriptor extends UsbDescriptor {
  protected short bcdHID; // version
  protected byte  bCountryCode;
  protected byte  bNumDescriptors;

  protected UsbHidDescriptor( 
        short hidVersion, byte countryCode, byte numDescriptors ) {
    descriptorType = USB_DT_HID;
    bcdHID = hidVersion;
    bCountryCode = countryCode;
    bNumDescriptors = numDescriptors;
  }

  public short getHID() { return bcdHID; }
  public byte getCountryCode() { return bCountryCode; }
  public byte getNumDescriptors() { return bNumDescriptors; }
}
