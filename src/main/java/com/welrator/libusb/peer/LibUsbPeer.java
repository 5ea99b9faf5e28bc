package com.welrator.libusb.peer;

import com.welrator.libusb.UsbBus;
import com.welrator.libusb.UsbDescriptor;

import java.nio.charset.StandardCharsets;

/**
 * This class contains the native calls that are used to implement
 * the {@link UsbBus}, {@link UsbDevice}, etc. classes.
 * <p>
 * It should not directly be used by a client program. Use the above classes instead.
 */
public class LibUsbPeer {

	/**
	 * False when the native library failed to load; the native methods must not be called then,
	 * because they would throw UnsatisfiedLinkError.
	 */
	private static boolean nativeLibLoaded = false;

	protected static boolean isOk() {
		return nativeLibLoaded;
	}

	static {
		// A load failure is reported and swallowed so that class initialization still succeeds and
		// callers can check isOk().
		try {
			nativeLibLoaded = false;
			System.loadLibrary( "libusb4j" );
			nativeLibLoaded = true;
		} catch (UnsatisfiedLinkError e) {
			System.err.println( "Unable to load LIBUSB4J native lib! err=" + e.getMessage() );
			System.err.println( "Disable LIBUSB4J!" );
		}
	}

	/**
	 * Sets the debug level.
	 * @param level the new debug level
	 */
	protected static native void setDebugLevel(int level);

	/**
	 * Initializes the USB library.
	 */
	protected static native void init();

	/**
	 * Searches for USB busses.
	 * @return the number of modified busses. If there are no
	 * new busses, this number will be 0.
	 */
	protected static native int findBusses();

	/**
	 * Searches for USB devices.
	 * @return the number of modified devices. If there are no
	 * new devices, this number will be 0.
	 */
	protected static native int findDevices();

	/**
	 * Returns the USB busses found.
	 * @return the USB busses found.
	 */
	protected static native UsbBus[] getBusses();

	/**
	 * Opens a USB device.
	 * @param location Location of the device.
	 * @return A handle to the device, or 0 if the device could not be opened.
	 */
	protected static native long open(long location);

	/**
	 * Closes a USB device.
	 * @param handle Device handle returned by {@link #open open}.
	 * @return 0 if successful; an error code otherwise.
	 */
	protected static native int close(long handle);

	/**
	 * Activates a USB configuration.
	 * @param handle Device handle returned by {@link #open open}.
	 * @param configuration Number of the configuration.
	 * @return 0 if successful; an error code otherwise.
	 */
	protected static native int setConfiguration(long handle, int configuration);

	/**
	 * Activates an alternate setting for an interface.
	 * @param handle Device handle returned by {@link #open open}.
	 * @param alternate Number of the alternate setting.
	 * @return 0 if successful; an error code otherwise.
	 */
	protected static native int setAltInterface(long handle, int alternate);

	/**
	 * Clears a halt situation on an endpoint.
	 * @param handle Device handle returned by {@link #open open}.
	 * @param endpoint Endpoint element of the {@link UsbEndpointDescriptor}. (Set bit 7 for
	 *        direction.)
	 * @return 0 if successful; an error code otherwise.
	 */
	protected static native int clearHalt(long handle, int endpoint);

	/**
	 * Resets a USB device.
	 * @param handle Device handle returned by {@link #open open}.
	 * @return 0 if successful; an error code otherwise.
	 */
	protected static native int reset(long handle);

	/**
	 * Claims an interface on a USB device.
	 * @param handle Device handle returned by {@link #open open}.
	 * @param interf Number of the interface. Takes its value from the
	 *        {@link UsbInterfaceDescriptor} descriptor.
	 * @return 0 if successful; an error code otherwise.
	 */
	protected static native int claimInterface(long handle, int interf);

	/**
	 * Releases an interface on a USB device.
	 * @param handle Device handle returned by {@link #open open}.
	 * @param interf Number of the interface. Takes its value from the
	 *        {@link UsbInterfaceDescriptor} descriptor.
	 * @return 0 if successful; an error code otherwise.
	 */
	protected static native int releaseInterface(long handle, int interf);

	/**
	 * Performs a control request on the default control pipe 0.
	 *
	 * @param handle Device handle returned by {@link #open open}.
	 * @param requestType Request type. Bits 0:4 determine recipient.
	 *        Bits 5:6 determine type.
	 *        Bit 7 determines data transfer direction.
	 * @param request Request ID. Several standard IDs are in the
	 *        enum usb_request_code.
	 * @param value Data for request.
	 * @param index Data for request.
	 * @param bytes Buffer for holding the data.
	 * @param size Size of the buffer.
	 * @param timeout Timeout for the request, in ms.
	 * @return 0 if successful; an error code otherwise.
	 */
	protected static native int controlMsg(long handle, int requestType, int request, int value, int index, byte[] bytes, int size, int timeout, int additionalSize);

	/**
	 * Retrieves a descriptor string from a device.
	 * <p>
	 * The string will be returned UNICODE encoded.
	 * @param handle Device handle returned by {@link #open open}.
	 * @param index Index of the string in the device.
	 * @param langid Language id of the string.
	 * @param buffer Buffer for holding the data.
	 * @param offset Offset within buffer to place data.
	 * @param size Size of the buffer.
	 * @return Number of bytes returned in buffer if successful; an error code otherwise.
	 */
	protected static native int getString(long handle, int index, int langid, byte[] buffer, int offset, int size);

	/**
	 * Retrieves a descriptor string from a device using the first language.
	 * Returns the length of the string, or an {@link #getErrorName error code}.
	 * <p>
	 * The string will be returned ISO-Latin-1 encoded.
	 * @param handle Device handle returned by {@link #open open}.
	 * @param index Index of the string in the device.
	 * @param buffer Buffer for holding the data.
	 * @param offset Offset within buffer to place data.
	 * @param size Size of the buffer.
	 * @return Number of bytes returned in buffer if successful; an error code otherwise.
	 */
	protected static native int getStringSimple(long handle, int index, byte[] buffer, int offset, int size);

	/**
	 * Retrieves a descriptor from a device device.
	 * @param handle Device handle returned by {@link #open open}.
	 * @param type Type of the descriptor.
	 * @param index Index of the descriptor.
	 * @return The descriptor if successful; an error code otherwise.
	 */
	protected static native UsbDescriptor getDescriptor(long handle, byte type, byte index);

	/**
	 * Retrieves a descriptor using an endpoint request.
	 * <p>
	 * Retrieves a descriptor from a device device. The difference to {@link #getDescriptor getDescriptor}
	 * is that this function sets the endpoint in the request to a specific endpoint. This is
	 * useful if calling from within a class or vendor specific request. It has no effect if
	 * used on a standard request. Will normally be used to get class or vendor specific
	 * endpoint descriptors.
	 * @param handle Device handle returned by {@link #open open}.
	 * @param endpoint Endpoint element of the {@link UsbEndpointDescriptor}. (Set bit 7 for
	 *        direction.)
	 * @param type Type of the descriptor.
	 * @param index Index of the descriptor.
	 * @return The descriptor if successful; an error code otherwise.
	 */
	protected static native UsbDescriptor getDescriptorByEndpoint(long handle, int endpoint, byte type, byte index);

	/**
	 * Writes data to a USB device.
	 * @param handle Device handle returned by {@link #open open}.
	 * @param endpoint Endpoint element of the {@link UsbEndpointDescriptor}. (Set bit 7 for
	 *        direction.)
	 * @param bytes The data to send.
	 * @param offset Offset in bytes to place the data.
	 * @param size Size of the data.
	 * @param timeout Timeout for the request, in ms.
	 * @return 0 if successful; an error code otherwise.
	 */
	protected static native int bulkWrite(long handle, int endpoint, byte[] bytes, int offset, int size, int timeout);

	/**
	 * Reads data from a USB device.
	 * @param handle Device handle returned by {@link #open open}.
	 * @param endpoint Endpoint element of the {@link UsbEndpointDescriptor}. (Set bit 7 for
	 *        direction.)
	 * @param bytes The received data.
	 * @param offset Offset in bytes to place the data.
	 * @param size Size of the data.
	 * @param timeout Timeout for the request, in ms.
	 * @return 0 if successful; an error code otherwise.
	 */
	protected static native int bulkRead(long handle, int endpoint, byte[] bytes, int offset, int size, int timeout);

	/**
	 * Writes data to an interrupt endpoint of a USB device.
	 * @param handle Device handle returned by {@link #open open}.
	 * @param endpoint Endpoint element of the {@link UsbEndpointDescriptor}. (Set bit 7 for
	 *        direction.)
	 * @param bytes The data to send.
	 * @param offset Offset in bytes to place the data.
	 * @param size Size of the data.
	 * @param timeout Timeout for the request, in ms.
	 * @return 0 if successful; an error code otherwise.
	 */
	protected static native int interruptWrite(long handle, int endpoint, byte[] bytes, int offset, int size, int timeout);

	/**
	 * Reads data from an interrupt endpoint of a USB device.
	 * @param handle Device handle returned by {@link #open open}.
	 * @param endpoint Endpoint element of the {@link UsbEndpointDescriptor}. (Set bit 7 for
	 *        direction.)
	 * @param bytes The received data.
	 * @param offset Offset in bytes to place the data in the buffer.
	 * @param size Size of the data.
	 * @param timeout Timeout for the request, in ms.
	 * @return 0 if successful; an error code otherwise.
	 */
	protected static native int interruptRead(long handle, int endpoint, byte[] bytes, int offset, int size, int timeout);


	/**
	 * Retrieves a descriptor string from a device using the first language.
	 * @param handle Device handle returned by {@link #open open}.
	 * @param index Index of the string in the device.
	 * @return The string if successful; null otherwise.
	 */
	protected static String getStringSimple(long handle, int index) {
		// String index 0 is not a string descriptor, so no native call is made for it.
		if (index == 0) return null;
		int ret;
		// The shared buffer is locked so concurrent callers do not overwrite each other's data;
		// strings are limited to 256 bytes.
		synchronized(strBuffer) {
			ret = getStringSimple(handle, index, strBuffer, 0, strBuffer.length);
			// A negative result is a native error code and yields null. A non-negative result is
			// the byte count, decoded as ISO-Latin-1 as the native method returns it.
			if (ret >= 0) return new String(strBuffer, 0, ret, StandardCharsets.ISO_8859_1);
		}
		return null;
	}

        /**
         * The lock for this buffer is held by getStringSimple for the whole native read and
         * decode.
         */
        static byte[] strBuffer = new byte[256]; //buffer for string retrieval

	//
	// Error codes returned from native methods.
	//
        protected static final int ERR_EPERM = (-1); /* Operation not permitted */
        protected static final int ERR_ENOENT = (-2); /* No such file or directory */
        protected static final int ERR_ESRCH = (-3); /* No such process */
        protected static final int ERR_EINTR = (-4); /* Interrupted system call */
        protected static final int ERR_EIO = (-5); /* I/O error */
        protected static final int ERR_ENXIO = (-6); /* No such device or address */
        protected static final int ERR_E2BIG = (-7); /* Argument list too long */
        protected static final int ERR_ENOEXEC = (-8); /* Exec format error */
        protected static final int ERR_EBADF = (-9); /* Bad file number */
        protected static final int ERR_ECHILD = (-10); /* No child processes */
        protected static final int ERR_EAGAIN = (-11); /* Try again */
        protected static final int ERR_ENOMEM = (-12); /* Out of memory */
        protected static final int ERR_EACCES = (-13); /* Permission denied */
        protected static final int ERR_EFAULT = (-14); /* Bad address */
        protected static final int ERR_EBUSY = (-16); /* Device or resource busy */
        protected static final int ERR_EEXIST = (-17); /* File exists */
        protected static final int ERR_EXDEV = (-18); /* Cross-device link */
        protected static final int ERR_ENODEV = (-19); /* No such device */
        protected static final int ERR_ENOTDIR = (-20); /* Not a directory */
        protected static final int ERR_EISDIR = (-21); /* Is a directory */
        protected static final int ERR_EINVAL = (-22); /* Invalid argument */
        protected static final int ERR_ENFILE = (-23); /* File table overflow */
        protected static final int ERR_EMFILE = (-24); /* Too many open files */
        protected static final int ERR_ENOTTY = (-25); /* Not a typewriter */
        protected static final int ERR_EFBIG = (-27); /* File too large */
        protected static final int ERR_ENOSPC = (-28); /* No space left on device */
        protected static final int ERR_ESPIPE = (-29); /* Illegal seek */
        protected static final int ERR_EROFS = (-30); /* Read-only file system */
        protected static final int ERR_EMLINK = (-31); /* Too many links */
        protected static final int ERR_EPIPE = (-32); /* Broken pipe */
        protected static final int ERR_EDOM = (-33); /* Math argument out of domain of func */
        protected static final int ERR_ERANGE = (-34); /* Math result not representable */
        protected static final int ERR_EDEADLK = (-36); /* Resource deadlock would occur */
        protected static final int ERR_ENAMETOOLONG = (-38); /* File name too long */
        protected static final int ERR_ENOLCK = (-39); /* No record locks available */
        protected static final int ERR_ENOSYS = (-40); /* Function not implemented */
        protected static final int ERR_ENOTEMPTY = (-41); /* Directory not empty */
        protected static final int ERR_EILSEQ = (-42); /* Illegal byte sequence */

        /**
         * Indexed by the negated error code, so ERR_NAMES[5] is "EIO" for -5. The null entries
         * mark codes without a name and are reported as UNKNOWN.
         */
        protected static final String[] ERR_NAMES = {
                null, "EPERM", "ENOENT", "ESRCH", "EINTR", "EIO" , "ENXIO", "E2BIG",
                "ENOEXEC", "EBADF", "ECHILD", "EAGAIN", "ENOMEM", "EACCES", "EFAULT", null,
                "EBUSY", "EEXIST", "EXDEV", "ENODEV", "ENOTDIR", "EISDIR", "EINVAL", "ENFILE",
                "EMFILE", "ENOTTY", null, "EFBIG", "ENOSPC", "ESPIPE", "EROFS", "EMLINK",
                "EPIPE", "EDOM", "ERANGE", null, "EDEADLK", null, "ENAMETOOLONG", "ENOLCK",
                "ENOSYS", "ENOTEMPTY", "EILSEQ"};

        /**
         * Formats an error code as its name and value, for example -16 gives "EBUSY[-16]".
         * Positive input returns null, and 0 gives "UNKNOWN[0]".
         */
        protected static String getErrorName(int err) {
            err = -err;
            if (err < 0) return null;
            String name = null;
            if (err < ERR_NAMES.length) {
                name = ERR_NAMES[err];
            }
            if (name == null) name = "UNKNOWN";
            // err was negated above, so -err restores the original code for display.
            return name + "[" + Integer.toString(-err) + "]";
        }
}
