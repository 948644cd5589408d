/*
 * Reports whether the device has a network by scanning the network interfaces for one that is up
 * and not loopback; a SocketException counts as no network.
 */
package com.garnevia.laguiwanfalsoffline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    /** True when some network interface other than loopback is up. */
    public static boolean isNetworkAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // A null enumeration from getNetworkInterfaces is treated like an empty one.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            return false;
        }
        return false;
    }
}
