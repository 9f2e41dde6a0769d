// A plain stand-in for Flutter's engine, which no registry here serves: only what the plug-in
// and the example host call.
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)

    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    /**
     * The real binding also carries the engine and registries.
     */
    class FlutterPluginBinding(val applicationContext: Context, val binaryMessenger: BinaryMessenger)
}
