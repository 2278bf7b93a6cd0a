package com.yandex.metrica.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ae {

    /** The context's active network, or null where there is none. */
    public static a d(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null ? new a(info.getSubtypeName()) : null;
    }

    public static class a {

        /** The network's subtype name, such as "LTE". */
        public final String b;

        a(String b) {
            this.b = b;
        }
    }
}
