/*
 * Holds the values of a USB endpoint descriptor and decodes its address and attributes bytes with
 * the bit-mask constants. canRead and canWrite test the endpoint number and direction bit, the is*
 * methods test the two transfer-type bits, and getAttributesString adds synchronization and usage
 * labels only for isochronous endpoints. Subclasses supply the owning interface descriptor, and
 * the extra-descriptor list is read through index accessors that cast each element.
 */
package com.welrator.libusb.descr;

import com.welrator.libusb.UsbDescriptor;

import java.util.Vector;

public abstract class UsbEndpointDescriptor
    extends UsbDescriptor {
    // endpoint address and masks
    public static final byte USB_ENDPOINT_ADDRESS_MASK = (byte)0x0f;
    /**
     * The 0x80 constants are negative bytes; in the & and == tests below both operands widen to
     * int with the same sign extension, so 0x81 & 0x80 still equals USB_ENDPOINT_DIR_IN.
     */
    public static final byte USB_ENDPOINT_DIR_MASK = (byte)0x80;
    public static final byte USB_ENDPOINT_DIR_OUT = (byte)0x00;
    public static final byte USB_ENDPOINT_DIR_IN = (byte)0x80;

    // endpoint attributes masks
    public static final byte USB_ENDPOINT_TYPE_MASK = 0x03;
    public static final byte USB_ENDPOINT_TYPE_CONTROL = 0x00;
    public static final byte USB_ENDPOINT_TYPE_ISOCHRONOUS = 0x01;
    public static final byte USB_ENDPOINT_TYPE_BULK = 0x02;
    public static final byte USB_ENDPOINT_TYPE_INTERRUPT = 0x03;
    /**
     * Synch and usage masks matter only for isochronous endpoints; getAttributesString reads them
     * only when isIsochronous() is true.
     */
    public static final byte USB_SYNCH_TYPE_MASK= 0x0c;
    public static final byte USB_SYNCH_TYPE_NOSYNCH = 0x00;
    public static final byte USB_SYNCH_TYPE_ASYNCH  = 0x04;
    public static final byte USB_SYNCH_TYPE_ADAPTIVE= 0x08;
    public static final byte USB_SYNCH_TYPE_SYNCH   = 0x0c;
    public static final byte USB_USAGE_TYPE_MASK    = 0x30;
    public static final byte USB_USAGE_TYPE_DATA    = 0x00;
    public static final byte USB_USAGE_TYPE_FEEDBACK= 0x10;
    public static final byte USB_USAGE_TYPE_EXPFEEDBACKDATA= 0x20;
    public static final byte USB_USAGE_TYPE_RESERVED= 0x30;

    /**
     * Bit 0..3: EndpointNumber
     * Bit 4..6: Reserved
     * Bit 7: Direction 0=Out 1=In
     */
    protected byte bEndpointAddress;
    /**
     * Bit 0..1: TransferType
     * Bit 2..3: IsoOnly: synchronization type
     * Bit 4..5: IsoOnly: usage type
     * Bit 6..7: reserved
     * TransferType: 0=Control 1=Isochron 2=Bulk 3=Interrupt
     */
    protected byte bmAttributes;
    /**
     * Bulk: MaxPacketSize
     * Isochron: TotalPacketSize
     */
    protected short wMaxPacketSize;
    /**
     * Bulk: Max NAK rate
     * Interrupt: Poll interval (milliseconds)
     * Isochron: must be 1
     */
    protected byte bInterval;
    /**
     * Isochronous: refresh time in  2^n milliseconds
     */
    protected byte bRefresh;
    /**
     * used for isochron, indicate the endpoint addresses of synch information
     */
    protected byte bSynchAddress;

    /**
     * Raw Vector; getExtraDescriptor casts each element to UsbDescriptor.
     */
    protected Vector extraDescriptors = new Vector();

    /**
     * Sets descriptorType to the endpoint type and stores every argument as given, with no range
     * or consistency check.
     */
    protected UsbEndpointDescriptor(
        byte bEndpointAddress, byte bmAttributes, short wMaxPacketSize,
        byte bInterval, byte bRefresh, byte bSynchAddress) {
        descriptorType = USB_DT_ENDPOINT;
        this.bEndpointAddress = bEndpointAddress;
        this.bmAttributes = bmAttributes;
        this.wMaxPacketSize = wMaxPacketSize;
        this.bInterval = bInterval;
        this.bRefresh = bRefresh;
        this.bSynchAddress = bSynchAddress;
    }

    public abstract UsbInterfaceDescriptor getUsbInterfaceDescriptor();

    // access possibilities
    public byte getEndpointAddress() {
        return bEndpointAddress;
    }

    public byte getAttributes() {
        return bmAttributes;
    }

    public int getMaxPacketSize() {
        // Masking with 0xffff yields 0..65535; a stored (short)0x8000 returns 32768 rather than
        // -32768.
        return wMaxPacketSize&0xffff;
    }

    public byte getInterval() {
        return bInterval;
    }

    public byte getRefresh() {
        return bRefresh;
    }

    public byte getSynchAddress() {
        return bSynchAddress;
    }

    public boolean canRead() {
        // Endpoint number 0 counts as both readable and writable whatever its direction bit;
        // otherwise bit 7 decides. Address 0x81 (endpoint 1, IN) reads but does not write, 0x02
        // writes but does not read, and 0x00 does both.
        return ((bEndpointAddress&USB_ENDPOINT_ADDRESS_MASK)==0x00) ||
            (bEndpointAddress&USB_ENDPOINT_DIR_MASK)==USB_ENDPOINT_DIR_IN;
    }

    public boolean canWrite() {
        return ((bEndpointAddress&USB_ENDPOINT_ADDRESS_MASK)==0x00) ||
            (bEndpointAddress&USB_ENDPOINT_DIR_MASK)==USB_ENDPOINT_DIR_OUT;
    }

    public boolean isControl() {
        // Each type test looks only at bits 0..1, so exactly one of isControl, isIsochronous,
        // isBulk and isInterrupt is true for any attributes byte.
        return (bmAttributes&USB_ENDPOINT_TYPE_MASK) == USB_ENDPOINT_TYPE_CONTROL;
    }

    public boolean isIsochronous() {
        return (bmAttributes&USB_ENDPOINT_TYPE_MASK) == USB_ENDPOINT_TYPE_ISOCHRONOUS;
    }

    public boolean isBulk() {
        return (bmAttributes&USB_ENDPOINT_TYPE_MASK) == USB_ENDPOINT_TYPE_BULK;
    }

    public boolean isInterrupt() {
        return (bmAttributes&USB_ENDPOINT_TYPE_MASK) == USB_ENDPOINT_TYPE_INTERRUPT;
    }

    public int getExtraDescriptorsCount() {
        return extraDescriptors.size();
    }

    public UsbDescriptor getExtraDescriptor(int idx) {
        return(UsbDescriptor)extraDescriptors.get(idx);
    }

    public String getAttributesString() {
        StringBuilder sb = new StringBuilder("0x");
        sb.append(Integer.toHexString(bmAttributes&0xff));

        sb.append("(");
        // The two-bit mask gives 0..3, so one of the four cases always matches.
        switch(bmAttributes&USB_ENDPOINT_TYPE_MASK) {
            case USB_ENDPOINT_TYPE_CONTROL: sb.append("CTRL"); break;
            case USB_ENDPOINT_TYPE_ISOCHRONOUS: sb.append("ISOCHR"); break;
            case USB_ENDPOINT_TYPE_BULK: sb.append("BULK"); break;
            case USB_ENDPOINT_TYPE_INTERRUPT: sb.append("INTR"); break;
        }

        if (isIsochronous()) {
            switch(bmAttributes&USB_SYNCH_TYPE_MASK) {
                case USB_SYNCH_TYPE_NOSYNCH: sb.append(";NoSynch"); break;
                case USB_SYNCH_TYPE_ASYNCH: sb.append(";Asynch"); break;
                case USB_SYNCH_TYPE_ADAPTIVE: sb.append(";Adaptive"); break;
                case USB_SYNCH_TYPE_SYNCH: sb.append(";Synch"); break;
            }

            // Usage 0x30 has no case and adds nothing. Example: attributes 0x05 is type 1 with
            // synch bits 0x04 and usage 0, giving 0x5(ISOCHR;Asynch;Data).
            switch(bmAttributes&USB_USAGE_TYPE_MASK) {
                case USB_USAGE_TYPE_DATA: sb.append(";Data"); break;
                case USB_USAGE_TYPE_FEEDBACK: sb.append(";Feedback"); break;
                case USB_USAGE_TYPE_EXPFEEDBACKDATA: sb.append(";ExpFeedbackData"); break;
            }
        }
        sb.append(")");

        return sb.toString();
    }

    // type specific interface
    public String toString() {
        StringBuilder sb = new StringBuilder("UsbEndpointDescriptor[");

        // The single-line form prints the address in decimal, while toString(pfx) prints it in
        // hex, so 0x81 shows as 129 here.
        sb.append(" addrs=").append(bEndpointAddress&0xff);
        sb.append(" attribs=0x").append(Integer.toHexString(bmAttributes&0xff));
        sb.append(" maxPacketSize=").append(wMaxPacketSize&0xffff);
        sb.append(" interval=").append(bInterval&0xff);
        sb.append(" refresh=").append(bRefresh&0xff);
        sb.append(" synchAddr=").append(bSynchAddress&0xff);
        sb.append(" ]");

        return sb.toString();
    }

    public String toString(String pfx) {
        StringBuilder sb = new StringBuilder();

        sb.append(pfx).append("UsbEndpointDescriptor[\n");
        sb.append(pfx).append("  endpointAddrs = 0x").append(Integer.toHexString(bEndpointAddress&0xff));
        // Direction comes from bit 7 alone, so endpoint 0 prints as OUT here even though canRead
        // also reports it readable.
        if ((bEndpointAddress&USB_ENDPOINT_DIR_MASK)==USB_ENDPOINT_DIR_IN)
            sb.append("(IN)\n");
        else
            sb.append("(OUT)\n");
        sb.append(pfx).append("  bmAttributes  = ").append(getAttributesString()).append("\n");
        sb.append(pfx).append("  maxPacketSize = ").append(wMaxPacketSize&0xffff).append("\n");
        sb.append(pfx).append("  interval      = ").append(bInterval&0xff).append("\n");
        sb.append(pfx).append("  refresh       = ").append(bRefresh&0xff).append("\n");
        sb.append(pfx).append("  synchAddress  = ").append(bSynchAddress&0xff).append("\n");
        sb.append(pfx).append("]");

        return sb.toString();
    }
}
