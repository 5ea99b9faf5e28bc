package com.welrator.libusb.peer;

import com.welrator.libusb.UsbBus;
import com.welrator.libusb.UsbDevice;

/**
 * USB bus
 * <p>
 * There is at least one bus per host controller.
 * @see UsbDevice
 * @see UsbDeviceDescriptor
 */
public class UsbBusPeer extends UsbBus{

    protected UsbBusPeer(String dirname, long location) {
        super(dirname, location);
    }

    protected void setRootDevice(UsbDevice rootDevice){
        this.rootDevice = rootDevice;
    }
    
    /**
     * Keeps the two-way link: the device's bus is set to this bus. Devices must be UsbDevicePeer
     * instances or the cast fails.
     */
    protected void addDevice(UsbDevice device) {
        if (device != null) {
            devices.add(device);
            ((UsbDevicePeer)device).bus = this;
        }
    }
    /**
     * Clears the back-link so a removed device no longer points at this bus.
     */
    protected UsbDevice removeDevice(int index) {
        UsbDevice dev = (UsbDevice)devices.remove(index);
        if (dev != null) {
            ((UsbDevicePeer)dev).bus = null;
        }
        return dev;
    }
}
