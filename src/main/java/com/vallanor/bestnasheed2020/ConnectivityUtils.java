/*
 * Answers whether the device has a connected active network, using AudioApplication's stored
 * context so callers need no context of their own.
 */
package com.vallanor.bestnasheed2020;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectivityUtils {
    private ConnectivityUtils() {}

    /**
     * True when the active network is connected.
     */
    public static boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) AudioApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both give false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
