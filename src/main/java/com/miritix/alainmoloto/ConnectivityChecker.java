/*
 * Static checks made before downloading or using the cache, with no Context needed. Reachability
 * is judged only from local interfaces being up and addressed, so a true result does not prove
 * that any server answers.
 */
package com.miritix.alainmoloto;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Connectivity answers that need no Context: they come from the device's network interfaces and
 * the external storage state.
 */
public final class ConnectivityChecker {

    private ConnectivityChecker() {
    }

    // True when some interface other than loopback is up and has an address.
    public static boolean isConnected() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            // A null enumeration is treated like an empty one; the first interface that is up, not
            // loopback and has an address ends the search with true.
            while(interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();

                if(networkInterface.isUp() && !networkInterface.isLoopback()
                && networkInterface.getInetAddresses().hasMoreElements()
                ) return true;
            }

        } catch(SocketException e) {
            // no interfaces to look at
        }

        return false;
    }

    public static boolean canDownload() {
        // Gives the same answer as isConnected().
        return isConnected();
    }

    // Cached files live on external storage, so the cache is usable only while it is mounted.
    public static boolean canUseCache() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
