/*
 * Plays Flutter's side of the plug-in under Robolectric. Constructing the host attaches a new
 * CommonPlugin to an in-memory BinaryMessenger and then to a started Activity. send passes one
 * call to the only registered channel and idles the main looper until a Reply is recorded. run
 * feeds every non-blank line of the calls file through send and prints each reply, along with any
 * activity started or new dialog shown by that call.
 */
package app.plugin.common

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.util.concurrent.atomic.AtomicReference

/**
 * Does Flutter's part under Robolectric: attaches the plug-in with the application context and an
 * activity, sends each line of the calls file (-Dcalls) to its channel and prints the replies.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    /** What the channel answered: a value, or an error's code and message. */
    class Reply(val value: Any?, val error: String? = null) {
        override fun toString() = if (error != null) "error: $error" else "success: $value"
    }

    val application = RuntimeEnvironment.getApplication()
    val messenger = BinaryMessenger()
    init {
        val plugin = CommonPlugin()
        // Engine before activity, the order Flutter attaches them in; setup() takes the activity
        // through create, start and resume.
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(application, messenger))
        plugin.onAttachedToActivity(ActivityPluginBinding(Robolectric.buildActivity(Activity::class.java).setup().get()))
    }

    /** Sends a call and idles the main looper until it is answered; null after about 10 s. */
    fun send(method: String, arguments: Map<String, Any?> = emptyMap()): Reply? {
        val reply = AtomicReference<Reply>()
        // Flutter takes a reply on the main thread only.
        fun answer(value: Reply) = reply.set(
                if (Looper.myLooper() == Looper.getMainLooper()) value else Reply(null, "replied off the main thread"))
        // single() throws unless exactly one handler is registered, so the plug-in must register
        // exactly one channel.
        messenger.send(messenger.handlers.keys.single(), MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) = answer(Reply(result))

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    answer(Reply(null, "$errorCode: $errorMessage"))
        })
        val deadline = System.currentTimeMillis() + 10_000
        // Idling runs main-thread work the plug-in has posted, such as replies from background
        // threads; with no reply after 10 000 ms the loop stops and send returns null.
        while (reply.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return reply.get()
    }

    @Test
    fun run() {
        var dialog: AlertDialog? = null
        for (line in File(System.getProperty("calls", "example/calls.txt")).readLines().filter { it.isNotBlank() }) {
            // A line is a method name, optionally followed by a space and a JSON object:
            // "getDeviceInfo" gets {}, while "sendSms {"phone": null}" maps phone to a Kotlin
            // null.
            val json = JSONObject(line.substringAfter(' ', "{}"))
            val method = line.substringBefore(' ')
            val reply = send(method, json.keys().asSequence().associateWith { json.opt(it).takeIf { it != JSONObject.NULL } })
            println("$method -> ${reply ?: "no reply"}")
            shadowOf(application).nextStartedActivity?.let { println("  started activity: ${it.toUri(0)}") }
            val latest = ShadowAlertDialog.getLatestAlertDialog()
            // The latest dialog keeps being returned after later calls, so only a different one is
            // printed.
            if (latest != null && latest !== dialog) {
                dialog = latest
                println("  dialog shown: ${shadowOf(latest).message}")
            }
        }
    }
}
