/*
 * Holds one endpoint descriptor's fields plus the extra descriptors found after it, and a link to
 * the alternate setting that owns it. That link is filled in by
 * UsbInterfaceDescriptorPeer.addEndpoint, which connections use to check that an endpoint belongs
 * to the active alternate setting.
 */
package com.welrator.libusb.peer;

import com.welrator.libusb.UsbDescriptor;
import com.welrator.libusb.descr.UsbEndpointDescriptor;
import com.welrator.libusb.descr.UsbInterfaceDescriptor;

public class UsbEndpointDescriptorPeer extends UsbEndpointDescriptor {

    /**
     * Stays null until the endpoint is added to an interface descriptor through addEndpoint.
     */
    protected UsbInterfaceDescriptor interfaceDescriptor = null;

    protected UsbEndpointDescriptorPeer(byte bEndpointAddress,
                                        byte bmAttributes,
                                        short wMaxPacketSize,
                                        byte bInterval,
                                        byte bRefresh,
                                        byte bSynchAddress) {

        super(bEndpointAddress, bmAttributes, wMaxPacketSize, bInterval, bRefresh, bSynchAddress);
    }

    /**
     * Null descriptors are ignored.
     */
    protected void addExtraDescriptor(UsbDescriptor descriptor){
        if (descriptor != null)
            extraDescriptors.add(descriptor);
    }

    protected UsbDescriptor removeExtraDescriptor(int index){
        return (UsbDescriptor)extraDescriptors.remove(index);
    }

    public UsbInterfaceDescriptor getUsbInterfaceDescriptor() {
        return interfaceDescriptor;
    }
}
