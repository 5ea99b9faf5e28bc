/*
 * Keeps the values of a USB configuration descriptor as raw signed bytes, along with interface and
 * extra-descriptor lists that nothing in this class fills, and turns them into text. The getters
 * hand back the bytes unchanged, while both toString forms mask with 0xff so values print
 * unsigned. toString(pfx) builds an indented block and nests each interface's and each extra
 * descriptor's own toString(String) output four spaces deeper, going through the count and get
 * accessors rather than the lists directly.
 */
package com.welrator.libusb.descr;

import com.welrator.libusb.UsbDescriptor;
import com.welrator.libusb.UsbDevice;
import com.welrator.libusb.UsbInterface;

import java.util.Vector;

public abstract class UsbConfigDescriptor
    extends UsbDescriptor {
    protected byte bConfigurationValue;
    protected byte iConfiguration;
    protected byte bmAttributes;
    protected byte bMaxPower;

    /**
     * Raw Vector expected to hold UsbInterface objects; getInterface casts each element, so
     * anything else stored here fails with ClassCastException when read back.
     */
    protected Vector interfaces = new Vector();
    protected Vector extraDescriptors = new Vector();

    protected UsbConfigDescriptor(byte confValue, byte conf, byte attrib, byte maxPower) {
        descriptorType = USB_DT_CONFIG;
        bConfigurationValue = confValue;
        iConfiguration = conf;
        bmAttributes = attrib;
        bMaxPower = maxPower;
    }

    public abstract UsbDevice getUsbDevice();

    // access possibilities
    public byte getConfigurationValue() {
        return bConfigurationValue;
    }

    public byte getConfiguration() {
        return iConfiguration;
    }

    public byte getAttributes() {
        return bmAttributes;
    }

    public byte getMaxPower() {
        return bMaxPower;
    }

    public int getInterfacesCount() {
        return interfaces.size();
    }

    public UsbInterface getInterface(int idx) {
        return (UsbInterface)interfaces.get(idx);
    }

    public int getExtraDescriptorsCount() {
        return extraDescriptors.size();
    }

    public UsbDescriptor getExtraDescriptor(int idx) {
        return (UsbDescriptor)extraDescriptors.get(idx);
    }

    public String getAttributesString() {
        StringBuilder sb = new StringBuilder("0x");
        // Masking with 0xff keeps a set high bit from sign-extending: 0xC0 as a byte is -64, which
        // would print as ffffffc0 without the mask.
        sb.append(Integer.toHexString(bmAttributes&0xff));

        sb.append("(");
        // Bit 0x40 chooses the power label and bit 0x20 the wakeup label, so attributes 0xA0 give
        // 0xa0(USB-POWER;REMOTE-WAKEUP).
        if ((bmAttributes&0x40)!=0)
            sb.append("SELF-POWER");
        else
            sb.append("USB-POWER");
        if ((bmAttributes&0x20)!=0)
            sb.append(";REMOTE-WAKEUP");
        else
            sb.append(";ALWAYS-ON");
        sb.append(")");

        return sb.toString();
    }

    // type specific interface
    public String toString() {
        StringBuilder sb = new StringBuilder("UsbConfigDescriptor[ ");

        sb.append("confVal=").append(bConfigurationValue&0xff);
        sb.append(" conf=").append(iConfiguration&0xff);
        sb.append(" attr=").append(bmAttributes&0xff);
        sb.append(" maxPower=").append(bMaxPower&0xff);
        sb.append(" interfaces=").append(interfaces);
        sb.append(" extraDescr=").append(extraDescriptors);

        sb.append(" ]");
        return sb.toString();
    }

    public String toString(String pfx) {
        StringBuilder sb = new StringBuilder();

        sb.append(pfx).append("UsbConfigDescriptor[\n");
        sb.append(pfx).append("  confValue     = ").append(bConfigurationValue&0xff).append("\n");
        sb.append(pfx).append("  configuration = ").append(iConfiguration&0xff).append("\n");
        sb.append(pfx).append("  attributes    = ").append(getAttributesString()).append("\n");
        // The raw value counts 2 mA units, so a stored byte of 0xFA (250 unsigned) prints as
        // 500mA.
        sb.append(pfx).append("  maxPower      = ").append(2*(bMaxPower&0xff)).append("mA\n");
        sb.append(pfx).append("  interfaces    = {\n");
        for(int i=0; i<getInterfacesCount(); i++)
            sb.append(getInterface(i).toString(pfx+"    ")).append("\n");
        sb.append(pfx).append("  }\n");
        sb.append(pfx).append("  extraDescript = {\n");
        for(int i=0; i<getExtraDescriptorsCount(); i++)
            sb.append(getExtraDescriptor(i).toString(pfx+"    ")).append("\n");
        sb.append(pfx).append("  }\n");
        sb.append(pfx).append("]");

        return sb.toString();
    }
}
