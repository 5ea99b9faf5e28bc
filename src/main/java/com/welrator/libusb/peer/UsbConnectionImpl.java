/*
 * Wraps one native device handle as a connection and keeps the selection that transfers depend on:
 * a configuration, an interface, and the alternate setting whose interface number is claimed on
 * the device. A caller first picks a configuration, then an interface, then an alternate setting
 * with setActiveAltInterface; read and write accept only endpoints of that alternate setting.
 * Choosing a new configuration, interface or alternate setting releases any interface claimed
 * before. The handle value 0 marks the connection closed, and the read-write lock lets close wait
 * for transfers that are still using the handle.
 */
package com.welrator.libusb.peer;

import com.welrator.libusb.UsbConnection;
import com.welrator.libusb.UsbDevice;
import com.welrator.libusb.UsbInterface;
import com.welrator.libusb.descr.UsbConfigDescriptor;
import com.welrator.libusb.descr.UsbEndpointDescriptor;
import com.welrator.libusb.descr.UsbInterfaceDescriptor;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class UsbConnectionImpl extends UsbConnection {

    /**
     * Native handle; 0 means closed, and only close sets it to 0, so every operation checks it
     * through checkConnection or isClosed before use.
     */
    protected long handle;
    protected UsbConfigDescriptor activeConfiguration = null;
    /**
     * Only recorded; selecting it makes no native call.
     */
    protected UsbInterface activeInterface = null;
    /**
     * Set only after the native claim of its interface number succeeds and cleared after each
     * release, so a non-null value means that interface is claimed.
     */
    protected UsbInterfaceDescriptor activeAltInterface = null;

    /** Transfers hold its read lock while they use the handle; close takes its write lock. */
    protected final ReentrantReadWriteLock transferLock = new ReentrantReadWriteLock();

    /**
     * These three strings are read once in the constructor and stay null when the device
     * descriptor gives index 0 for them.
     */
    protected String productString = null;
    protected String manufacturerString = null;
    protected String serialNumberString = null;

    /**
     * Messages whose level is at most this value are printed; at 1, failures (level 1) show and
     * progress messages (level 2) do not.
     */
    protected static int DEBUG_LEVEL = 1;

    protected UsbConnectionImpl(UsbDevice Device,long aHandle) {

        super(Device);

        handle = aHandle;

        if (!isClosed()){

            // A string index is a byte, so it is masked with 0xFF before the lookup: (byte)0x80 is
            // -128 as a Java byte but becomes index 128.
            byte index = Device.getDescriptor().getManufacturer();
            if (index != 0) {
                manufacturerString = LibUsbPeer.getStringSimple(aHandle, index&0xFF);
                debug(2, "manufacturer="+manufacturerString);
            }

            index = Device.getDescriptor().getProduct();
            if (index != 0) {
                productString = LibUsbPeer.getStringSimple(aHandle, index&0xFF);
                debug(2, "product="+productString);
            }

            index = Device.getDescriptor().getSerialNumber();
            if (index != 0) {
                serialNumberString = LibUsbPeer.getStringSimple(aHandle, index&0xFF);
                debug(2, "serial="+serialNumberString);
            }

        }
    }

    /**
     * Synchronized like the handle swap in close, so this sees either the open handle or 0.
     */
    private final synchronized void checkConnection() throws IOException {
        if (handle == 0)
            throw new IOException("UsbConnection is closed!");
    }

    public void close() {
        long tmphandle;

        // The handle is swapped to 0 under the lock so that only one caller gets the nonzero value
        // and the native close runs at most once; the write lock waits for transfers in progress.
        transferLock.writeLock().lock();
        synchronized (this) {
            tmphandle = handle;
            handle = 0;
        }
        transferLock.writeLock().unlock();

        // Only the caller that read a nonzero handle in the swap gets here, so the release and the
        // native close run once.
        if (tmphandle != 0){

            debug(2,"close");

            // The claimed interface is released before the handle itself is closed.
            if (activeAltInterface != null){
                debug(2,"release interface");
                LibUsbPeer.releaseInterface(tmphandle,activeAltInterface.getInterfaceNumber()&0xFF);
                activeAltInterface = null;
            }

            LibUsbPeer.close(tmphandle);

        }
    }

    public final synchronized boolean isClosed() {
        return (handle == 0);
    }

    public String getManufacturerString() {
        return manufacturerString;
    }

    public String getProductString() {
        return productString;
    }

    public String getSerialNumberString() {
        return serialNumberString;
    }

    public boolean setActiveConfiguration(UsbConfigDescriptor config) throws IOException {
        checkConnection();

        if (config == null)
            throw new NullPointerException("config");

        if (!config.getUsbDevice().equals(getDevice()))
            throw new IOException("wrong configuration, device not match!");

        // Choosing the configuration that is already active returns true without touching the
        // device or the interface selection.
        if (config.equals(activeConfiguration))
            return true;

        if (activeAltInterface != null){
            debug(2,"release interface");
            LibUsbPeer.releaseInterface(handle,activeAltInterface.getInterfaceNumber()&0xFF);
            activeAltInterface = null;
        }

        activeInterface = null;

        // A negative native result counts as failure; activeConfiguration is then cleared, so it
        // never names a configuration that was not set.
        if (LibUsbPeer.setConfiguration(handle,config.getConfigurationValue()&0xFF) >= 0) {
            debug(2,"set configuration("+(config.getConfigurationValue()&0xFF)+"): done!");
            activeConfiguration = config;
            return true;
        } else {
            debug(1,"set configuration("+(config.getConfigurationValue()&0xFF)+"): fail!");
            activeConfiguration = null;
            return false;
        }
    }

    public boolean setActiveInterface(UsbInterface iface) throws IOException {
        checkConnection();

        if (iface == null)
            throw new NullPointerException("iface");

        if (!iface.getUsbConfigDescriptor().getUsbDevice().equals(getDevice()))
            throw new IOException("wrong interface, device not match!");

        // Choosing the interface that is already active keeps its claimed alternate setting; any
        // other interface releases it.
        if (iface.equals(activeInterface))
            return true;

        if (activeAltInterface != null){
            debug(2,"release interface");
            LibUsbPeer.releaseInterface(handle,activeAltInterface.getInterfaceNumber()&0xFF);
            activeAltInterface = null;
        }

        debug(2,"set interface: done!");
        activeInterface = iface;
        return true;
    }


    public boolean setActiveAltInterface(UsbInterfaceDescriptor ifaceDescr) throws IOException {
        checkConnection();

        if (ifaceDescr == null)
            throw new NullPointerException("altIface");

        if (!ifaceDescr.getUsbInterface().getUsbConfigDescriptor().getUsbDevice().equals(getDevice()))
            throw new IOException("wrong altInterface, device not match!");

        if (ifaceDescr.equals(activeAltInterface))
            return true;

        if (activeAltInterface != null){
            debug(2,"release interface");
            LibUsbPeer.releaseInterface(handle,activeAltInterface.getInterfaceNumber()&0xFF);
            activeAltInterface = null;
        }

        int err;

        // The interface number is claimed first and the alternate setting selected second; if the
        // second step fails, the claim just made is released, so a failed call leaves no interface
        // claimed.
        if ( (err = LibUsbPeer.claimInterface(handle, ifaceDescr.getInterfaceNumber()&0xFF) ) >= 0) {
            debug(2,"claim interface: done!");
            activeAltInterface = ifaceDescr;

            if ( (err = LibUsbPeer.setAltInterface(handle, ifaceDescr.getAlternateSetting()&0xFF) )>= 0)  {
                debug(2,"set alt interface: done!");
                return true;
            } else {
                debug(1,"set alt interface: fail!");
                debug(1,"err="+LibUsbPeer.getErrorName(err));
                LibUsbPeer.releaseInterface(handle, ifaceDescr.getInterfaceNumber()&0xFF);
                activeAltInterface = null;
                return false;
            }

        } else {
            debug(1,"claim interface: fail (interfaceNumber="+(ifaceDescr.getInterfaceNumber()&0xFF)+")!");
            debug(1,"err="+LibUsbPeer.getErrorName(err));
            return false;
        }
    }

    public UsbInterfaceDescriptor getActiveAltInterface() throws IOException {
        checkConnection();
        return activeAltInterface;
    }

    public UsbConfigDescriptor getActiveConfiguration() throws IOException {
        checkConnection();
        return activeConfiguration;
    }

    /**
     * Returns null when closed, with no configuration, or when its string index is 0; otherwise it
     * asks the device for the string on each call.
     */
    public String getActiveConfigurationString() {
        if (isClosed())
            return null;

        if (activeConfiguration == null)
            return null;

        byte index = activeConfiguration.getConfiguration();
        if (index != 0) {
            return LibUsbPeer.getStringSimple(handle,index&0xFF);
        } else {
            return null;
        }
    }

    public UsbInterface getActiveInterface() throws IOException{
        checkConnection();
        return activeInterface;
    }

    public String getActiveInterfaceString() {
        if (isClosed())
            return null;

        if (activeAltInterface == null)
            return null;

        // The interface string comes from the active alternate setting, not from activeInterface.
        byte index = activeAltInterface.getInterface();
        if (index != 0) {
            return LibUsbPeer.getStringSimple(handle, index&0xFF);
        } else {
            return null;
        }
    }

    public int read(UsbEndpointDescriptor ep, byte[] buf, int off, int len, long timeout) throws IOException {
        checkConnection();

        if (ep == null)
            throw new NullPointerException("endpoint");

        if (buf == null)
            throw new NullPointerException("buffer");

        // Written as len > buf.length - off so that off + len cannot overflow; with a 10-byte
        // buffer, off 8 and len 3 gives 3 > 2 and throws.
        if (off < 0 || len < 0 || len > buf.length - off)
            throw new IndexOutOfBoundsException("buffer is too small");

        if (!ep.getUsbInterfaceDescriptor().equals(activeAltInterface))
            throw new IOException("wrong endpoint, active altInterface not match!");

        if (!ep.canRead())
            throw new IOException("can't read from this endpoint!");

        int res;

        transferLock.readLock().lock();
        try {
            // Checked again under the read lock because close may have run after the first check;
            // while the read lock is held, close's write lock waits, so the handle stays valid for
            // the transfer.
            checkConnection();
            // Interrupt endpoints use the interrupt transfer and all others the bulk transfer; the
            // long timeout is cast to int.
            if (ep.isInterrupt())
                res = LibUsbPeer.interruptRead(handle,ep.getEndpointAddress()&0xFF, buf, off, len, (int)timeout);
            else 
                res = LibUsbPeer.bulkRead(handle,ep.getEndpointAddress()&0xFF, buf, off, len, (int)timeout);
        } finally {
            transferLock.readLock().unlock();
        }

        // A timeout returns 0, the same value as a read of zero bytes; other negative codes become
        // an IOException and any other result is the byte count.
        if (res < 0)
            if (res == -116 /*LIBUSB_ERROR_TIMEOUT*/ ||
                res == -110 /*LIBUSB_ERROR_TIMEOUT*/   ) {
                return 0;
            } else 
                throw new IOException("read error "+LibUsbPeer.getErrorName(res)+"!");
        else 
            return res;	
    }

/*
 * timeout == 0 => wait in all cases!
 */
    public int write(UsbEndpointDescriptor ep, byte[] buf, int off, int len, long timeout) throws IOException, SocketTimeoutException {
        checkConnection();

        if (ep == null)
            throw new NullPointerException("endpoint");

        if (buf == null)
            throw new NullPointerException("buffer");

        if (off < 0 || len < 0 || len > buf.length - off)
            throw new IndexOutOfBoundsException("buffer is too small");

        if (!ep.getUsbInterfaceDescriptor().equals(activeAltInterface))
            throw new IOException("wrong endpoint, active altInterface not match!");

        if (!ep.canWrite())
            throw new IOException("can't write to this endpoint!");

        int res;

        transferLock.readLock().lock();
        try {
            checkConnection();
            // Bulk writes send the endpoint address masked and with the OUT direction bit set,
            // while interrupt writes pass the address as it is.
            if (ep.isInterrupt())
                res = LibUsbPeer.interruptWrite(handle,ep.getEndpointAddress()&0xFF, buf, off, len, (int)timeout);
            else 
                res = LibUsbPeer.bulkWrite (handle,(ep.getEndpointAddress()&UsbEndpointDescriptor.USB_ENDPOINT_ADDRESS_MASK)|UsbEndpointDescriptor.USB_ENDPOINT_DIR_OUT, buf, off, len, (int)timeout);
        } finally {
            transferLock.readLock().unlock();
        }

        // Unlike read, a timeout here is reported as SocketTimeoutException, for the same codes
        // -116 and -110.
        if (res < 0) 
            if (res == -116 /*LIBUSB_ERROR_TIMEOUT*/ ||
                res == -110 /*LIBUSB_ERROR_TIMEOUT*/   )
                throw new SocketTimeoutException("Usb BulkWrite timeout");
            else 
                throw new IOException("write error "+LibUsbPeer.getErrorName(res)+"!");
        else 
            return res;	
    }

    /**
     * Prints to standard output with a fixed prefix; null messages are dropped.
     */
    protected final void debug(int level, Object message){
        if (level > DEBUG_LEVEL)
            return;

        if (message == null)
            return;

        System.out.println("UsbConnection -> "+message);
    }

}
