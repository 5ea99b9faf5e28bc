/*
 * Adds the filling side to a configuration descriptor, so this package can populate the inherited
 * interfaces and extraDescriptors lists. Each added interface is linked back to this descriptor
 * through its config field. The usbDevice field is read by getUsbDevice and stays null unless code
 * elsewhere sets it.
 */
package com.welrator.libusb.peer;

import com.welrator.libusb.UsbDescriptor;
import com.welrator.libusb.UsbDevice;
import com.welrator.libusb.UsbInterface;
import com.welrator.libusb.descr.UsbConfigDescriptor;

/**
 * USB configuration descriptor.
 * @see UsbDevice
 * @see UsbInterface
 * @see UsbInterfaceDescriptor
 */
public class UsbConfigDescriptorPeer extends UsbConfigDescriptor {

    protected UsbDevice usbDevice = null;

    protected UsbConfigDescriptorPeer(byte configurationValue, byte configuration, byte attributes, byte maxPower) {
        super(configurationValue, configuration, attributes, maxPower);
    }

    /**
     * Returns the USB device that this configuration descriptor belongs to.
     * {@link UsbDevice}
     */
    public UsbDevice getUsbDevice(){
        return usbDevice;
    }

    /**
     * Null arguments are ignored. The back link is set before the interface is added to the list.
     */
    protected void addInterface(UsbInterface usbInterface) {
        if (usbInterface != null) {
            ((UsbInterfacePeer)usbInterface).config = this;
            interfaces.add(usbInterface);
        }
    }
    /**
     * Returns the removed interface. Its config link is left pointing at this descriptor.
     */
    protected UsbInterface removeInterface(int index) {
        return (UsbInterface)interfaces.remove(index);
    }

    /**
     * Null descriptors are ignored. Non-null ones are appended in the order they are added.
     */
    protected void addExtraDescriptor(UsbDescriptor descriptor) {
        if (descriptor != null) {
            extraDescriptors.add(descriptor);
        }
    }
    protected UsbDescriptor removeExtraDescriptor(int index) {
        return (UsbDescriptor)extraDescriptors.remove(index);
    }
}
