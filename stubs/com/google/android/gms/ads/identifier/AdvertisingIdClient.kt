// A plain stand-in for Google Play services, an app that no machine here has: only what the
// plug-in calls.
package com.google.android.gms.ads.identifier

import android.content.Context
import java.util.UUID

object AdvertisingIdClient {
    class Info(val id: String)

    /** A random id made on the first call and kept in the app's preferences. */
    @JvmStatic
    @Synchronized
    fun getAdvertisingIdInfo(context: Context): Info {
        /**
         * Unlike the real client, which throws on the main thread, this stub runs on any thread.
         */
        val preferences = context.getSharedPreferences("advertising_id", Context.MODE_PRIVATE)
        val id = preferences.getString("id", null)
                ?: UUID.randomUUID().toString().also { preferences.edit().putString("id", it).commit() }
        return Info(id)
    }
}
