/*
 * Reports whether the device's active network claims internet access; callers use it to decide
 * between sending now and saving changes as pending.
 */
package com.caltato.push

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object NetworkUtils {
    /**
     * True while the active network reports internet capability.
     */
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            ?: return false
        // The capability only means the network claims internet, not that access was verified, so
        // a later request can still fail.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
