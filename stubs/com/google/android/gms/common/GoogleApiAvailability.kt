// A plain stand-in for Google Play services, an app that no machine here has: only what the
// plug-in calls.
package com.google.android.gms.common

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager

class ConnectionResult {
    companion object {
        const val SUCCESS = 0
        const val SERVICE_MISSING = 1
    }
}

class GoogleApiAvailability private constructor() {
    companion object {
        private val instance = GoogleApiAvailability()

        @JvmStatic
        fun getInstance() = instance
    }

    /** SUCCESS when the services' package is installed on the device, else SERVICE_MISSING. */
    fun isGooglePlayServicesAvailable(context: Context): Int = try {
        context.packageManager.getPackageInfo("com.google.android.gms", 0)
        ConnectionResult.SUCCESS
    } catch (e: PackageManager.NameNotFoundException) {
        ConnectionResult.SERVICE_MISSING
    }

    fun showErrorDialogFragment(activity: Activity, errorCode: Int, requestCode: Int): Boolean {
        AlertDialog.Builder(activity)
                .setMessage("Google Play services is unavailable (code $errorCode)")
                .show()
        // Returns true for every code, SUCCESS too; the real method returns false when it shows no
        // dialog.
        return true
    }
}
