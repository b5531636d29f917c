/*
 * Two Context checks: a package counts as installed when PackageManager returns its info,
 * NameNotFoundException meaning absent, and the network counts as connected only when an active
 * network exists and reports connected.
 */
package com.elbelix.app

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager

fun isInstalled(context: Context, packageName: String): Boolean {
    return try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}

@Suppress("DEPRECATION")
fun isNetworkConnected(context: Context): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return connectivityManager.activeNetworkInfo?.isConnected == true
}
