/*
 * Groups the alternate settings of one interface and links each one back to it. Opening a
 * connection goes through the driver instance with this interface as the target.
 */
package com.welrator.libusb.peer;

import com.welrator.libusb.UsbConnection;
import com.welrator.libusb.UsbInterface;
import com.welrator.libusb.descr.UsbConfigDescriptor;
import com.welrator.libusb.descr.UsbInterfaceDescriptor;

import java.io.IOException;

public class UsbInterfacePeer extends UsbInterface {
    
    /**
     * Not assigned here; stays null until set elsewhere in the package.
     */
    protected UsbConfigDescriptor config = null;

    protected UsbInterfacePeer() {
    }

    /**
     * The cast requires a UsbInterfaceDescriptorPeer; null is ignored, and each setting added gets
     * this interface as its owner.
     */
    protected void addAltSetting(UsbInterfaceDescriptor descr){
        if (descr != null) {
            ((UsbInterfaceDescriptorPeer)descr).usbInterface = this;
            altSettings.add(descr);
        }
    }

    protected UsbInterfaceDescriptor removeAltSetting(int index){
        return (UsbInterfaceDescriptor)altSettings.remove(index);
    }

    public UsbConfigDescriptor getUsbConfigDescriptor() {
        return config;
    }


    /**
     * Opening is delegated to the driver instance with this interface as the target.
     */
    public UsbConnection connect() throws IOException {

        return Driver.getUsbInstance().connect(this);
    }


}
