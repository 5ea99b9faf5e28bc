/*
 * Holds one bus's directory name, location number, root device and device list, and renders them
 * as indented text. The constructor sets only the name and location; devices starts empty and
 * rootDevice null, and both are filled through their protected fields. The two-argument toString
 * nests each device's own toString(shift, shortForm) one level deeper, so a bus prints as a block
 * of device lines.
 */
package com.welrator.libusb;

import java.util.Vector;

/**
 * USB bus information representation
 */

public class UsbBus
{
    /**
     * Directory name where bus information located
     */
    protected String dirName = null;

    /**
     * Bus location
     */
    protected long   location = 0L;

    /**
     * Vector of the included devices
     */
    protected Vector devices = new Vector();

    /**
     * Root device
     */
    protected UsbDevice rootDevice = null;

    /**
     * Bus constructing consists only from getting dir name
     * and location number.
     */
    protected UsbBus(String dirName, long location)
    {
        this.dirName  = dirName;
        this.location = location;
    }

    public String getDirName()
    {
        return dirName;
    }

    public long getLocation()
    {
        return location;
    }

    public UsbDevice getRootDevice()
    {
        return rootDevice;
    }

    public int getDevicesCount()
    {
        return devices.size();
    }

    public UsbDevice getDevice(int n)
    {
        // Any n outside 0 to getDevicesCount() - 1 makes Vector.get throw
        // ArrayIndexOutOfBoundsException rather than return null.
        return (UsbDevice)devices.get(n);
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder("UsbBus[ ");
        sb.append("dir=");
        sb.append(dirName);
        sb.append(" loc=");
        sb.append(location);
        sb.append(" rootDevFile=");
        // rootDevice stays null until it is set, so this branch prints "null" instead of
        // dereferencing it.
        if (rootDevice != null)
            sb.append(rootDevice.fileName);
        else
            sb.append("null");
        sb.append(" devices=");
        // Vector.toString prints the list in brackets by calling each device's no-argument
        // toString.
        sb.append(devices);
        sb.append(" ]");

        return sb.toString();
    }

    public String toString(String shift)
    {
        // The one-argument form defaults to the long multi-line layout, unlike
        // UsbDevice.toString(String), which defaults to the short one.
        return toString(shift, false);
    }

    public String toString(String shift, boolean shortForm)
    {
        StringBuilder sb = new StringBuilder();

        // The short form prints a one-line header, then each device on its own line indented two
        // spaces deeper, and passes shortForm down so devices print in one line too.
        if (shortForm) {
            sb.append(shift);
            sb.append("UsbBus[ ");
            sb.append("dir=");
            sb.append(dirName);
            sb.append(" loc=");
            sb.append(location);
            sb.append(" devices={\n");
            for (int j = 0; j < getDevicesCount(); j++) {
                sb.append(getDevice(j).toString(shift + "  ", shortForm));
                sb.append("\n");
            }
            sb.append(shift);
            sb.append("} ]");
        } else {
            sb.append(shift);
            sb.append("UsbBus[\n");
            sb.append(shift);
            sb.append("  dir     = ");
            sb.append(dirName);
            sb.append("\n");
            sb.append(shift);
            sb.append("  loc     = ");
            sb.append(location);
            sb.append("\n");
            sb.append(shift);
            sb.append("  devices = {\n");
            for (int j = 0; j < getDevicesCount(); j++) {
                // Devices sit two spaces deeper than the "devices = {" line, so a shift of "\t"
                // gives each device the prefix "\t    ".
                sb.append(getDevice(j).toString(shift + "    ", shortForm));
                sb.append("\n");
            }
            sb.append(shift);
            sb.append("  }\n");
            sb.append(shift);
            sb.append("]");
        }

        return sb.toString();
    }
};
