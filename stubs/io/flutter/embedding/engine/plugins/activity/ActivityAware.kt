// A plain stand-in for Flutter's engine, which no registry here serves: only what the plug-in
// and the example host call.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)

    fun onDetachedFromActivityForConfigChanges()

    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)

    fun onDetachedFromActivity()
}

/**
 * The real binding is an interface that also registers listeners.
 */
class ActivityPluginBinding(val activity: Activity)
