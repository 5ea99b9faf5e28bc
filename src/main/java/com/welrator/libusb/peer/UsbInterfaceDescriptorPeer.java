/*
 * Describes one alternate setting of an interface and links the tree in both directions. Adding an
 * endpoint sets that endpoint's owner to this descriptor, and the enclosing UsbInterfacePeer sets
 * usbInterface when it adds this one; connections follow these links from an endpoint up to its
 * device.
 */
package com.welrator.libusb.peer;

import com.welrator.libusb.UsbDescriptor;
import com.welrator.libusb.UsbInterface;
import com.welrator.libusb.descr.UsbEndpointDescriptor;
import com.welrator.libusb.descr.UsbInterfaceDescriptor;

public class UsbInterfaceDescriptorPeer extends UsbInterfaceDescriptor {

    /**
     * Set by UsbInterfacePeer.addAltSetting; stays null until then.
     */
    protected UsbInterface usbInterface = null;

    protected UsbInterfaceDescriptorPeer(byte bInterfaceNumber,
                                      byte bAlternateSetting,
                                      byte bInterfaceClass,
                                      byte bInterfaceSubClass,
                                      byte bInterfaceProtocol,
                                      byte iInterface) {

        super(bInterfaceNumber,
              bAlternateSetting,
              bInterfaceClass,
              bInterfaceSubClass,
              bInterfaceProtocol,
              iInterface);
    }

    /**
     * The cast requires a UsbEndpointDescriptorPeer; null is ignored, and each endpoint added gets
     * this descriptor as its owner.
     */
    protected void addEndpoint(UsbEndpointDescriptor descr){
        if (descr != null){
            ((UsbEndpointDescriptorPeer)descr).interfaceDescriptor = this;
            endpoints.add(descr);
        }
    }

    protected UsbEndpointDescriptor removeEndpoint(int index){
        return (UsbEndpointDescriptor)endpoints.remove(index);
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

    public UsbInterface getUsbInterface() {
        return usbInterface;
    }
}
