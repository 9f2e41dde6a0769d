/*
 * Bridges Flutter method-channel calls to Android services: SMS and store intents, Play services
 * and advertising ID lookups, device and package details, and image watermark, crop and album-save
 * work. onAttachedToEngine stores the application context before it registers this object as the
 * channel's handler, so the context is set before any call arrives. The activity, tracked by the
 * ActivityAware callbacks, is used only for the Play services dialog. Slow work runs in
 * GlobalScope coroutines off the main thread, and each reply is posted back on the main
 * dispatcher.
 */
package app.plugin.common

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.webkit.WebSettings
import androidx.annotation.NonNull
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

class CommonPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    companion object {
        /**
         * Must match the channel name the Dart side opens; calls on any other channel never reach
         * this handler.
         */
        private var channelName = "com.facemagicx.plugin/common"
    }

    private var activity: Activity? = null
    /**
     * Set in onAttachedToEngine to the application context, so activities started from it need
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private lateinit var context: Context

    override fun onAttachedToEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        MethodChannel(binding.binaryMessenger, channelName).setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // The activity is used only to show the services dialog. It is null while none is
        // attached.
        activity = binding.activity
    }

    /**
     * Cleared during configuration changes so no stale activity is kept; reattachment sets it
     * again.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // Each handler reads its own arguments and sends its own reply.
        when (call.method) {
            "sendSms" -> sendSms(call, result)
            "gotoAppStore" -> {
                gotoAppStore(call, result)
            }
            "addImageWatermark" -> {
                addImageWatermark(call, result)
            }
            "saveAlbum" -> {
                saveAlbum(call, result)
            }
            "cropImage" -> {
                cropImage(call, result)
            }
            "getAdvertisingId" -> getAdvertisingId(result)
            "isGooglePlayServicesAvailable" -> isGooglePlayServicesAvailable(call, result)
            "getDeviceInfo" -> getDeviceInfo(result)
            "getPackageInfo" -> getPackageInfo(result)
        }
    }

    /**
     * Request code passed along with the Play services error dialog.
     */
    private var requestCode: Int = 1000
    /**
     * 是否有GooglePlayServices
     */
    private fun isGooglePlayServicesAvailable(call: MethodCall, result: Result) {
        // Only a Boolean true enables the dialog; a missing or other value counts as false.
        val showDialog = call.argument<Any>("showDialog") == true
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val code = googleApiAvailability.isGooglePlayServicesAvailable(context)
        // Copied to a local val so that the null check and the dialog call see the same activity.
        val activity = activity
        if (code != ConnectionResult.SUCCESS && showDialog && activity != null) {
            googleApiAvailability.showErrorDialogFragment(activity, code, requestCode);
        }
        // The reply is sent at once, whether or not a dialog was shown, and is true only for
        // SUCCESS.
        result.success(code == ConnectionResult.SUCCESS)
    }

    /**
     * 获取广告 ID
     */
    private fun getAdvertisingId(result: Result) {
        // AdvertisingIdClient.getAdvertisingIdInfo blocks and throws if called on the main thread,
        // so it runs on the IO dispatcher. The replies are sent on the main thread, as the channel
        // requires.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                // withContext suspends here, so the reply waits for the lookup; a failure inside
                // it lands in the catch below.
                val id = withContext(Dispatchers.IO) { AdvertisingIdClient.getAdvertisingIdInfo(context).id }
                result.success(id)
            } catch (e: Exception) {
                // The error code is the exception's simple class name, the pattern the other
                // handlers follow too.
                result.error(e.javaClass.simpleName, e.message, null)
            }
        }
    }

    @SuppressLint("HardwareIds")
    private fun getDeviceInfo(result: Result) {
        // userAgent can be null when the http.agent property is unset.
        result.success(mapOf(
                "deviceId" to Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID),
                "userAgent" to System.getProperty("http.agent"),
                "webViewUserAgent" to WebSettings.getDefaultUserAgent(context),
                "androidSdkInt" to Build.VERSION.SDK_INT
        ))
    }

    private fun getPackageInfo(result: Result) {
        val pm: PackageManager = context.packageManager
        val packageInfo: PackageInfo = pm.getPackageInfo(context.packageName, 0)
        // loadLabel gives a CharSequence, which is passed on as it is.
        val appName = packageInfo.applicationInfo!!.loadLabel(pm)
        result.success(mapOf(
                "appName" to appName,
                "packageName" to packageInfo.packageName,
                "versionName" to packageInfo.versionName,
                "buildNumber" to (if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    packageInfo.longVersionCode
                } else {
                    packageInfo.versionCode.toLong()
                })
        ))
    }

    /**
     * 打开 Google Play 中指定应用的详情页
     */
    private fun gotoAppStore(@NonNull call: MethodCall, result: Result) {
        try {
            val applicationId = call.argument<String?>("applicationId")
            // Opens the store's web details page; the system picks which app handles the URL.
            val uri = Uri.parse("https://play.google.com/store/apps/details?id=$applicationId")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // Required because startActivity is called on the application context, not on an
            // activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
            result.success(null);
        } catch (e: Exception) {
            // When no app can handle the URL, for example, the code is ActivityNotFoundException.
            result.error(e.javaClass.simpleName, e.message, null);
        }
    }

    /**
     * 使用系统内置的短信应用发送短信
     */
    private fun sendSms(@NonNull call: MethodCall, result: Result) {
        val phone = call.argument<String?>("phone");
        val message = call.argument<String?>("message")
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // smsto:<phone> fills in the recipient; without a phone the bare sms: scheme opens the
            // composer with none.
            intent.data = Uri.parse(if (phone != null) "smsto:$phone" else "sms:")
            // The body is put in the sms_body extra even when message is null.
            intent.putExtra("sms_body", message)
            context.startActivity(intent)
            result.success(null);
        } catch (e: Exception) {
            result.error(e.javaClass.simpleName, e.message, null);
        }
    }

    private fun addImageWatermark(@NonNull call: MethodCall, result: Result) {
        val srcPath = call.argument<String>("srcPath")
        val watermarkPath = call.argument<String>("watermarkPath")
        val ratio = call.argument<Double>("ratio")
        val position = call.argument<String>("location")
        val offset = call.argument<Int>("offset")
        val targetPath = call.argument<String>("targetPath")
        // Runs on the default dispatcher; the arguments were read before the launch.
        GlobalScope.launch {
            val executer = WatermarkTask(
                    context,
                    Uri.fromFile(File(srcPath!!)),
                    Uri.fromFile(File(watermarkPath!!)),
                    ratio!!.toFloat(),
                    position!!,
                    offset!!,
                    Uri.fromFile(File(targetPath!!)))
            // A null result from execute ends the coroutine without sending a reply.
            val outputResult = executer.execute() ?: return@launch
            // Success replies 0, not the target path. Replies go on the main thread.
            withContext(Dispatchers.Main) {
                if (outputResult.success) {
                    result.success(0)
                } else if (outputResult.error != null) {
                    result.error(outputResult.error.javaClass.simpleName, outputResult.error.message, null)
                }
            }
        }
    }

    private fun cropImage(@NonNull call: MethodCall, result: Result) {
        // Each edge is read as a Double and narrowed to Float for the RectF.
        val left = call.argument<Double>("left")!!.toFloat()
        val top = call.argument<Double>("top")!!.toFloat()
        val right = call.argument<Double>("right")!!.toFloat()
        val bottom = call.argument<Double>("bottom")!!.toFloat()
        val sourcePath = call.argument<String>("sourcePath")
        val targetPath = call.argument<String>("targetPath")
        val picRect = RectF(left, top, right, bottom)
        // The crop runs on the IO dispatcher and writes a PNG, with 90 passed as the quality.
        GlobalScope.launch(Dispatchers.IO) {
            val executer = CropTask(
                    context,
                    Uri.fromFile(File(sourcePath!!)),
                    picRect,
                    Uri.fromFile(File(targetPath!!)),
                    Bitmap.CompressFormat.PNG,
                    90)
            val outputResult = executer.execute() ?: return@launch
            withContext(Dispatchers.Main) {
                if (outputResult.outputPath != null) {
                    // Replies with the requested targetPath once CropTask reports an outputPath.
                    result.success(targetPath)
                } else if (outputResult.error != null) {
                    result.error(outputResult.error.javaClass.simpleName, outputResult.error.message, null)
                }
            }
        }
    }

    private fun saveAlbum(@NonNull call: MethodCall, result: Result) {
        val albumName = call.argument<String?>("albumName")
        val filePath = call.argument<String?>("filePath")
        // AlbumSaver does blocking media-store and file I/O, so it runs on the IO dispatcher.
        GlobalScope.launch(Dispatchers.IO) {
            val saver = AlbumSaver(context, albumName, filePath)
            // save returns null only when it holds no context, and then no reply is sent.
            val saveResult = saver.save() ?: return@launch
            withContext(Dispatchers.Main) {
                if (saveResult.success) {
                    // On success the reply is the media store content URI string from AlbumSaver.
                    result.success(saveResult.albumPath)
                } else if (saveResult.error != null) {
                    result.error(saveResult.error.javaClass.simpleName, saveResult.error.message, null)
                }
            }
        }
    }

}
