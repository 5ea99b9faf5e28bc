/*
 * Wraps a descriptor kept as its type code and an unparsed byte array, and getData returns that
 * same array, not a copy.
 */
package com.welrator.libusb.descr;

import com.welrator.libusb.UsbDescriptor;

public class UsbRawDescriptor extends UsbDescriptor {
	protected byte[] data = null;
	
	protected UsbRawDescriptor(byte descriptorType, byte[] data) {
		this.descriptorType = descriptorType;
		this.data = data;
	}
	
	public byte[] getData() { return data; }
}
