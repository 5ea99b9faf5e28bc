package com.welrator.libusb;

import java.io.IOException;

public class Test
{
    public static void main(String args[])
    {
        Usb usb = Driver.getUsbInstance();

        boolean loop = false;
        // The loop repeats only when "-t" is given as the first argument; otherwise the single
        // break below ends it after one listing.
        do {
            int cnt = usb.getBussesCount();
            System.out.println("USB Busses:");
            for (int i = 0; i < cnt; i++) {
                UsbBus bus = usb.getBus(i);
                System.out.println(bus.toString("\t", true));
            }

            if (loop || (args.length > 0 && "-t".equalsIgnoreCase(args[0]))) {
                System.out.println("Press <return> for new enumeration or <ctrl-c> for exit!");
                try {
                    // Any key press ends the wait; a read failure leaves the loop instead of
                    // enumerating again.
                    System.in.read();
                } catch (IOException ioe) {
                    break;
                }
                // Refresh must run before the next pass, so the bus count and bus objects are
                // fetched again.
                usb.refresh();
                continue;
            }
            break;
        } while (true);
    }
}
