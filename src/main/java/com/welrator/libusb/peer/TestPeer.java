/*
 * Calls the native init, then the bus scan, then the device scan, and prints each bus from
 * getBusses using toString with an empty string.
 */
package com.welrator.libusb.peer;

import com.welrator.libusb.UsbBus;

public class TestPeer {
	public static void main(String[] args) {
		LibUsbPeer.init();
		LibUsbPeer.findBusses();
		LibUsbPeer.findDevices();
		System.out.println("USB Busses found:");
		UsbBus[] buses = LibUsbPeer.getBusses();
		for(int i = 0; buses != null && i < buses.length; i++){
			System.out.println(buses[i].toString(""));
			System.out.println("\n\n");
		}
	}
}
