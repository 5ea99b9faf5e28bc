/*
 * Base descriptor holding a one-byte type code and turning it into a readable name for printing.
 * The constants are the standard USB descriptor type values. This class has no constructor that
 * sets descriptorType, so a subclass must assign the protected field or it stays 0 and prints as
 * "DT(0x0)".
 */
package com.welrator.libusb;

/**
 * Base USB descriptor class
 */

public class UsbDescriptor
{
// Standard device descriptor types
    public  static final byte USB_DT_DEVICE = (byte)0x01;
    public  static final byte USB_DT_CONFIG = (byte)0x02;
    public  static final byte USB_DT_STRING = (byte)0x03;
    public  static final byte USB_DT_INTERFACE = (byte)0x04;
    public  static final byte USB_DT_ENDPOINT = (byte)0x05;

// HID and hub descriptor types
    public  static final byte USB_DT_HID  = (byte)0x21;
    public  static final byte USB_DT_REPORT = (byte)0x22;
    public  static final byte USB_DT_PHYSICAL = (byte)0x23;
    public  static final byte USB_DT_HUB = (byte)0x29;

    /**
     * Descriptor type
     */
    protected byte descriptorType;

    /**
     * Get descriptor type
     */
    public byte getDescriptorType()
    {
        return descriptorType;
    }

    /**
     * Get descriptor type name
     */
    public String getDescriptorTypeString()
    {
        // A switch on a byte works here because every case is a compile-time byte constant.
        switch (descriptorType) {
            case USB_DT_DEVICE:
                return "DEVICE";
            case USB_DT_CONFIG:
                return "CONFIG";
            case USB_DT_STRING:
                return "STRING";
            case USB_DT_INTERFACE:
                return "INTERFACE";
            case USB_DT_ENDPOINT:
                return "ENDPOINT";
            case USB_DT_HID:
                return "HID";
            case USB_DT_REPORT:
                return "REPORT";
            case USB_DT_PHYSICAL:
                return "PHYSICAL";
            case USB_DT_HUB:
                return "HUB";
        }
        // Masking with 0xFF reads the byte as unsigned before it is turned into hex: (byte)0xA1 is
        // -95, which would print as "ffffffa1" without the mask but prints as "DT(0xa1)" with it.
        return "DT(0x" + Integer.toHexString(descriptorType & 0xFF) + ")";
    }

    public String toString(String shift)
    {
        StringBuilder sb = new StringBuilder();

        sb.append(shift);
        sb.append("UsbDescriptor[\n");
        sb.append(shift);
        sb.append("  Type=");
        sb.append(getDescriptorTypeString());
        sb.append("\n");
        sb.append(shift);
        sb.append("]");

        return sb.toString();
    }
};
