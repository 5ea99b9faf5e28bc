/*
 * Holds the header fields of a HID class descriptor, passed straight to the base class.
 */
package com.welrator.libusb.peer;

import com.welrator.libusb.descr.UsbHidDescriptor;

public class UsbHidDescriptorPeer extends UsbHidDescriptor {

    protected UsbHidDescriptorPeer(short bcdHID,
                                   byte bCountryCode,
                                   byte bNumDescriptors) {

        super(bcdHID, bCountryCode, bNumDescriptors);
    }
}
