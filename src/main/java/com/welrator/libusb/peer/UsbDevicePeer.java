/*
 * Represents a device found by the native layer, holding its handle and descriptor and building
 * the tree of configurations and child devices. Adding a configuration also points that
 * configuration back at this device, and connect hands the device to the driver instance for
 * opening.
 */
package com.welrator.libusb.peer;

import com.welrator.libusb.UsbBus;
import com.welrator.libusb.UsbConnection;
import com.welrator.libusb.UsbDevice;
import com.welrator.libusb.descr.UsbConfigDescriptor;
import com.welrator.libusb.descr.UsbDeviceDescriptor;

import java.io.IOException;

public class UsbDevicePeer extends UsbDevice {
    
    protected long handle;
    protected UsbBus bus = null;

    protected UsbDevicePeer(long aHandle, int aDevNum , String aDevFileName , UsbDeviceDescriptor descr) {
        super(aDevNum, aDevFileName, descr);
        handle = aHandle;
    }

    /**
     * The cast means only UsbConfigDescriptorPeer objects can be added; null is ignored, and each
     * one added gets this device as its owner.
     */
    protected void addConfig(UsbConfigDescriptor config){
        if (config != null) {
            ((UsbConfigDescriptorPeer)config).usbDevice = this;
            configs.add(config);
        }
    }

    protected void addChildren(UsbDevice child){
        if (child != null) {
            children.add(child);
        }
    }

    public UsbBus getUsbBus() {
        return bus;
    }

    /**
     * Opening is delegated to the driver instance, which returns the connection.
     */
    public UsbConnection connect() throws IOException {
        return Driver.getUsbInstance().connect(this);
    }

}
