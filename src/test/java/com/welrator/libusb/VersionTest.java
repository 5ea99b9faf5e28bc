/*
 * Runs Version.main with System.out captured and checks that it printed a real version, build
 * number and timestamp.
 */
package com.welrator.libusb;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class VersionTest
{
    @Test
    public void printsTheValuesThatTheBuildWrote()
    {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Version.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // the fallback would print "Version N/A Build#-1 from N/A N/A"
        assertTrue(printed.toString(), printed.toString().matches(
            "Version [1-9][0-9]* Build#[0-9]+ from [0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}\\s*"));
    }
}
