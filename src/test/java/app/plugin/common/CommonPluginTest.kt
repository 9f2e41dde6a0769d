/*
 * Checks the plug-in's channel jobs end to end. Each test sends calls through an ExampleHost and
 * then inspects what Robolectric recorded, such as started intents, media store entries, settings
 * and dialogs. Replies are compared through Reply.toString, so successes read "success: value" and
 * errors read "error: code: message".
 */
package app.plugin.common

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.util.UUID

/** The channel's jobs, sent through the plug-in as the example host attaches it. */
@RunWith(RobolectricTestRunner::class)
class CommonPluginTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own host, plug-in and
     * activity.
     */
    private val host = ExampleHost()
    private val application = host.application

    @Test
    fun sendSmsStartsTheComposerWithTheBody() {
        assertEquals("success: null", host.send("sendSms", mapOf("phone" to "5550100", "message" to "Hi")).toString())
        val intent = shadowOf(application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("smsto:5550100", intent.dataString)
        assertEquals("Hi", intent.getStringExtra("sms_body"))
        // Without a phone, the composer is opened on a bare sms: address.
        host.send("sendSms", mapOf("message" to "Hi"))
        assertEquals("sms:", shadowOf(application).nextStartedActivity.dataString)
    }

    @Test
    fun gotoAppStoreOpensTheStorePage() {
        assertEquals("success: null", host.send("gotoAppStore", mapOf("applicationId" to "a.b")).toString())
        assertEquals("https://play.google.com/store/apps/details?id=a.b",
                shadowOf(application).nextStartedActivity.dataString)
    }

    @Test
    fun gotoAppStoreRepliesAnErrorWhenNothingTakesTheIntent() {
        // From here on, startActivity throws ActivityNotFoundException when no activity resolves
        // the intent, and the test expects this to come back as an error reply.
        shadowOf(application).checkActivities(true)
        val reply = host.send("gotoAppStore", mapOf("applicationId" to "a.b"))!!
        // The error string is the code, a colon, then the message, so the part before the first
        // colon is the code.
        assertEquals("ActivityNotFoundException", reply.error!!.substringBefore(':'))
    }

    /**
     * Writes text to a cache file and returns its path; the bytes need not form a real image,
     * since only the extension and contents are checked.
     */
    private fun file(name: String, text: String) = File(application.cacheDir, name).apply { writeText(text) }.path

    private fun readAlbumEntry(reply: ExampleHost.Reply?) =
            application.contentResolver.openInputStream(Uri.parse(reply!!.value as String))!!
                    .use { String(it.readBytes()) }

    @Test
    fun saveAlbumCopiesTheFileIntoTheMediaStore() {
        val reply = host.send("saveAlbum", mapOf("albumName" to "Trip", "filePath" to file("a.png", "first")))
        assertTrue((reply!!.value as String).startsWith("content://media/external/images/media/"))
        assertEquals("first", readAlbumEntry(reply))
    }

    @Test
    fun saveAlbumReturnsAnExistingEntryWithoutCopying() {
        // Saving a second file of the same name to the same album gives back the first entry's
        // URI, and that entry keeps the first file's contents.
        val first = host.send("saveAlbum", mapOf("albumName" to "Trip", "filePath" to file("a.png", "first")))
        val second = host.send("saveAlbum", mapOf("albumName" to "Trip", "filePath" to file("a.png", "second")))
        assertEquals(first!!.value, second!!.value)
        assertEquals("first", readAlbumEntry(second))
        // The same name in another album is a file of its own.
        assertEquals("third", readAlbumEntry(host.send("saveAlbum", mapOf("albumName" to "Home", "filePath" to file("a.png", "third")))))
    }

    @Test
    fun saveAlbumRejectsBadArguments() {
        // A .txt path is refused as an unsupported type, and a missing albumName is reported as an
        // IllegalArgumentException.
        assertEquals("error: Exception: Unsupported file type",
                host.send("saveAlbum", mapOf("albumName" to "Trip", "filePath" to file("a.txt", "x"))).toString())
        assertEquals("error: IllegalArgumentException: albumName is not null",
                host.send("saveAlbum", mapOf("filePath" to file("a.png", "x"))).toString())
    }

    @Test
    fun getDeviceInfoReadsTheDevice() {
        Settings.Secure.putString(application.contentResolver, Settings.Secure.ANDROID_ID, "abc123")
        val info = host.send("getDeviceInfo")!!.value as Map<*, *>
        assertEquals("abc123", info["deviceId"])
        // The test expects the SDK level Robolectric runs under to be 35.
        assertEquals(35, info["androidSdkInt"])
        assertNotEquals(null, info["webViewUserAgent"])
    }

    @Test
    fun getPackageInfoReadsTheManifest() {
        val info = host.send("getPackageInfo")!!.value as Map<*, *>
        assertEquals("Common Plugin", info["appName"].toString())
        assertEquals("app.plugin.res", info["packageName"])
        assertEquals("1.0", info["versionName"])
        assertEquals(1L, info["buildNumber"])
    }

    @Test
    fun getAdvertisingIdRepliesTheSameIdEachTime() {
        val id = host.send("getAdvertisingId")!!.value as String
        // UUID.fromString throws for text that is not a UUID, so this line is the check.
        UUID.fromString(id)
        assertEquals(id, host.send("getAdvertisingId")!!.value)
    }

    @Test
    fun isGooglePlayServicesAvailableShowsTheDialogOnlyWhenAsked() {
        // No com.google.android.gms package is installed at first, so the answer is false. A
        // dialog appears only when showDialog is true, and installing the package turns the answer
        // to true.
        assertEquals(false, host.send("isGooglePlayServicesAvailable")!!.value)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(false, host.send("isGooglePlayServicesAvailable", mapOf("showDialog" to true))!!.value)
        assertEquals("Google Play services is unavailable (code 1)",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        shadowOf(application.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        assertEquals(true, host.send("isGooglePlayServicesAvailable", mapOf("showDialog" to true))!!.value)
    }
}
