/*
 * Builds a connection id from the local host address plus a random number that is picked once and
 * reused.
 */
package com.telsaria.thesis.reminder.ws.common;

import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.util.Random;

public class JespaConstants {

    public static final String JESPA_CONNECTION_ID = "Jespa-Connection-Id";

    public static String port = null;

    public static String getJespaConnectionID() throws UnknownHostException {
        if (port == null) {
            Random rand = new Random();
            // nextInt(65535) yields 0 to 65534; a value preset in the public field skips this
            // step.
            port = String.valueOf(rand.nextInt(65535));
        }

        return Inet4Address.getLocalHost().getHostAddress() + ":" + port;
    }
}
