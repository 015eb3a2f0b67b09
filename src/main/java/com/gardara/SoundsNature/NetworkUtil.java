/*
 * Reports whether the active network is connected, using the application Context, and gives false
 * when there is no connectivity service or no active network.
 */
package com.gardara.SoundsNature;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtil {
    private NetworkUtil() {
    }

    static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) SoundsNatureApp.getContext()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
