/*
 * Checks the device tree the library builds: busses by directory name, hubs and their children,
 * and the device, configuration, interface, endpoint, HID and raw descriptors of the loopback
 * device. It also tests findDevices and findAltInterfaces filtering, and the interactive Test
 * program's re-listing. The static helpers bus, count and loopback are reused by ConnectionTest.
 */
package com.welrator.libusb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.welrator.libusb.descr.UsbConfigDescriptor;
import com.welrator.libusb.descr.UsbDeviceDescriptor;
import com.welrator.libusb.descr.UsbEndpointDescriptor;
import com.welrator.libusb.descr.UsbHidDescriptor;
import com.welrator.libusb.descr.UsbInterfaceDescriptor;
import com.welrator.libusb.descr.UsbRawDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Enumeration;

import org.junit.Test;

/**
 * Lists the stand-in's devices in stubs/usbfs: bus 001 holds a hub with the loopback device
 * 0x1234:0x5678 on its port, bus 002 a hub alone.
 */
public class ListingTest
{
    static Usb usb = Driver.getUsbInstance();

    /**
     * Matches on directory name, not index, because the test does not rely on bus order. An
     * unknown name fails with an AssertionError.
     */
    static UsbBus bus(String dirName)
    {
        for (int i = 0; i < usb.getBussesCount(); i++)
            if (usb.getBus(i).getDirName().equals(dirName))
                return usb.getBus(i);
        throw new AssertionError("no bus " + dirName);
    }

    /**
     * This consumes the enumeration; the for-loop's update step calls nextElement, and the loop
     * stops once hasMoreElements is false.
     */
    static int count(Enumeration e)
    {
        int n = 0;
        for (; e.hasMoreElements(); e.nextElement())
            n++;
        return n;
    }

    static UsbDevice loopback()
    {
        // Takes the first match. On no match, nextElement returns null here, as the empty case
        // below shows, rather than throwing.
        return (UsbDevice)usb.findDevices((short)0x1234, (short)0x5678).nextElement();
    }

    @Test
    public void listsBussesDevicesAndDescriptors()
    {
        assertEquals(2, usb.getBussesCount());

        UsbBus bus = bus("001");
        assertEquals(1L, bus.getLocation());
        assertEquals(2, bus.getDevicesCount());
        UsbDevice hub = bus.getRootDevice();
        assertEquals("001", hub.getFileName());
        assertEquals(UsbDeviceDescriptor.USB_CLASS_HUB, hub.getDescriptor().getDeviceClass());
        assertEquals(1, hub.getChildrenCount());
        UsbDevice dev = hub.getChildren(0);
        // The hub's child must be one of the bus's two devices; which index it has is not fixed.
        assertTrue(dev == bus.getDevice(0) || dev == bus.getDevice(1));
        assertSame(bus, dev.getUsbBus());
        assertEquals(2, dev.getDevNum());
        assertEquals("002", dev.getFileName());

        UsbDeviceDescriptor d = dev.getDescriptor();
        assertEquals((short)0x1234, d.getVendorId());
        assertEquals((short)0x5678, d.getProductId());
        assertEquals(0x0200, d.getUSB());
        assertEquals(64, d.getMaxPacketSize());
        // This is the descriptor's string index (3), not the serial text, which ConnectionTest
        // reads as "0001".
        assertEquals(3, d.getSerialNumber());

        assertEquals(1, dev.getConfigsCount());
        UsbConfigDescriptor config = dev.getConfig(0);
        assertSame(dev, config.getUsbDevice());
        assertEquals(1, config.getConfigurationValue());
        // Also a string index; the text read through a connection is "Loopback Config".
        assertEquals(4, config.getConfiguration());
        assertEquals(50, config.getMaxPower());
        assertEquals(2, config.getInterfacesCount());
        assertEquals(1, config.getExtraDescriptorsCount());
        // A descriptor of type 0x24 is kept as raw bytes; its 5 data bytes are checked below.
        UsbRawDescriptor raw = (UsbRawDescriptor)config.getExtraDescriptor(0);
        assertEquals(0x24, raw.getDescriptorType());
        assertEquals(5, raw.getData().length);

        UsbInterface iface = config.getInterface(0);
        assertSame(config, iface.getUsbConfigDescriptor());
        assertEquals(2, iface.getAltSettingsCount());
        // Setting 0 has no endpoints, which is why the example program skips it.
        assertEquals(0, iface.getAltSetting(0).getEndpointsCount());
        UsbInterfaceDescriptor alt = iface.getAltSetting(1);
        assertSame(iface, alt.getUsbInterface());
        assertEquals(1, alt.getAlternateSetting());
        assertEquals(UsbInterfaceDescriptor.USB_CLASS_VENDOR_SPEC, alt.getInterfaceClass());
        // getInterface is the string index (5), distinct from getInterfaceNumber used for the HID
        // interface below.
        assertEquals(5, alt.getInterface());
        assertEquals(4, alt.getEndpointsCount());
        // Bit 7 (0x80) marks the IN direction, so 0x01/0x81 are endpoint 1 OUT/IN and 0x02/0x82
        // endpoint 2 OUT/IN.
        byte[] addresses = { 0x01, (byte)0x81, 0x02, (byte)0x82 };
        for (int i = 0; i < 4; i++) {
            UsbEndpointDescriptor ep = alt.getEndpoint(i);
            assertSame(alt, ep.getUsbInterfaceDescriptor());
            assertEquals(addresses[i], ep.getEndpointAddress());
            // Indices 0 and 1 must be bulk and 2 and 3 interrupt, never both.
            assertEquals(i < 2, ep.isBulk());
            assertEquals(i >= 2, ep.isInterrupt());
        }
        assertEquals(8, alt.getEndpoint(3).getMaxPacketSize());

        UsbInterfaceDescriptor hid = config.getInterface(1).getAltSetting(0);
        assertEquals(1, hid.getInterfaceNumber());
        assertEquals(UsbInterfaceDescriptor.USB_CLASS_HID, hid.getInterfaceClass());
        UsbHidDescriptor hidDescr = (UsbHidDescriptor)hid.getExtraDescriptor(0);
        // This is BCD-coded: 0x0111 is HID version 1.11.
        assertEquals(0x0111, hidDescr.getHID());
        assertEquals(1, hidDescr.getNumDescriptors());
        assertEquals((byte)0x83, hid.getEndpoint(0).getEndpointAddress());

        bus = bus("002");
        assertEquals(1, bus.getDevicesCount());
        assertSame(bus.getDevice(0), bus.getRootDevice());
        assertEquals(0, bus.getRootDevice().getChildrenCount());
    }

    @Test
    public void findsDevicesByVendorAndProduct()
    {
        assertEquals(1, count(usb.findDevices((short)0x1234, (short)0x5678)));
        // Zero acts as a wildcard. Vendor 0x1d6b with any product matches both hubs (2), any
        // vendor with product 0x5678 matches 1, and both zero matches all 3 devices.
        assertEquals(2, count(usb.findDevices((short)0x1d6b, (short)0)));
        assertEquals(1, count(usb.findDevices((short)0, (short)0x5678)));
        assertEquals(3, count(usb.findDevices((short)0, (short)0)));
        Enumeration none = usb.findDevices((short)0x1234, (short)0x0002);
        assertFalse(none.hasMoreElements());
        // An exhausted enumeration yields null from nextElement instead of NoSuchElementException.
        assertEquals(null, none.nextElement());
    }

    @Test
    public void findsAlternateSettingsByClass()
    {
        Enumeration hid = loopback().findAltInterfaces(UsbInterfaceDescriptor.USB_CLASS_HID, (byte)0, (byte)0);
        UsbInterfaceDescriptor alt = (UsbInterfaceDescriptor)hid.nextElement();
        assertEquals(1, alt.getInterfaceNumber());
        assertFalse(hid.hasMoreElements());
        // The two vendor-specific matches are settings 0 and 1 of interface 0, since interface 1
        // is HID and the configuration has only these two.
        assertEquals(2, count(loopback().findAltInterfaces(UsbInterfaceDescriptor.USB_CLASS_VENDOR_SPEC, (byte)0, (byte)0)));
        assertEquals(0, count(loopback().findAltInterfaces(UsbInterfaceDescriptor.USB_CLASS_AUDIO, (byte)0, (byte)0)));
    }

    @Test
    public void testProgramListsAgainAfterEnter()
    {
        // one Enter, then the input fails and the loop ends
        InputStream in = new InputStream() {
            // The stream returns one newline, then throws. With "-t", Test.main is expected to
            // list, wait for Enter, list again, and stop when the read fails.
            int reads = 0;
            public int read() throws IOException {
                if (reads++ == 0)
                    return '\n';
                throw new IOException("closed");
            }
        };
        // The originals are restored in finally so a failing main does not leave later tests
        // reading or printing through the replacements.
        InputStream stdin = System.in;
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setIn(in);
        // Autoflush is on so that everything printed is in the buffer once main returns.
        System.setOut(new PrintStream(printed, true));
        try {
            com.welrator.libusb.Test.main(new String[] { "-t" });
        } finally {
            System.setIn(stdin);
            System.setOut(stdout);
        }
        // Two listings split on their header into 3 parts, including the text before the first.
        // The limit -1 keeps a trailing empty part.
        String[] listings = printed.toString().split("USB Busses:", -1);
        assertEquals(printed.toString(), 3, listings.length);
        // The second listing must still show the loopback device and bus 002, proving the tree was
        // printed again.
        assertTrue(listings[2].contains("idVend=0x1234 idProd=0x5678"));
        assertTrue(listings[2].contains("dir=002"));
    }
}
