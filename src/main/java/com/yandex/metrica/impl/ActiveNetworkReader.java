/*
 * Reads the subtype name of the active network from the connectivity service and wraps it in an
 * immutable value, or returns null when no network is active.
 */
package com.yandex.metrica.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ActiveNetworkReader {

    /** The context's active network, or null where there is none. */
    public static ActiveNetwork read(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network, so callers must check for null
        // before reading subtypeName.
        return info != null ? new ActiveNetwork(info.getSubtypeName()) : null;
    }

    public static class ActiveNetwork {

        /** The network's subtype name, such as "LTE". */
        public final String subtypeName;

        ActiveNetwork(String subtypeName) {
            this.subtypeName = subtypeName;
        }
    }
}
