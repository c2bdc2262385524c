package com.cyrenex.jjj.log.config;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * This machine's address, read once when the class loads. Plain Java, since logback starts the
 * appenders before any Spring context exists.
 */
public class LogIpConfig {

    public static String hostName;

    static {
        try {
            hostName = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            // the address stays null, so serverIp is left out of the record
        }
    }
}
