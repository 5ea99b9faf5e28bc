/*
 * Reads version and build details from a resource bundle that is loaded lazily, once, and shared
 * by all the static getters. Each getter calls init() before reading a key. If the bundle cannot
 * be found, a built-in bundle with -1 and "N/A" values takes its place. getVersion packs major and
 * minor into one number, and main prints either the field chosen by a flag or all of them
 * together.
 */
package com.welrator.libusb;

import java.util.ListResourceBundle;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Version and build information
 */

public class Version
{
    private static ResourceBundle data = null;

    private Version()
    {
    }

    /**
     * Synchronized so that threads calling it at the same time load the bundle only once. Once
     * data is set, each later call returns at once.
     */
    private static synchronized void init()
    {
        if (data == null) {
            try {
                // Package dots become slashes, so the bundle is looked up as
                // com/welrator/libusb/version.
                data = ResourceBundle.getBundle(Version.class.getPackage().getName().replace('.', '/') +
                                                "/version");
            } catch (MissingResourceException mre) {
                // The lookup failure is only reported on stderr and is not rethrown; the fallback
                // bundle keeps every getter working.
                System.err.println(mre);
                data = new ListResourceBundle() {
                    protected Object[][] getContents() {
                        return new Object[][] {
                            { "version.major", "-1" },
                            { "version.minor", "-1" },
                            { "build.number",  "-1" },
                            { "build.date",    "N/A" },
                            { "build.time",    "N/A" },
                        };
                    }
                };
            }
        }
    }

    public static int getVersionMajor()
    {
        init();
        // parseInt throws NumberFormatException if the stored value is not an integer. getString
        // throws MissingResourceException if a bundle was found but lacks this key.
        return Integer.parseInt(data.getString("version.major"));
    }

    public static int getVersionMinor()
    {
        init();
        return Integer.parseInt(data.getString("version.minor"));
    }

    public static String getVersion()
    {
        int major = getVersionMajor();
        int minor = getVersionMinor();

        // A negative major, including the fallback -1, yields "N/A". A negative minor is treated
        // as 0.
        if (major < 0)
            return "N/A";
        else if (minor < 0)
            minor = 0;

        // Version 2.5 gives "205". A minor of 100 or more runs into the major digits, so 2.100 and
        // 3.0 both give "300".
        return Integer.toString(major * 100 + minor);
    }

    public static int getBuildNumber()
    {
        init();
        return Integer.parseInt(data.getString("build.number"));
    }

    public static String getBuildDate()
    {
        init();
        return data.getString("build.date");
    }

    public static String getBuildTime()
    {
        init();
        return data.getString("build.time");
    }

    public static void main(String[] args)
    {
        // Only the first argument is examined, ignoring case. An unrecognised flag prints nothing.
        if (args.length > 0) {
            if ("-v".equalsIgnoreCase(args[0]) || "--version".equalsIgnoreCase(args[0]))
                System.out.println(getVersion());
            else if ("-d".equalsIgnoreCase(args[0]) || "--date".equalsIgnoreCase(args[0]))
                System.out.println(getBuildDate());
            else if ("-t".equalsIgnoreCase(args[0]) || "--time".equalsIgnoreCase(args[0]))
                System.out.println(getBuildTime());
            else if ("-n".equalsIgnoreCase(args[0]) || "--number".equalsIgnoreCase(args[0]))
                System.out.println(getBuildNumber());
        } else {
            // With no arguments, the version, build number, date and time all print on one line.
            System.out.println("Version " + getVersion() +
                               " Build#" + getBuildNumber() +
                               " from " + getBuildDate() +
                               " " + getBuildTime());
        }
    }
};
