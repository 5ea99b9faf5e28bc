package com.welrator.libusb;

/**
 * USB main implementation of the Peer/Driver pattern.
 * Delegates to the peer driver.
 */

public class Driver {

    /**
     * Driver cannot be instanciated cause it consists only from static
     * methods.
     */
    private Driver() {
    }

    /**
     * Factory method for constructing and getting of USB instance
     * implemented in the correspond peer driver.
     */
    public static Usb getUsbInstance() {
        // The peer Driver class of the same simple name is written fully qualified, because
        // importing it would clash with this class name.
        return com.welrator.libusb.peer.Driver.getUsbInstance();
    };
}
