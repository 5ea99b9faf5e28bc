/*
 * Holds one interface alternate setting's fields as bytes, plus lists of endpoint and extra
 * descriptors that subclasses fill, and renders them as text. Getters expose the raw bytes.
 * getInterfaceClassString maps the class byte to a name, and both toString forms use it.
 * Subclasses supply the owning UsbInterface through getUsbInterface.
 */
package com.welrator.libusb.descr;

import com.welrator.libusb.UsbDescriptor;
import com.welrator.libusb.UsbInterface;

import java.util.Vector;

public abstract class UsbInterfaceDescriptor extends UsbDescriptor {

	/**
	 * Interface class codes matched by getInterfaceClassString. Values above 0x7f are cast to
	 * byte, so 0xff is stored as -1 and still equals a bInterfaceClass held as a signed byte.
	 */
	public   static final byte USB_CLASS_PER_INTERFACE = (byte)0x00;
	public   static final byte USB_CLASS_AUDIO = (byte)0x01;
	public   static final byte USB_CLASS_COMM = (byte)0x02;
	public   static final byte USB_CLASS_HID = (byte)0x03;
	public   static final byte USB_CLASS_PHY = (byte)0x05;
	public   static final byte USB_CLASS_IMAGE = (byte)0x06;
	public   static final byte USB_CLASS_PRINTER = (byte)0x07;
	public   static final byte USB_CLASS_MASS_STORAGE = (byte)0x08;
	public   static final byte USB_CLASS_HUB = (byte)0x09;
	public   static final byte USB_CLASS_DATA = (byte)0x0a;
	public   static final byte USB_CLASS_SMART_CARD = (byte)0x0b;
	public   static final byte USB_CLASS_SECURITY = (byte)0x0d;
	public   static final byte USB_CLASS_VIDEO = (byte)0x0e;
	public   static final byte USB_CLASS_PERSONAL_HEALTCARE = (byte)0x0f;
	public   static final byte USB_CLASS_DIAGNOSTIC_DEVICE = (byte)0xdc;
	public   static final byte USB_CLASS_WIRELESS = (byte)0xe0;
	public   static final byte USB_CLASS_MISC = (byte)0xef;
	public   static final byte USB_CLASS_APP_SPEC = (byte)0xfe;
	public   static final byte USB_CLASS_VENDOR_SPEC = (byte)0xff;


	/**
	 * All six fields are Java signed bytes, so callers who want the 0..255 descriptor value must
	 * mask with 0xff, as toString does.
	 */
	protected byte  bInterfaceNumber;       /* Index of this interface */
	protected byte  bAlternateSetting;      /* Index of alternate settings for this interface */
	protected byte  bInterfaceClass;        /* Class code (assigned by the USB) */
	protected byte  bInterfaceSubClass;     /* Subclass code (assigned by the USB) */
	protected byte  bInterfaceProtocol;     /* Protocol code (assigned by the USB) */
	protected byte  iInterface;             /* Index of string descriptor describing this interface */
	/**
	 * These are raw Vectors: getEndpoint casts endpoints items to UsbEndpointDescriptor, and
	 * getExtraDescriptor casts extraDescriptors items to UsbDescriptor. Both start empty, and this
	 * class never adds to them.
	 */
	protected Vector endpoints = new Vector();
	protected Vector extraDescriptors = new Vector();

	protected UsbInterfaceDescriptor(byte bInterfaceNumber,
	                                 byte bAlternateSetting,
	                                 byte bInterfaceClass,
	                                 byte bInterfaceSubClass,
	                                 byte bInterfaceProtocol,
	                                 byte iInterface) {
		// Sets the type code to USB_DT_INTERFACE, so every subclass reports itself as an interface
		// descriptor.
		descriptorType = USB_DT_INTERFACE;
		this.bInterfaceNumber = bInterfaceNumber;
		this.bAlternateSetting = bAlternateSetting;
		this.bInterfaceClass = bInterfaceClass;
		this.bInterfaceSubClass = bInterfaceSubClass;
		this.bInterfaceProtocol = bInterfaceProtocol;
		this.iInterface = iInterface;
	}

	public byte getInterfaceNumber() { return bInterfaceNumber; }
	public byte getAlternateSetting() { return bAlternateSetting; }
	public byte getInterfaceClass() { return bInterfaceClass; }
	public byte getInterfaceSubClass() { return bInterfaceSubClass; }
	public byte getInterfaceProtocol() { return bInterfaceProtocol; }
	public byte getInterface() { return iInterface; }
	public abstract UsbInterface getUsbInterface();
	public int getEndpointsCount() { return endpoints.size(); }
	/**
	 * index must be in 0..getEndpointsCount()-1, or Vector.get throws
	 * ArrayIndexOutOfBoundsException; the same holds for getExtraDescriptor.
	 */
	public UsbEndpointDescriptor getEndpoint(int index) { return (UsbEndpointDescriptor)endpoints.get(index); }
	public int getExtraDescriptorsCount() { return extraDescriptors.size(); }
	public UsbDescriptor getExtraDescriptor(int index) { return (UsbDescriptor)extraDescriptors.get(index); }

	/**
	 * The switch compares the signed byte with the byte constants, so codes 0x80 and up still hit
	 * their case. Codes with no constant, such as 0x04, fall through to the Unknown form.
	 */
	public String getInterfaceClassString() {
		switch(bInterfaceClass) {
		case USB_CLASS_PER_INTERFACE: return "PER_INTERFACE";
		case USB_CLASS_AUDIO: return "AUDIO";
		case USB_CLASS_COMM: return "COMM";
		case USB_CLASS_HID: return "HID";
		case USB_CLASS_PHY: return "PHY";
		case USB_CLASS_IMAGE: return "IMAGE";
		case USB_CLASS_PRINTER: return "PRINTER";
		case USB_CLASS_MASS_STORAGE: return "MASS_STORAGE";
		case USB_CLASS_HUB: return "HUB";
		case USB_CLASS_DATA: return "DATA";
		case USB_CLASS_SMART_CARD: return "SMART_CARD";
		case USB_CLASS_SECURITY: return "SECURITY";
		case USB_CLASS_VIDEO: return "VIDEO";
		case USB_CLASS_PERSONAL_HEALTCARE: return "PERSONAL_HEALTCARE";
		case USB_CLASS_DIAGNOSTIC_DEVICE: return "DIAGNOSTIC_DEVICE";
		case USB_CLASS_WIRELESS: return "WIRELESS";
		case USB_CLASS_MISC: return "MISC";
		case USB_CLASS_APP_SPEC: return "APP_SPEC";
		case USB_CLASS_VENDOR_SPEC: return "VENDOR_SPEC";
		}
		// Masking gives the unsigned value: (byte)0xc0 is -64, and -64 & 0xff = 192, which prints
		// as "Unknown(0xc0)" rather than "ffffffc0".
		return "Unknown(0x" + Integer.toHexString(bInterfaceClass & 0xff) + ")";
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("UsbInterfaceDescriptor[");
		sb.append(" Num=");
		sb.append(bInterfaceNumber & 0xff);
		sb.append(" AltSetting=");
		sb.append(bAlternateSetting & 0xff);
		sb.append(" Class=");
		sb.append(getInterfaceClassString());
		sb.append(" SubClass=0x");
		sb.append(Integer.toHexString(bInterfaceSubClass & 0xff));
		sb.append(" protocol=0x");
		sb.append(Integer.toHexString(bInterfaceProtocol & 0xff));
		sb.append(" interface=");
		sb.append(iInterface & 0xff);
		sb.append(" endpoints=");
		// Appending the Vector uses its own toString, which lists each endpoint's single-line form
		// inside brackets.
		sb.append(endpoints);
		sb.append(" ]");

		return sb.toString();
	}

	/**
	 * In the multi-line form, each line starts with prefix, and endpoints are nested under prefix
	 * plus four spaces, so deeper levels indent further. The result ends with "]" and has no
	 * trailing newline.
	 */
	public String toString(String prefix) {
		StringBuilder sb = new StringBuilder();

		sb.append(prefix);
		sb.append("UsbInterfaceDescriptor[\n");

		sb.append(prefix);
		sb.append("  interfaceNum   = ");
		sb.append(bInterfaceNumber & 0xff);
		sb.append("\n");

		sb.append(prefix);
		sb.append("  altSetting     = ");
		sb.append(bAlternateSetting & 0xff);
		sb.append("\n");

		sb.append(prefix);
		sb.append("  interfaceClass = ");
		sb.append(getInterfaceClassString());
		sb.append("\n");

		sb.append(prefix);
		sb.append("  infceSubClass  = 0x");
		sb.append(Integer.toHexString(bInterfaceSubClass & 0xff));
		sb.append("\n");

		sb.append(prefix);
		sb.append("  infceProtocol  = 0x");
		sb.append(Integer.toHexString(bInterfaceProtocol & 0xff));
		sb.append("\n");

		sb.append(prefix);
		sb.append("  iInterface     = ");
		sb.append(iInterface & 0xff);
		sb.append("\n");

		sb.append(prefix);
		sb.append("  endpoints      = {\n");
		// endpoints
		for(int i=0; i<getEndpointsCount(); i++) {
			// Each endpoint prints itself with the deeper prefix, and the appended newline starts
			// the next line.
			sb.append(getEndpoint(i).toString(prefix + "    "));
			sb.append("\n");
		}
		sb.append(prefix);
		sb.append("  }\n");


		sb.append(prefix);
		sb.append("]");

		return sb.toString();
	}
}
