/*
 * Holds a descriptor type byte and its raw bytes, passed to the base class.
 */
package com.welrator.libusb.peer;

import com.welrator.libusb.descr.UsbRawDescriptor;

public class UsbRawDescriptorPeer extends UsbRawDescriptor {
    protected UsbRawDescriptorPeer(byte descriptorType, byte[] data) {
        super(descriptorType,data);
    }
}
