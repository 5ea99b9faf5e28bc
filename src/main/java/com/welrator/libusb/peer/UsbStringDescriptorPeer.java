/*
 * Holds a string descriptor's text, passed to the base class.
 */
package com.welrator.libusb.peer;

import com.welrator.libusb.descr.UsbStringDescriptor;

public class UsbStringDescriptorPeer extends UsbStringDescriptor {

  protected UsbStringDescriptorPeer(String data) {
      super(data);
  }
}
