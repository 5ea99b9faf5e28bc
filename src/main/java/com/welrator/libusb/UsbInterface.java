package com.welrator.libusb;

import com.welrator.libusb.descr.UsbConfigDescriptor;
import com.welrator.libusb.descr.UsbInterfaceDescriptor;

import java.io.IOException;
import java.util.Vector;

/**
 * USB interface implementation.
 * The interface consists from vector of 
 * alternate settings.
 */

abstract public class UsbInterface
{
    /** Vector of alternate settings of UsbInterfaceDescriptors */
    protected Vector altSettings = new Vector();

    /** Constructing of the interface */
    protected UsbInterface()
    {
    }

    /**
     * Get the configuration descriptor this interface belongs to
     */
    public abstract UsbConfigDescriptor getUsbConfigDescriptor();

    /**
     * Connect to the usb interface
     */
    abstract public UsbConnection connect()
        throws IOException;

    /**
     * Get alternate settings count
     */
    public int getAltSettingsCount()
    {
        return altSettings.size();
    }

    /**
     * Get alternate setting descriptor by its index
     */
    public UsbInterfaceDescriptor getAltSetting(int n)
    {
        // Throws ArrayIndexOutOfBoundsException for n outside 0 to getAltSettingsCount() - 1, and
        // the cast fails if the vector holds other types.
        return (UsbInterfaceDescriptor)altSettings.get(n);
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder("UsbInterface[ ");
        sb.append("altSettings=");
        sb.append(altSettings);
        sb.append(" ]");

        return sb.toString();
    }

    public String toString(String shift)
    {
        StringBuilder sb = new StringBuilder();

        sb.append(shift);
        sb.append("UsbInterface[\n");
        sb.append(shift);
        sb.append("  altSettings = {\n");
        for (int j = 0; j < getAltSettingsCount(); j++) {
            // Each alternate setting is printed four spaces deeper than the interface.
            sb.append(getAltSetting(j).toString(shift + "    "));
            sb.append("\n");
        }
        sb.append(shift);
        sb.append("  }\n");
        sb.append(shift);
        sb.append("]");

        return sb.toString();
    }
};
