/*
 * Exercises UsbConnection against the loopback device found through ListingTest's helpers. It
 * covers connecting at device, interface and alternate-setting level, write-then-read round trips
 * with offsets, the read timeout, and the error messages for closed connections and wrong
 * endpoints, buffers or configurations. Each test stores its connection in one field, so the
 * @After method can close it.
 */
package com.welrator.libusb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welrator.libusb.descr.UsbEndpointDescriptor;
import com.welrator.libusb.descr.UsbInterfaceDescriptor;

import java.io.IOException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/**
 * Talks to the stand-in's loopback device: what is written on an OUT endpoint comes back
 * from the IN endpoint of the same number.
 */
public class ConnectionTest
{
    /**
     * One Usb instance is shared by all tests, so each test looks up descriptors again instead of
     * caching them.
     */
    static Usb usb = Driver.getUsbInstance();

    /**
     * Set by every test so close() can release the connection even when an assertion fails
     * halfway.
     */
    UsbConnection conn = null;

    @After
    public void close()
    {
        if (conn != null)
            conn.close();
    }

    static UsbInterface loopbackInterface()
    {
        // Interface 0 of configuration 0; its alternate setting 1 carries the four loopback
        // endpoints.
        return ListingTest.loopback().getConfig(0).getInterface(0);
    }

    @Test
    public void connectsToTheDevice() throws IOException
    {
        conn = ListingTest.loopback().connect();
        assertTrue(conn.isConnected());
        assertEquals("Example Corp", conn.getManufacturerString());
        assertEquals("Loopback Device", conn.getProductString());
        assertEquals("0001", conn.getSerialNumberString());
        // A plain device connection selects no configuration, so this is null.
        assertNull(conn.getActiveConfiguration());
    }

    @Test
    public void connectsToAnInterfaceAndAnAlternateSetting() throws IOException
    {
        UsbInterface iface = loopbackInterface();
        conn = usb.connect(iface);
        assertSame(iface.getUsbConfigDescriptor(), conn.getActiveConfiguration());
        assertSame(iface, conn.getActiveInterface());
        // Connecting to an interface rather than to one of its settings leaves no alternate
        // setting active.
        assertNull(conn.getActiveAltInterface());
        assertEquals("Loopback Config", conn.getActiveConfigurationString());
        // Closed by hand because conn is reassigned next, and @After only sees the last value.
        conn.close();

        UsbInterfaceDescriptor alt = iface.getAltSetting(1);
        conn = usb.connect(alt);
        assertSame(iface.getUsbConfigDescriptor(), conn.getActiveConfiguration());
        assertSame(iface, conn.getActiveInterface());
        assertSame(alt, conn.getActiveAltInterface());
        // The alt setting's four endpoints become the connection's endpoint list, indexed 0..3.
        assertEquals(4, conn.getEndpointsCount());
        assertEquals("Loopback Interface", conn.getActiveInterfaceString());
    }

    @Test
    public void bulkAndInterruptWritesAreReadBack() throws IOException
    {
        conn = usb.connect(loopbackInterface().getAltSetting(1));
        // endpoints 0 and 1 are bulk OUT and IN, 2 and 3 interrupt OUT and IN
        for (int i = 0; i < 4; i += 2) {
            byte[] sent = ("xxpacket " + i).getBytes();
            // Offset 2 skips the "xx" prefix. For "xxpacket 0" (10 bytes), 8 bytes are sent, and
            // write returns that count.
            assertEquals(sent.length - 2, conn.write(conn.getEndpoint(i), sent, 2, sent.length - 2));
            byte[] buf = new byte[32];
            // The read goes into buf starting at index 1, with room for 31 bytes; the 8 echoed
            // bytes land in buf[1..9).
            assertEquals(sent.length - 2, conn.read(conn.getEndpoint(i + 1), buf, 1, 31));
            // copyOfRange(buf, 1, sent.length - 1) is buf[1..9), the same length as the sent
            // payload sent[2..10).
            assertArrayEquals(Arrays.copyOfRange(sent, 2, sent.length), Arrays.copyOfRange(buf, 1, sent.length - 1));
            // buf[0] is never written, which shows read honoured the offset.
            assertEquals(0, buf[0]);
        }
    }

    @Test
    public void readWithNothingToReadGivesZeroAfterTheTimeout() throws IOException
    {
        conn = usb.connect(loopbackInterface().getAltSetting(1));
        long start = System.currentTimeMillis();
        // The three-argument read takes a timeout in milliseconds. Nothing was written, so it
        // returns 0 rather than throwing.
        assertEquals(0, conn.read(conn.getEndpoint(1), new byte[16], 200));
        // This checks that the read actually waited the full 200 ms before giving up.
        assertTrue(System.currentTimeMillis() - start >= 200);
    }

    @Test
    public void closedConnectionRefusesCalls() throws IOException
    {
        conn = usb.connect(loopbackInterface().getAltSetting(1));
        UsbEndpointDescriptor out = conn.getEndpoint(0);
        conn.close();
        assertTrue(conn.isClosed());
        // After close, the string getters return null, while getActiveConfiguration below throws
        // IOException.
        assertNull(conn.getActiveInterfaceString());
        try {
            conn.write(out, new byte[1]);
            fail("write on a closed connection");
        } catch (IOException e) {
            assertEquals("UsbConnection is closed!", e.getMessage());
        }
        try {
            conn.getActiveConfiguration();
            fail("call on a closed connection");
        } catch (IOException e) {
        }
    }

    @Test
    public void refusesEndpointsThatCannotCarryTheTransfer() throws IOException
    {
        UsbInterface iface = loopbackInterface();
        conn = usb.connect(iface.getAltSetting(1));
        try {
            conn.write(conn.getEndpoint(1), new byte[1]);
            fail("write to an IN endpoint");
        } catch (IOException e) {
            assertEquals("can't write to this endpoint!", e.getMessage());
        }
        // This is endpoint 0x83 of the HID interface 1. It is valid on the device but not part of
        // the active alternate setting.
        UsbEndpointDescriptor hidIn = iface.getUsbConfigDescriptor().getInterface(1).getAltSetting(0).getEndpoint(0);
        try {
            conn.read(hidIn, new byte[8]);
            fail("endpoint of an alternate setting that is not active");
        } catch (IOException e) {
            assertEquals("wrong endpoint, active altInterface not match!", e.getMessage());
        }
        try {
            // Offset 4 plus length 8 needs 12 bytes but the buffer holds 8. This fails as
            // IndexOutOfBoundsException, not IOException.
            conn.read(conn.getEndpoint(1), new byte[8], 4, 8);
            fail("offset plus length past the buffer");
        } catch (IndexOutOfBoundsException e) {
            assertEquals("buffer is too small", e.getMessage());
        }
    }

    @Test
    public void refusesAConfigurationOfAnotherDevice() throws IOException
    {
        conn = ListingTest.loopback().connect();
        UsbDevice hub = ListingTest.bus("002").getRootDevice();
        try {
            // The root hub's configuration comes from bus 002, a different device from the
            // connected one.
            conn.setActiveConfiguration(hub.getConfig(0));
            fail("configuration of another device");
        } catch (IOException e) {
            assertEquals("wrong configuration, device not match!", e.getMessage());
        }
        // The int overload with 0 is accepted on the same connection after the refusal.
        assertTrue(conn.setActiveConfiguration(0));
    }
}
