/*
 * Stand-in for the platform's network helper.
 */
package kd.bos.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetAddressUtils {

    public static String getLocalIpAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException ex) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}
