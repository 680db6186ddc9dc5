/*
 * Reports whether the device has an active network that uses Wi-Fi, cellular or VPN transport. The
 * UI and player code use it to choose which buttons and messages to show.
 */
package com.evdavel.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

/**
 * Returns false when the connectivity service, the active network or its capabilities are null,
 * and for any other transport such as Ethernet or Bluetooth.
 */
fun isOnline(context: Context): Boolean {
    val connectivityManager = context
        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        if (connectivityManager != null) {
            val netInfo = connectivityManager
                .getNetworkCapabilities(connectivityManager.activeNetwork)
            if (netInfo != null) {
                if (netInfo.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return true
                } else if (netInfo.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    return true
                } else return netInfo.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            }
        }
    } else {
        if (connectivityManager != null) {
            val netInfo = connectivityManager.activeNetworkInfo
            if (netInfo != null) {
                if (netInfo.type == ConnectivityManager.TYPE_WIFI) {
                    return true
                } else if (netInfo.type == ConnectivityManager.TYPE_MOBILE) {
                    return true
                } else return netInfo.type == ConnectivityManager.TYPE_VPN
            }
        }
    }
    return false
}
