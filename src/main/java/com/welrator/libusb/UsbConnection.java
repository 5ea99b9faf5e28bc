package com.welrator.libusb;

import com.welrator.libusb.descr.UsbConfigDescriptor;
import com.welrator.libusb.descr.UsbEndpointDescriptor;
import com.welrator.libusb.descr.UsbInterfaceDescriptor;

import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * USB device connection implementation.
 * Depends on the concrete implementation.
 */
public abstract class UsbConnection
{
    protected UsbDevice device = null;
    /**
     * Timeouts are in milliseconds and start at 500 for both reads and writes.
     */
    protected long readTimeout  = 500;
    protected long writeTimeout = 500;

    protected UsbConnection(UsbDevice device)
    {
        this.device  = device;
    }

    /**
     * Get the used USB device
     */
    public UsbDevice getDevice()
    {
        return device;
    }

    /**
     * Close the associated usb device connection
     */
    public abstract void close();

    /**
     * Check that the connection is closed
     */
    public abstract boolean isClosed();

    /**
     * Check that the connection established
     */
    public final boolean isConnected()
    {
        // Defined only through isClosed(), so subclasses cannot make the two states disagree.
        return !isClosed();
    }

    /**
     * Get read timeout duration.
     */
    public long getReadTimeout()
    {
        return readTimeout;
    }

    /**
     * Set read timeout duration.
     * The timeout set on a particular value N,
     * means N miliseconds. The default value
     * of read timeout is 500 ms.
     */
    public void setReadTimeout(long timeout)
    {
        readTimeout = timeout;
    }

    /**
     * Get write timeout duration.
     */
    public long getWriteTimeout()
    {
        return writeTimeout;
    }

    /**
     * Set write timeout duration,
     * see setReadTimeout for details.
     */
    public void setWriteTimeout(long timeout)
    {
        writeTimeout = timeout;
    }

    /**
     * Get manufacturer string
     */
    public abstract String getManufacturerString();

    /**
     * Get product string
     */
    public abstract String getProductString();
 
    /**
     * Get serial number string
     */
    public abstract String getSerialNumberString();

    /**
     * Get configurations count.
     */
    public int getConfigsCount()
    {
        return device.getConfigsCount();
    }

    /**
     * Get configuration descriptor by configuration index
     */
    public UsbConfigDescriptor getConfig(int index)
    {
        return device.getConfig(index);
    }

    /**
     * Set configuration by configuration descriptor.
     */
    public abstract boolean setActiveConfiguration(UsbConfigDescriptor cfgDescr)
        throws IOException;

    /**
     * Set configuration by configuration index
     */
    public boolean setActiveConfiguration(int index)
        throws IOException
    {
        // A bad index fails in getConfig before the abstract setter is ever reached.
        return setActiveConfiguration(getConfig(index));
    }

    /**
     * Get actual active configuration descriptor.
     */
    public abstract UsbConfigDescriptor getActiveConfiguration()
        throws IOException;

    /**
     * Get actual active configuration string
     */
    public abstract String getActiveConfigurationString();

    /**
     * Get actuall interfaces count in the active configuartion
     */
    public int getInterfacesCount()
        throws IOException
    {
        UsbConfigDescriptor activeCnf = getActiveConfiguration();
        // With no active configuration this reports zero interfaces rather than failing.
        return (activeCnf != null) ? activeCnf.getInterfacesCount() : 0;
    }

    /**
     * Get interface of the active configuration by index.
     */
    public UsbInterface getInterface(int index)
        throws IOException
    {
        UsbConfigDescriptor activeCnf = getActiveConfiguration();
        // Returns null when no configuration is active; the index is checked only by the
        // configuration descriptor.
        return (activeCnf != null) ? activeCnf.getInterface(index) : null;
    }

    /**
     * Set active interface.
     */
    public abstract boolean setActiveInterface(UsbInterface iface)
        throws IOException;

    /**
     * Set active interface by interface index of the active configuration.
     */
    public boolean setActiveInterface(int index)
        throws IOException
    {
        // When no configuration is active, null is passed on to the abstract setter, and the
        // subclass decides what happens.
        return setActiveInterface(getInterface(index));
    }

    /**
     * Get active interface in the active configuration.
     */
    public abstract UsbInterface getActiveInterface()
        throws IOException;

    /**
     * Get alternate interfaces count for the active interface
     */
    public int getAltInterfacesCount()
        throws IOException
    {
        UsbInterface activeIface = getActiveInterface();
        // Alternate settings are counted only for the active interface, and the count is zero when
        // none is set.
        return (activeIface != null) ? activeIface.getAltSettingsCount() : 0;
    }

    /**
     * Get alternate interface descriptor of the active interface by index.
     */
    public UsbInterfaceDescriptor getAltInterface(int index)
        throws IOException
    {
        UsbInterface activeIface = getActiveInterface();
        return (activeIface != null) ? activeIface.getAltSetting(index) : null;
    }

    /**
     * Set alternate interface by interface descriptor.
     */
    public abstract boolean setActiveAltInterface(UsbInterfaceDescriptor altIfaceDescr)
        throws IOException;

    /**
     * Set alternate interface of the active interface by index.
     */
    public boolean setActiveAltInterface(int index)
        throws IOException
    {
        // A null from getAltInterface, when no interface is active, is passed to the subclass
        // unchanged.
        return setActiveAltInterface(getAltInterface(index));
    }

    /**
     * Get actual active alternate interface descriptor.
     */
    public abstract UsbInterfaceDescriptor getActiveAltInterface()
        throws IOException;

    /**
     * Get actual active interface string
     */
    public abstract String getActiveInterfaceString();

    /**
     * Get endpoints count for the active alternate interface.
     */
    public int getEndpointsCount()
        throws IOException
    {
        UsbInterfaceDescriptor activeIfaceDescr = getActiveAltInterface();
        // Endpoints come from the active alternate setting, not from the interface itself.
        return (activeIfaceDescr != null) ? activeIfaceDescr.getEndpointsCount() : 0;
    }

    /**
     * Get endpoint descriptor by endpoint index.
     */
    public UsbEndpointDescriptor getEndpoint(int index)
        throws IOException
    {
        UsbInterfaceDescriptor activeIfaceDescr = getActiveAltInterface();
        return (activeIfaceDescr != null) ? activeIfaceDescr.getEndpoint(index) : null;
    }

    /**
     * Read data from specified endpoint.
     */
    public abstract int read(UsbEndpointDescriptor endpoint, byte[] data, int offs, int len, long timeout)
        throws IOException;

    /**
     * Read data from specified endpoint.
     * Timeout set by last call of setReadTimeout().
     */
    public int read(UsbEndpointDescriptor endpoint, byte[] data, int offs, int len)
        throws IOException
    {
        // The field is read at call time, so a later setReadTimeout applies to every following
        // read.
        return read(endpoint, data, offs, len, readTimeout);
    }

    /**
     * Read data from specified endpoint.
     */
    public int read(UsbEndpointDescriptor endpoint, byte[] data, long timeout)
        throws IOException
    {
        // Reads into the whole array, starting at offset 0 and using data.length as the length; a
        // null array throws here.
        return read(endpoint, data, 0, data.length, timeout);
    }

    /**
     * Read data from specified endpoint.
     * Timeout set by last call of setReadTimeout().
     */
    public int read(UsbEndpointDescriptor endpoint, byte[] data)
        throws IOException
    {
        return read(endpoint, data, 0, data.length, readTimeout);
    }

    /**
     * Write data to specified endpoint.
     */
    public abstract int write(UsbEndpointDescriptor endpoint, byte[] data, int offs, int len, long timeout)
        throws IOException, SocketTimeoutException;

    /**
     * Write data to specified endpoint.
     * Timeout set by last call of setWriteTimeout().
     */
    public int write(UsbEndpointDescriptor endpoint, byte[] data, int offs, int len)
        throws IOException, SocketTimeoutException
    {
        // Write timeouts are kept apart from read timeouts, so changing one never affects the
        // other.
        return write(endpoint, data, offs, len, writeTimeout);
    }

    /**
     * Write data to specified endpoint.
     */
    public int write(UsbEndpointDescriptor endpoint, byte[] data, long timeout)
        throws IOException, SocketTimeoutException
    {
        return write(endpoint, data, 0, data.length, timeout);
    }

    /**
     * Write data to specified endpoint.
     * Timeout set by last call of setWriteTimeout().
     */
    public int write(UsbEndpointDescriptor endpoint, byte[] data)
        throws IOException, SocketTimeoutException
    {
        return write(endpoint, data, 0, data.length, writeTimeout);
    }
};
