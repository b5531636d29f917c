// Stand-in for the ad service's SDK, which no registry here serves: it shows no ad and reports that none was shown.
package com.startapp.sdk.adsbase

import android.content.Context

object StartAppAd {
    @JvmStatic
    fun showAd(context: Context): Boolean = false
}
