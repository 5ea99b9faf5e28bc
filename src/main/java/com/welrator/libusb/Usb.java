package com.welrator.libusb;

import com.welrator.libusb.descr.UsbInterfaceDescriptor;

import java.io.IOException;
import java.util.Enumeration;

/**
 * Usb interface, used to get bus information
 * and to connect to devices.
 */

public interface Usb
{
    /**
     * refresh bus and device lists
     * After calling of this method any information about enumeration
     * will be refreshed!
     */
    int refresh();

    /**
     * Get number of USB busses
     */
    int getBussesCount();

    /**
     * Get full information about bus by bus number
     * from 0 to (busCount - 1)
     */
    UsbBus getBus(int n);

    /**
     * Find all devices by USB vendor and product ID
     * @return Enumeration of the selected devices
     */
    Enumeration findDevices(short vendorId, short productId);

    /**
     * Connect a device to establish an USB connection.
     */
    UsbConnection connect(UsbDevice device) throws IOException;

    /**
     * Connect a device interface to establish an USB connection.
     */
    UsbConnection connect(UsbInterface iface) throws IOException;

    /**
     * Connect a device interface to establish an USB connection.
     */
    UsbConnection connect(UsbInterfaceDescriptor ifaceDescr) throws IOException;

};
