/*
 * Acts as a singleton entry point that starts the native LibUsbPeer layer, caches its bus array
 * and opens connections. refresh rescans and replaces the array, and getBus, getBussesCount and
 * refresh all lock the instance. The connect overloads chain from alt setting to interface to
 * configuration to device: each opens through the level above, applies its own selection, and
 * closes the connection if that selection fails. findDevices walks the cached buses lazily through
 * DeviceEnum.
 */
package com.welrator.libusb.peer;

import com.welrator.libusb.Usb;
import com.welrator.libusb.UsbBus;
import com.welrator.libusb.UsbConnection;
import com.welrator.libusb.UsbDevice;
import com.welrator.libusb.UsbInterface;
import com.welrator.libusb.descr.UsbConfigDescriptor;
import com.welrator.libusb.descr.UsbInterfaceDescriptor;

import java.io.IOException;
import java.util.Enumeration;

public class Driver implements Usb {

	/** The USB instance */
	private static Driver instance = null;
	
	protected UsbBus[] busses = null;

	/**
	 * Creates the single instance lazily under the class lock. If the native layer is not ok, the
	 * instance is still returned, but it has no buses.
	 */
	public static synchronized Usb getUsbInstance() {
		if (instance == null) {
			instance = new Driver();
		} 
		return instance;
	}

	private Driver() {
		if (!LibUsbPeer.isOk()) return;  // error
		
		LibUsbPeer.init();
		LibUsbPeer.setDebugLevel(0);
		// Fills busses once at startup, so getBus works without an explicit refresh.
		refresh();
	}
	
	public synchronized int getBussesCount()
	{
		if (busses!=null) 
			return busses.length;
		return 0;
	}

	public synchronized UsbBus getBus(int index)
	{
		if (index>=0 && index<getBussesCount()) 
		    return busses[index];

		return null;
	}

	public Enumeration findDevices(short idVendor, short idProduct) {
		return new DeviceEnum(idVendor,idProduct);
	}

	/**
	 * Returns -1 when the native layer is not ok. Otherwise it returns the sum of the two scan
	 * results and replaces busses with the new array.
	 */
	public synchronized int refresh() {
		if (!LibUsbPeer.isOk()) return -1;  // error
		
		int res;

		res = LibUsbPeer.findBusses();
		res += LibUsbPeer.findDevices();

		busses = LibUsbPeer.getBusses();
		
		return res;
	}


	public UsbConnection connect(UsbDevice dev) throws IOException {
		if (dev == null) throw new NullPointerException("device");

		int         res;
		long        handle;
		
		// The cast to UsbDevicePeer means devices of any other UsbDevice type throw
		// ClassCastException. A zero handle means the open failed.
		handle = LibUsbPeer.open(((UsbDevicePeer)dev).handle);
		if (handle == 0) throw new IOException("unable to open Usb device!");
		res = LibUsbPeer.reset(handle);
		if (res<0) {
			// Closes the handle before throwing, so a failed reset does not leave the device open.
			LibUsbPeer.close(handle);
			throw new IOException("unable to reset Usb device! err=" + LibUsbPeer.getErrorName(res));
		}
		if (res<0) {
			throw new IOException("unable to claim Usb device interface! err=" + LibUsbPeer.getErrorName(res));
		}
		
		return new UsbConnectionImpl(dev, handle);
	}
	
	public UsbConnection connect(UsbConfigDescriptor config)  throws IOException{
		if (config == null) throw new NullPointerException("config");
		
		UsbConnection result = connect(config.getUsbDevice());

		if (result.setActiveConfiguration(config)) return result;
		result.close();
		throw new IOException("unable to set configuration to device");
	}

	public UsbConnection connect(UsbInterface iface)  throws IOException{
		if (iface == null) throw new NullPointerException("interface");

		UsbConnection result = connect(iface.getUsbConfigDescriptor());

		if (result.setActiveInterface(iface)) return result;
		result.close();
		throw new IOException("unable to set interface to device");
	}
	
	public UsbConnection connect(UsbInterfaceDescriptor altIface)  throws IOException{
		if (altIface == null) throw new NullPointerException("altInterface");

		UsbConnection result = connect(altIface.getUsbInterface());

		if (result.setActiveAltInterface(altIface)) return result;
		result.close();
		throw new IOException("unable to set altInterface to device");
	}
	
	class DeviceEnum implements Enumeration {
		protected UsbDevice dev = null;
		protected int busIndex  = 0;
		protected int devIndex  = 0;
		protected short idVendor, idProduct;
			
		/**
		 * Looks ahead one device at construction, so hasMoreElements only has to check for null.
		 */
		protected DeviceEnum(short idVendor, short idProduct) {
			this.idVendor = idVendor;
			this.idProduct = idProduct;
			dev = _next();
		}
		
		protected UsbDevice _next() {
			// The cursor is (busIndex, devIndex), and reaching the end of a bus moves to the next
			// bus at device 0. A zero vendor or product id acts as a wildcard, so
			// findDevices(0x1234, 0) matches every product of vendor 0x1234.
			while (busIndex<getBussesCount()) {
				UsbBus bus = getBus(busIndex);
				if (devIndex>=bus.getDevicesCount()) {
					busIndex ++;
					devIndex = 0;
					continue;
				}
				UsbDevice d = bus.getDevice(devIndex);
				if (idVendor!=0 && idVendor!=d.getDescriptor().getVendorId()) {
					devIndex ++;
					continue;
				}
				if (idProduct!=0 && idProduct!=d.getDescriptor().getProductId()) {
					devIndex ++;
					continue;
				}
				// Steps past the match so the next call resumes after it.
				devIndex ++;
				return d;
			}
			return null;
		}
		
		/**
		 * Returns the looked-ahead device and fetches the next one. Once past the end, it keeps
		 * returning null instead of throwing NoSuchElementException.
		 */
		public Object nextElement() { 
			Object res = dev;
			if (dev!=null)
				dev = _next();
			return res;
		}
			
		public boolean hasMoreElements() { 
			return dev != null; 
		}
	}
}
