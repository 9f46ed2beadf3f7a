/*
 * A single static check that walks java.net's list of interfaces; it holds no state, so any thread
 * may call it.
 */
package com.eldatix.sudaisquranoffline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network. No Context is handed in, so it asks the network
 * interfaces themselves.
 */
public final class NetworkState
{
    private NetworkState()
    {
    }

    /**
     * True when an interface other than loopback is up.
     */
    public static boolean isAvailable()
    {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // A null enumeration counts as no network.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // True means that a non-loopback interface is up, not that any remote host can be
                // reached.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interfaces can be listed, so no network is taken to be there
        }
        return false;
    }
}
