package com.welrator.libusb;

import com.welrator.libusb.descr.UsbConfigDescriptor;
import com.welrator.libusb.descr.UsbDeviceDescriptor;
import com.welrator.libusb.descr.UsbInterfaceDescriptor;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Usb device implementation
 *
 * USB device information is hierarchical and 
 * consists from the device descriptor and vector 
 * of the configuration descriptors. The device 
 * descriptor represents the device hi- and 
 * low-level information, and configuration descriptors
 * - the interfaces and endpoints representation. 
 */

abstract public class UsbDevice
{
    /**
     * Device identifier.
     * Device number on the BUS.
     */
    protected int    devNum = 0;

    /**
     * Filename where full device descriptor is located.
     */
    protected String fileName = null;

    /**
     * Full descriptor of the device itself
     */
    protected UsbDeviceDescriptor descriptor = null;

    /**
     * Configurations of the device.
     * Vector of the UsbConfigDescriptor
     */
    protected Vector configs = new Vector();

    /**
     * Vector of the connected to this device children.
     */
    protected Vector children = new Vector();

    /**
     * Constructing of the device from its number,
     * descriptor file name and device descriptor.
     */
    protected UsbDevice(int devNum, String fileName, 
                        UsbDeviceDescriptor descriptor)
    {
        this.devNum     = devNum;
        this.fileName   = fileName;
        this.descriptor = descriptor;
    }

    /**
     * Get device number on the bus
     */
    public int getDevNum()
    {
        return devNum;
    }

    /**
     * Get file name of device full descriptor
     */
    public String getFileName()
    {
        return fileName;
    }

    /**
     * Get device descriptor
     */
    public UsbDeviceDescriptor getDescriptor()
    {
        return descriptor;
    }

    /**
     * Get number of configurations descriptors
     */
    public int getConfigsCount()
    {
        return configs.size();
    }

    /**
     * Get configuration descriptor by index of configurations
     */
    public UsbConfigDescriptor getConfig(int n)
    {
        return (UsbConfigDescriptor)configs.get(n);
    }

    /**
     * Get number of connected children.
     * The number of children devices can dynamically changed.
     */
    public int getChildrenCount()
    {
        return children.size();
    }

    /**
     * Get children by its number
     */
    public UsbDevice getChildren(int n)
    {
        // Out-of-range indexes at the top end return null instead of throwing, but a negative n
        // still throws.
        return (n < children.size()) ?
             (UsbDevice)children.get(n) : null;
    }

    /**
     * Get bus to which this device is associated
     */
    abstract public UsbBus getUsbBus();

    /**
     * Connect to the usb device
     */
    abstract public UsbConnection connect()
        throws IOException;

    /**
     * Internal class for iterating through alternate interfaces
     */
    protected class InterfaceEnumeration implements Enumeration
    {
        /** interface parameters to match */
        protected byte usbClass;
        protected byte usbSubClass;
        protected byte usbProtocol;

        /** cursor data */
        protected int configIndex = 0;
        protected int ifaceIndex = 0;
        protected int ifaceAltIndex = 0;

        protected UsbInterfaceDescriptor iface = null;

        protected InterfaceEnumeration(byte usbClass, byte usbSubClass, byte usbProtocol)
        {
            this.usbClass = usbClass;
            this.usbSubClass = usbSubClass;
            this.usbProtocol = usbProtocol;
            // The first match is looked up ahead of time, so hasMoreElements needs only a null
            // check.
            iface = _next();
        }

        public boolean hasMoreElements()
        {
            return iface != null;
        }

        public Object nextElement()
        {
            Object res = iface;
            // After the end is reached, nextElement keeps returning null and never throws
            // NoSuchElementException.
            if (iface != null)
                iface = _next();
            return res;
        }

        protected UsbInterfaceDescriptor _next()
        {
            // The cursor walks configurations, then interfaces, then alternate settings, and
            // resets the inner indexes whenever an outer one moves on.
            while (configIndex < getConfigsCount()) {
                UsbConfigDescriptor conf = getConfig(configIndex);
                if (ifaceIndex >= conf.getInterfacesCount()) {
                    configIndex++;
                    ifaceIndex = 0;
                    ifaceAltIndex = 0;
                    continue;
                }
                UsbInterface _iface = conf.getInterface(ifaceIndex);
                if (ifaceAltIndex >= _iface.getAltSettingsCount()) {                    
                    ifaceIndex++;
                    ifaceAltIndex = 0;
                    continue;
                }
                UsbInterfaceDescriptor ifaceAlt = _iface.getAltSetting(ifaceAltIndex);
                // A zero filter value matches anything, so a search for class, subclass or
                // protocol 0 itself is not possible.
                if (usbClass != 0 && usbClass != ifaceAlt.getInterfaceClass()) {
                    ifaceAltIndex++;
                    continue;
                }
                if (usbSubClass != 0 && usbSubClass != ifaceAlt.getInterfaceSubClass()) {
                    ifaceAltIndex++;
                    continue;
                }
                if (usbProtocol != 0 && usbProtocol != ifaceAlt.getInterfaceProtocol()) {
                    ifaceAltIndex++;
                    continue;
                }
                // The cursor moves forward before returning, so the next call starts after this
                // match.
                ifaceAltIndex++;
                return ifaceAlt;
            }
            return null;
        };
    }

    public Enumeration findAltInterfaces(byte usbClass, byte usbSubClass, byte usbProtocol)
    {
        // The enumeration reads the live configs vector, so changing it during iteration can skip
        // or repeat entries.
        return new InterfaceEnumeration(usbClass, usbSubClass, usbProtocol);
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder("UsbDevice[ ");
        sb.append("devNum=");
        sb.append(devNum);
        sb.append(" file=");
        sb.append(fileName);
        sb.append(" descr=");
        sb.append(descriptor);
        sb.append(" configs=");
        sb.append(configs);
        sb.append(" children=");
        sb.append(children);
        sb.append(" ]");

        return sb.toString();
    }

    public String toString(String shift)
    {
        // Unlike UsbBus, a single shift argument gives the short form here.
        return toString(shift, true);
    }

    public String toString(String shift, boolean shortForm)
    {
        StringBuilder sb = new StringBuilder();

        if (shortForm) {
            sb.append(shift);
            sb.append("UsbDevice[ ");
            sb.append("devNum=");
            sb.append(devNum);
            sb.append(" file=");
            sb.append(fileName);
            sb.append(" descr=");
            // The descriptor must not be null here, or both forms throw.
            sb.append(descriptor.toString());
            sb.append(" ]");
        } else {
            sb.append(shift);
            sb.append("UsbDevice[\n");
            sb.append(shift);
            sb.append("  devNum  = ");
            sb.append(devNum);
            sb.append("\n");
            sb.append(shift);
            sb.append("  file    = ");
            sb.append(fileName);
            sb.append("\n");
            sb.append(descriptor.toString(shift + "  "));
            sb.append("\n");
            sb.append(shift);
            sb.append("  configs = {\n");
            for (int j = 0; j < getConfigsCount(); j++) {
                sb.append(getConfig(j).toString(shift + "    "));
                sb.append("\n");
            }
            sb.append(shift);
            sb.append("  }\n");
            sb.append(shift);
            sb.append("  children = {\n");
            for (int j = 0; j < getChildrenCount(); j++) {
                sb.append(shift);
                sb.append("    file = ");
                // Children are listed only by file name, so the device tree is not printed again.
                sb.append(getChildren(j).getFileName());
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
