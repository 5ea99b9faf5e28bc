/*
 * Holds the fields of a USB device descriptor and turns them into text. The constructor copies
 * each value and sets descriptorType; getters return most fields as raw signed values, and
 * getDeviceClassString maps the class code to a label through the class constants. Both toString
 * forms mask the 16-bit IDs and BCD version with 0xffff before printing them in hex.
 */
package com.welrator.libusb.descr;

import com.welrator.libusb.UsbDescriptor;

public class UsbDeviceDescriptor
    extends UsbDescriptor {

    // class definitions
    public static final byte USB_CLASS_PER_INTERFACE = (byte) 0;
    public static final byte USB_CLASS_AUDIO = (byte) 1;
    public static final byte USB_CLASS_COMM = (byte) 2;
    public static final byte USB_CLASS_HID = (byte) 3;
    public static final byte USB_CLASS_PRINTER = (byte) 7;
    public static final byte USB_CLASS_MASS_STORAGE = (byte) 8;
    public static final byte USB_CLASS_HUB = (byte) 9;
    public static final byte USB_CLASS_DATA = (byte)10;
    /**
     * Stored as a signed byte, so class code 0xFF equals -1; getDeviceClassString compares the
     * unmasked bDeviceClass against it, which matches because both sides are the same signed byte.
     */
    public static final byte USB_CLASS_VENDOR_SPEC = (byte)-1;

    /**
     * These fields are public and mutable, so callers can change them after construction; the
     * getters below return whatever they currently hold.
     */
    public short bcdUSB;            /* USB-Spec Version (BCD) */
    public byte bDeviceClass;       /* Class Code         */
    public byte bDeviceSubClass;    /* SubClass Code      */
    public byte bDeviceProtocol;    /* Protocol Code      */
    public byte bMaxPacketSize0;    /* Max Packet Size ep0*/
    public short idVendor;          /* Vendor ID          */
    public short idProduct;         /* Product ID         */
    public short bcdDevice;         /* Device Release No  */
    public byte iManufacturer;      /* Manufacturer Descr */
    public byte iProduct;           /* Product Descr      */
    public byte iSerialNumber;      /* SerialNumber Descr */

    /**
     * Protected, so instances come only from subclasses or this package; it fixes descriptorType
     * to the device type and stores each argument as given, with no range check.
     */
    protected UsbDeviceDescriptor(
        short bcdUSB, byte bDeviceClass, byte bDeviceSubClass,
        byte bDeviceProtocol, byte bMaxPacketSize0,
        short idVendor, short idProduct,
        short bcdDevice,
        byte iManufacturer, byte iProduct, byte iSerialNumber) {

        descriptorType = USB_DT_DEVICE;
        this.bcdUSB = bcdUSB;
        this.bDeviceClass = bDeviceClass;
        this.bDeviceSubClass = bDeviceSubClass;
        this.bDeviceProtocol = bDeviceProtocol;
        this.bMaxPacketSize0 = bMaxPacketSize0;
        this.idVendor = idVendor;
        this.idProduct = idProduct;
        this.bcdDevice = bcdDevice;
        this.iManufacturer = iManufacturer;
        this.iProduct = iProduct;
        this.iSerialNumber = iSerialNumber;
    }

    public short getUSB() { return bcdUSB; }

    public byte getDeviceClass() {  return bDeviceClass; }
    public byte getDeviceSubClass() { return bDeviceSubClass; }
    public byte getDeviceProtocol() { return bDeviceProtocol; }
    /**
     * Only this getter masks its field: a stored (byte)0x40 gives 64, and a value with the high
     * bit set still comes back positive instead of negative.
     */
    public int getMaxPacketSize() { return bMaxPacketSize0&0xff; }
    /**
     * idVendor and idProduct are signed shorts, so an ID such as 0x9ABC comes back negative; mask
     * with 0xffff to get 39612.
     */
    public short getVendorId() { return idVendor; }
    public short getProductId() { return idProduct; }
    public byte getManufacturer() { return iManufacturer; }
    public byte getProduct() { return iProduct; }
    public byte getSerialNumber() { return iSerialNumber; }

    public String getDeviceClassString() {
        // A class code with no constant here yields "Unknown".
        switch(bDeviceClass) {
            case USB_CLASS_PER_INTERFACE: return "PER_INTERFACE";
            case USB_CLASS_AUDIO: return "AUDIO";
            case USB_CLASS_COMM: return "COMM";
            case USB_CLASS_HID: return "HID";
            case USB_CLASS_PRINTER: return "PRINTER";
            case USB_CLASS_MASS_STORAGE: return "MASS_STORAGE";
            case USB_CLASS_HUB: return "HUB";
            case USB_CLASS_DATA: return "DATA";
            case USB_CLASS_VENDOR_SPEC: return "VENDOR_SPEC";
            default: return "Unknown";
        }
    }

    // type specific interface
    public String toString() {
        StringBuilder sb = new StringBuilder("UsbDeviceDescriptor[");

        // Masking before toHexString drops sign extension: bcdUSB 0x0200 prints as 200, and 0xffff
        // keeps a high-bit value to at most four hex digits.
        sb.append(" bcdUSB=0x").append(Integer.toHexString(bcdUSB&0xffff));
        sb.append(" class=").append(getDeviceClassString());
        sb.append(" subClass=0x").append(Integer.toHexString(bDeviceSubClass&0xff));
        sb.append(" proto=").append(bDeviceProtocol);
        sb.append(" maxPkt=").append(bMaxPacketSize0);
        sb.append(" idVend=0x").append(Integer.toHexString(idVendor&0xffff));
        sb.append(" idProd=0x").append(Integer.toHexString(idProduct&0xffff));
        sb.append(" ]");

        return sb.toString();
    }

    public String toString(String pfx) {
        StringBuilder sb = new StringBuilder();

        // Every line starts with pfx so the block nests inside a parent's indented output, such as
        // the interface listing of a configuration descriptor.
        sb.append(pfx).append("UsbDeviceDescriptor[\n");
        sb.append(pfx).append("  bcdUSB        = 0x").append(Integer.toHexString(bcdUSB&0xffff)).append("\n");
        sb.append(pfx).append("  Class         = ").append(getDeviceClassString()).append("\n");
        sb.append(pfx).append("  subClass      = 0x").append(Integer.toHexString(bDeviceSubClass&0xff)).append("\n");
        sb.append(pfx).append("  protocol      = ").append(bDeviceProtocol&0xff).append("\n");
        sb.append(pfx).append("  maxPacketSize = ").append(bMaxPacketSize0&0xff).append("\n");
        sb.append(pfx).append("  VendorId      = 0x").append(Integer.toHexString(idVendor&0xffff)).append("\n");
        sb.append(pfx).append("  ProductId     = 0x").append(Integer.toHexString(idProduct&0xffff)).append("\n");
        sb.append(pfx).append("  bcdDevice     = 0x").append(Integer.toHexString(bcdDevice&0xffff)).append("\n");
        sb.append(pfx).append("  iManufacturer = ").append(iManufacturer&0xff).append("\n");
        sb.append(pfx).append("  iProduct      = ").append(iProduct&0xff).append("\n");
        sb.append(pfx).append("  iSerialNumber = ").append(iSerialNumber&0xff).append("\n");
        sb.append(pfx).append("]");

        return sb.toString();
    }
}
