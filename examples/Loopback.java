/*
 * A single straight-line main that finds the device, picks a setting and connects to it, then
 * picks endpoints, does one write and one read, and closes. Each step uses what the step before
 * returned.
 */
import com.welrator.libusb.Driver;
import com.welrator.libusb.Usb;
import com.welrator.libusb.UsbConnection;
import com.welrator.libusb.UsbDevice;
import com.welrator.libusb.descr.UsbEndpointDescriptor;
import com.welrator.libusb.descr.UsbInterfaceDescriptor;

import java.util.Enumeration;

/**
 * Finds the loopback device 0x1234:0x5678, connects to its alternate setting with bulk
 * endpoints, writes the first argument and prints what it reads back.
 */
public class Loopback
{
    public static void main(String[] args) throws Exception
    {
        Usb usb = Driver.getUsbInstance();
        Enumeration devices = usb.findDevices((short)0x1234, (short)0x5678);
        if (!devices.hasMoreElements()) {
            System.out.println("No loopback device found");
            return;
        }
        UsbDevice device = (UsbDevice)devices.nextElement();

        // the vendor-specific alternate setting that has endpoints
        Enumeration alts = device.findAltInterfaces(UsbInterfaceDescriptor.USB_CLASS_VENDOR_SPEC, (byte)0, (byte)0);
        UsbInterfaceDescriptor alt = (UsbInterfaceDescriptor)alts.nextElement();
        // Alternate settings with no endpoints are skipped; on the test device, alt 0 has none and
        // alt 1 has four.
        while (alt.getEndpointsCount() == 0)
            alt = (UsbInterfaceDescriptor)alts.nextElement();

        UsbConnection conn = usb.connect(alt);
        System.out.println("Manufacturer: " + conn.getManufacturerString());
        System.out.println("Product:      " + conn.getProductString());
        System.out.println("Serial:       " + conn.getSerialNumberString());

        UsbEndpointDescriptor out = null, in = null;
        for (int i = 0; i < conn.getEndpointsCount(); i++) {
            UsbEndpointDescriptor ep = conn.getEndpoint(i);
            // The null checks keep the first matching bulk endpoint of each direction, so later
            // ones do not replace it.
            if (ep.isBulk() && ep.canWrite() && out == null)
                out = ep;
            if (ep.isBulk() && ep.canRead() && in == null)
                in = ep;
        }

        // With no argument, "hello" is sent. getBytes uses the platform default charset.
        byte[] line = (args.length > 0 ? args[0] : "hello").getBytes();
        conn.write(out, line);
        byte[] buf = new byte[256];
        // n is the byte count actually read, and may be 0 if nothing comes back before the read
        // gives up, which prints an empty echo.
        int n = conn.read(in, buf);
        System.out.println("Read back:    " + new String(buf, 0, n));
        conn.close();
    }
}
