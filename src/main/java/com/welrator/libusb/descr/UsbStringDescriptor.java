/*
 * Holds a string descriptor's text and fixes its type to USB_DT_STRING. toString prints the text
 * in quotes, and a null text prints as the word null.
 */
package com.welrator.libusb.descr;

import com.welrator.libusb.UsbDescriptor;

public class UsbStringDescriptor extends UsbDescriptor {
	protected String data = null;
	
	protected UsbStringDescriptor(String data) {
		descriptorType = USB_DT_STRING;
		this.data = data;
	}
	
	public String getData() { return data; }

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("UsbStringDescriptor[");
		
		sb.append(" data=\"");
		sb.append(data);
		sb.append("\" ]");
		
		return sb.toString();
	}
}
