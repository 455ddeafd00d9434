/*
 * Keeps connectivity in one static flag. The flag starts true, each connectivity broadcast
 * overwrites it, and isOnline reads it.
 */
package com.mivorio.dev230101.app214349;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/** Declared in the manifest for CONNECTIVITY_CHANGE; online until told otherwise. */
public class NetworkStatus extends BroadcastReceiver {
    private static volatile boolean online = true;

    static boolean isOnline() {
        return online;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without EXTRA_NO_CONNECTIVITY counts as online.
        online = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    }
}
