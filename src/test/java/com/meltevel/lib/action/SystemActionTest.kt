/*
 * Checks the system action: startup messages to Unity, storing the install referrer, update,
 * prompt and exit dialogs, free-space checks, clipboard, sharing and links, settings kept in
 * lok.xml, permissions, and pictures taken or picked. Dialog tests click a button of the latest
 * AlertDialog and then run the main looper so that the work it posts finishes. Picture tests
 * decode the JPEG that the page receives as a base64 data URL.
 */
package com.meltevel.lib.action

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import com.meltevel.lok.CallWebActivity
import com.onesignal.OneSignal
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

class SystemActionTest : AppTest() {
    private val system by lazy { action<SystemAction>("system") }

    private fun click(button: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        // Idling is needed because the button's handler posts its work instead of doing it at
        // once.
        shadowOf(Looper.getMainLooper()).idle()
    }

    // The picture that the page was sent
    private fun sentPicture(): Bitmap {
        // The prefix is stripped before decoding, leaving only the base64 JPEG bytes.
        val bytes = Base64.decode(page().removePrefix("javascript:data:image/jpeg;base64,"), Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    @Test
    fun initSendsThePushIdAndReferrerToUnity() {
        // Init sends Unity "android", the push user id and the stored referrer, joined by ^.
        system.setStringProp("referrer", "{\"utm_source\":\"news\"}")
        system.init()
        val userId = OneSignal.getPermissionSubscriptionState().subscriptionStatus.userId
        assertEquals("App.InitApp(android^$userId^{\"utm_source\":\"news\"})", unity())
    }

    @Test
    fun storesTheStoreReferrerWhenNoneIsStored() {
        // The Play Store's referrer service, the host's part
        val store = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        // The store package, its service and the bind intent filter are registered so that the
        // referrer client can find and bind the service.
        val packages = shadowOf(activity.packageManager)
        packages.installPackage(PackageInfo().apply { packageName = store.packageName; longVersionCode = 80837300 })
        packages.addServiceIfNotPresent(store)
        packages.addIntentFilterForService(store, IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
        shadowOf(activity.application).setComponentNameAndServiceForBindService(store, object : IGetInstallReferrerService.Stub() {
            // The bound service answers with the referrer query string and the click and install
            // times in seconds.
            override fun c(request: Bundle?) = Bundle().apply {
                putString("install_referrer", "utm_source=news&utm_medium=mail&odd")
                putLong("referrer_click_timestamp_seconds", 11)
                putLong("install_begin_timestamp_seconds", 22)
            }
        })

        // Starting a new activity triggers the referrer lookup because none is stored yet, and
        // idling lets the service connection answer.
        Robolectric.buildActivity(CallWebActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        // The query string is split on & and = into pairs, "odd" without an = is dropped, and the
        // two times are added as clicked and installed, in that order.
        val referrer = JSONObject(system.getStringProp("referrer"))
        assertEquals("{utm_source=news, utm_medium=mail, clicked=11, installed=22}",
            referrer.keys().asSequence().associateWith { referrer.get(it) }.toString())
    }

    @Test
    fun updateOpensTheStoreAndExitsFiveSecondsLater() {
        // Update takes "title^message"; its positive button opens the app's store page.
        onPageThread { system.update("New version^Please update") }
        click(AlertDialog.BUTTON_POSITIVE)
        assertEquals("https://play.google.com/store/apps/details?id=com.meltevel.lok",
            shadowOf(activity).nextStartedActivity.dataString)
        // The activity is not finished at once, only after five seconds of looper time.
        assertFalse(activity.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun spaceSendsTheEventWhenEnoughIsFreeElseAsks() {
        val dir = activity.filesDir.path
        // Space takes "title^message^continue^close^bytes^path"; 100 bytes are free, so the byte
        // count is sent to the page at once.
        onPageThread { system.space("Space^Free some^Continue^Close^100^$dir") }
        assertEquals("javascript:100", page())

        // Long.MAX_VALUE bytes cannot be free, so a dialog asks first and the page keeps its
        // earlier message until Continue sends the count.
        onPageThread { system.space("Space^Free some^Continue^Close^${Long.MAX_VALUE}^$dir") }
        assertEquals("javascript:100", page())
        click(AlertDialog.BUTTON_POSITIVE)
        assertEquals("javascript:${Long.MAX_VALUE}", page())
    }

    @Test
    fun freeSpaceRules() {
        // An empty path answers Long.MAX_VALUE, and a path on no volume answers 0.
        assertEquals(Long.MAX_VALUE, system.getFreeSpace(""))
        assertEquals(0, system.getFreeSpace("/no/such/volume/file"))
    }

    @Test
    fun promptContinueSendsTheEvent() {
        // Prompt takes "title^message^go^close^script", and its positive button loads the script
        // into the page.
        onPageThread { system.prompt("Title^Message^Go^Close^onPrompt()") }
        click(AlertDialog.BUTTON_POSITIVE)
        assertEquals("javascript:onPrompt()", page())
    }

    @Test
    fun terminateCloseExits() {
        onPageThread { system.terminate("Title^Message") }
        // The negative button of the terminate dialog finishes the activity.
        click(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun copyPutsTheTextOnTheClipboard() {
        system.copy("invite-42")
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("invite-42", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun exitFinishesCanceled() {
        system.exit()
        assertTrue(activity.isFinishing)
        // Exit finishes the activity with RESULT_CANCELED.
        assertEquals(RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun showWebresponseAndAgree() {
        activity.web.visibility = View.GONE
        // Show makes the web view visible and loads the given address.
        onPageThread { system.show("https://example.com/terms") }
        assertEquals(View.VISIBLE, activity.web.visibility)
        assertEquals("https://example.com/terms", page())

        // Webresponse hides the web view and passes its text to Unity as Core.Response.
        onPageThread { system.webresponse("token-1") }
        assertEquals(View.GONE, activity.web.visibility)
        assertEquals("Core.Response(token-1)", unity())

        activity.web.visibility = View.VISIBLE
        // Agree also hides the web view and calls panelTitle.AgreeAndStart on the Unity side.
        onPageThread { system.agree() }
        assertEquals(View.GONE, activity.web.visibility)
        assertEquals("panelTitle.AgreeAndStart()", unity())
    }

    @Test
    fun linkOpensTheUrl() {
        system.link("https://example.com/news")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.com/news", started.dataString)
    }

    @Test
    fun toastShowsTheMessage() {
        onPageThread { system.toast("Saved") }
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun adidIsEmptyWithoutPlayServices() {
        var id: String? = null
        // Adid runs off the main thread and answers "" when Play Services is not available.
        onPageThread { id = system.adid() }
        assertEquals("", id)
    }

    @Test
    fun shareOffersTheTextThroughAChooser() {
        system.share("Join me")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps an ACTION_SEND intent that carries the text.
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("Join me", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun propsAreKeptInLokXml() {
        system.setNotify(1)
        system.setBlock(2)
        system.setIntProp("level", 3)
        system.setStringProp("name", "hero")
        val prefs = activity.getSharedPreferences("lok.xml", Context.MODE_PRIVATE)
        // All four setters write to lok.xml, and no other keys appear there.
        assertEquals(mapOf("notify" to 1, "block" to 2, "level" to 3, "name" to "hero"), prefs.all)
        assertEquals(1, system.getNotify())
        assertEquals(3, system.getIntProp("level"))
        assertEquals("hero", system.getStringProp("name"))
        // An unknown string property answers "".
        assertEquals("", system.getStringProp("none"))
    }

    @Test
    fun preappFindsNoneOfItsEmptyList() {
        // Preapp counts the listed apps that are installed; its list is empty, so the count is 0.
        assertEquals(0, system.preapp())
    }

    @Test
    fun requestAsksForAllPermissions() {
        system.request()
        // Request asks for the camera and storage permissions together, in that order.
        assertArrayEquals(arrayOf(CAMERA, READ_EXTERNAL_STORAGE), shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun cameraPhotoComesBackUpright() {
        system.camera()
        // Camera asks only for CAMERA, and granting it under request code 1 starts the capture.
        assertArrayEquals(arrayOf(CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        activity.onRequestPermissionsResult(1, arrayOf(CAMERA), intArrayOf(PERMISSION_GRANTED))
        val capture = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)

        // The camera writes its photo where it was asked to
        val output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        activity.contentResolver.openOutputStream(output)!!.use {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // The capture returns OK with no data, so the action reads the photo from its own output
        // Uri; the 40x20 size comes back unchanged.
        shadowOf(activity).receiveResult(capture.intent, RESULT_OK, null)
        val picture = sentPicture()
        assertEquals(listOf(40, 20), listOf(picture.width, picture.height))
    }

    @Test
    fun galleryPictureComesBackResized() {
        system.gallery()
        // Granting storage under request code 2 starts a chooser for picking a picture.
        activity.onRequestPermissionsResult(2, arrayOf(READ_EXTERNAL_STORAGE), intArrayOf(PERMISSION_GRANTED))
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.action)

        val file = File(activity.cacheDir, "picked.jpg")
        FileOutputStream(file).use {
            // 2100/1024 rounds up to 3 and 1100/1024 rounds up to 2, so the picture is divided by
            // 2.
            Bitmap.createBitmap(2100, 1100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        shadowOf(activity).receiveResult(pick.intent, RESULT_OK, Intent().setData(Uri.fromFile(file)))
        val picture = sentPicture()
        // Scaled down by the smaller of the two ceil(side / 1024) factors
        assertEquals(listOf(1050, 550), listOf(picture.width, picture.height))

        // A picked file that is no picture sends nothing (as on a device, it decodes to no bitmap)
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        val text = File(activity.cacheDir, "picked.txt").apply { writeText("not a picture") }
        val sent = page()
        // The result is handed straight to the action under GALLERY_CODE, and the page keeps its
        // earlier message.
        system.onActivityResult(system.GALLERY_CODE, RESULT_OK, Intent().setData(Uri.fromFile(text)))
        assertEquals(sent, page())
    }
}
