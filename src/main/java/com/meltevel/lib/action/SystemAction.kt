/*
 * Exposes Android features to JavaScript running in a WebView through @JavascriptInterface
 * methods, and passes results to Unity objects with UnityPlayer.UnitySendMessage or to the hosting
 * CallActivity with call. Caret-separated parameter strings are split into positional fields, with
 * defaults for missing ones, before dialogs are built and shown on the UI thread. Small state such
 * as the install referrer, flags and permission markers lives in one private SharedPreferences
 * file that every getter and setter opens afresh. Photo input runs as a chain: a permission check,
 * an activity launch, onActivityResult, then decoding, downscaling, EXIF rotation and JPEG
 * data-URL encoding before the result reaches the activity.
 */
package com.meltevel.lib.action

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.app.Activity
import android.app.Activity.RESULT_CANCELED
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PackageManager.GET_ACTIVITIES
import android.content.pm.PackageManager.NameNotFoundException
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Handler
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.meltevel.lib.activity.CallActivity
import com.onesignal.OneSignal
import com.unity3d.player.UnityPlayer

import java.io.ByteArrayOutputStream
import java.io.File

import kotlin.math.ceil
import kotlin.math.min

import org.json.JSONObject

/**
 * Implements IPermissionListener and IActivityListener; the camera and gallery flows only continue
 * when those callbacks reach onRequestPermissionsResult and onActivityResult below.
 */
class SystemAction(private val activity: CallActivity, private val web: WebView) : Action(),
        IPermissionListener,
        IActivityListener {

    /**
     * Request codes passed to startActivityForResult; onActivityResult compares against them to
     * tell a gallery result from a camera result.
     */
    val GALLERY_CODE = 10001
    val CAMERA_CODE = 10002
    /**
     * Content URI of the temp file the camera writes to; it is kept across the activity round trip
     * because a capture result may carry no data Intent, and sendPicture then reads this URI
     * instead.
     */
    private var cameraUri: Uri? = null
    /**
     * The index of each entry is the request code used by permission and
     * onRequestPermissionsResult: 1 selects the camera, 2 storage reading.
     */
    private val PERMISSIONS = arrayOf("", CAMERA, READ_EXTERNAL_STORAGE)

    /**
     * SharedPreferences file shared by all property getters and setters below; the PROPERTY_
     * constants are key names inside it.
     */
    protected val PREFS_FILE = "lok.xml"
    protected val PROPERTY_UUID = "uuid"
    protected val PROPERTY_NOTIFY = "notify"
    protected val PROPERTY_BLOCK = "block"
    protected val PROPERTY_PUSH = "push"
    protected val PROPERTY_PUSH_CHANGE = "push_change"

    /**
     * The referrer is fetched only while none is stored; getStringProp yields "" for an absent
     * key, so a failed or non-OK lookup is retried the next time this object is created.
     */
    init {
        if (getStringProp("referrer") == "")
            referrer()
    }

    @JavascriptInterface
    fun init() {
        // userId may be null before a push subscription exists, and string concatenation then
        // writes the text null into the message.
        val status = OneSignal.getPermissionSubscriptionState()
        val userId = status.subscriptionStatus.userId
        val referrer = getStringProp("referrer")
        // Unity receives one caret-joined string, e.g.
        // android^abc^{"utm_source":"x","clicked":1,"installed":2}, and must split it the same
        // way.
        UnityPlayer.UnitySendMessage("App", "InitApp", "android^" + userId + "^" + referrer)
    }

    @JavascriptInterface
    fun update(param: String) {
        // Fields are positional: title, message, link target, positive label, negative label; a
        // shorter string keeps defaults for the tail, so "New^Please update" opens the store page
        // for this package.
        val params = param.split("^")

        val title = params.getOrNull(0) ?: ""
        val msg = params.getOrNull(1) ?: ""
        val cta = params.getOrNull(2) ?: "https://play.google.com/store/apps/details?id=" + activity.packageName
        val yes = params.getOrNull(3) ?: "Update"
        val no = params.getOrNull(4) ?: "Close"

        val builder = AlertDialog.Builder(activity)
        builder
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(yes,
                        DialogInterface.OnClickListener { dialog, id ->
                            link(cta)
                            // Exit is deferred five seconds so the linked activity can start
                            // before this task is removed; Handler() binds to the looper of the
                            // thread running the click callback, which is the UI thread for dialog
                            // buttons.
                            Handler().postDelayed({ exit() }, 5_000)
                        })
                .setNegativeButton(no,
                        DialogInterface.OnClickListener { dialog, id ->
                            exit()
                        })
        // Bridge calls arrive on a WebView background thread, so the dialog is created and shown
        // on the UI thread.
        activity.runOnUiThread { builder.create().show() }
    }

    // Free bytes on the volume holding the first segments of the path
    fun getFreeSpace(path: String): Long {
        // An empty path skips the disk check by reporting unlimited space, so any smaller required
        // size passes in space.
        if (path == "")
            return Long.MAX_VALUE

        // Keeps at most the first four segments: "/storage/emulated/0/game/data" splits into "",
        // "storage", "emulated", "0", "game", "data"; length is min(3, 5) = 3 and dir becomes
        // "/storage/emulated/0".
        val paths = path.split("/")
        val length = min(3, paths.size - 1)
        val dir = paths.slice(0..length).joinToString("/")
        val file = File(dir)
        // File.getFreeSpace returns 0 when the path names no partition, which makes space show its
        // dialog.
        return file.getFreeSpace()
    }

    @JavascriptInterface
    fun space(param: String) {
        // Fields: title, message, continue label, close label, required byte count, and a path on
        // the target volume.
        val params = param.split("^")

        val title = params.getOrNull(0) ?: ""
        val msg = params.getOrNull(1) ?: ""
        val yes = params.getOrNull(2) ?: "Continue"
        val no = params.getOrNull(3) ?: "Close"
        val event = params.getOrNull(4) ?: "0"
        val dir = params.getOrNull(5) ?: ""

        // The required size doubles as the event string handed to activity.call; a non-numeric
        // value makes toLong throw NumberFormatException.
        val needed = event.toLong()
        val free = getFreeSpace(dir)

        // With enough room the event fires at once and no dialog appears; otherwise the user may
        // continue anyway or close the app.
        if (needed < free) {
            activity.call(event)
            return
        }

        val builder = AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)

                .setPositiveButton(yes,
                        DialogInterface.OnClickListener { dialog, id ->
                            activity.call(event)
                        })
                .setNegativeButton(no,
                        DialogInterface.OnClickListener { dialog, id ->
                            exit()
                        })
        activity.runOnUiThread { builder.create().show() }
    }

    @JavascriptInterface
    fun prompt(param: String) {
        val params = param.split("^")

        val title = params.getOrNull(0) ?: ""
        val msg = params.getOrNull(1) ?: ""
        val yes = params.getOrNull(2) ?: "Continue"
        val no = params.getOrNull(3) ?: "Close"
        val event = params.getOrNull(4) ?: "0"

        // The dialog cannot be dismissed with back or an outside tap, so the user must either fire
        // the event or exit.
        val builder = AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)

                .setPositiveButton(yes,
                        DialogInterface.OnClickListener { dialog, id ->
                            activity.call(event)
                        })
                .setNegativeButton(no,
                        DialogInterface.OnClickListener { dialog, id ->
                            exit()
                        })
        activity.runOnUiThread { builder.create().show() }
    }

    @JavascriptInterface
    fun terminate(param: String) {
        val params = param.split("^")

        val title = params.getOrNull(0) ?: ""
        val msg = params.getOrNull(1) ?: ""
        val no = params.getOrNull(2) ?: "Close"

        // The only button closes the app; unlike prompt and space, this dialog is not made
        // non-cancelable.
        val builder = AlertDialog.Builder(activity)
        builder
                .setTitle(title)
                .setMessage(msg)
                .setNegativeButton(no,
                        DialogInterface.OnClickListener { dialog, id ->
                            exit()
                        })
        activity.runOnUiThread { builder.create().show() }
    }

    fun referrer() {
        // The client is captured by the listener so it can be queried and disconnected once setup
        // reports back.
        var referrerClient = InstallReferrerClient.newBuilder(activity).build()

        referrerClient.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        val response = referrerClient.getInstallReferrer()

                        val str = response.getInstallReferrer()
                        // The referrer is a query string, e.g. "utm_source=a&utm_medium=b" becomes
                        // {"utm_source":"a","utm_medium":"b"}; pieces without exactly one '=' such
                        // as "flag" or "x=1=2" are dropped.
                        val parts = str.split("&")

                        val referrer = JSONObject()
                        for (i in parts.indices) {
                            val pair = parts[i].split("=")
                            if (pair.size == 2) referrer.put(pair[0], pair[1])
                        }

                        // Timestamps, in seconds, are stored beside the query fields under the
                        // keys clicked and installed.
                        referrer.put("clicked", response.getReferrerClickTimestampSeconds());
                        referrer.put("installed", response.getInstallBeginTimestampSeconds());

                        // Only an OK response stores anything, so other response codes leave the
                        // key empty for the next retry.
                        setStringProp("referrer", referrer.toString())
                    }
                }

                // The connection is closed after every setup result, successful or not.
                referrerClient.endConnection()
            }

            override fun onInstallReferrerServiceDisconnected() {
            }
        })
    }

    @JavascriptInterface
    fun copy(text: String) {
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Copied Text", text)
        clipboard.setPrimaryClip(clip)
    }

    @JavascriptInterface
    fun exit() {
        // RESULT_CANCELED is reported to any caller before the activity and its task are removed
        // from recents.
        activity.setResult(RESULT_CANCELED)
        activity.finishAndRemoveTask();
    }

    @JavascriptInterface
    fun show(url: String) {
        // WebView methods must run on the UI thread, so showing and loading are posted there.
        activity.runOnUiThread {
            web.visibility = View.VISIBLE
            web.loadUrl(url)
        }
    }

    @JavascriptInterface
    fun webresponse(token: String) {
        // Hides the WebView before passing the token to Unity's Core object.
        activity.runOnUiThread {
            web.visibility = View.GONE
            UnityPlayer.UnitySendMessage("Core", "Response", token)
        }
    }

    @JavascriptInterface
    fun agree() {
        activity.runOnUiThread {
            web.visibility = View.GONE
            UnityPlayer.UnitySendMessage("panelTitle", "AgreeAndStart", "")
        }
    }

    @JavascriptInterface
    fun link(url: String) {
        // startActivity throws ActivityNotFoundException when no app handles the URL, and the
        // exception reaches the caller.
        val intent = Intent(Intent.ACTION_VIEW).setData(Uri.parse(url))
        activity.startActivity(intent)
    }

    @JavascriptInterface
    fun toast(msg: String) {
        activity.runOnUiThread {
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
        }
    }

    @JavascriptInterface
    fun adid(): String {
        try {
            // getAdvertisingIdInfo blocks and throws when called on the main thread; bridge calls
            // run off it, and any failure yields "".
            val result = AdvertisingIdClient.getAdvertisingIdInfo(activity.getApplicationContext())
            if (result != null) return result.id
        } catch (e: Exception) {
        }

        return ""
    }

    @JavascriptInterface
    fun share(text: String) {
        val share = Intent()
        share.action = Intent.ACTION_SEND;
        share.putExtra(Intent.EXTRA_TEXT, text)
        share.type = "text/plain"
        // The chooser asks the user each time which app receives the plain-text extra.
        activity.startActivity(Intent.createChooser(share, "Select"))
    }

    @JavascriptInterface
    fun setNotify(flag: Int) {
        // Flags are stored as plain ints under fixed keys; getNotify reads 0 until a value has
        // been set.
        setIntProp(PROPERTY_NOTIFY, flag)
    }

    @JavascriptInterface
    fun getNotify(): Int {
        return getIntProp(PROPERTY_NOTIFY)
    }

    @JavascriptInterface
    fun setBlock(flag: Int) {
        setIntProp(PROPERTY_BLOCK, flag)
    }

    @JavascriptInterface
    fun setIntProp(name: String, value: Int) {
        // apply writes to disk asynchronously, while a get right after a set already sees the
        // in-memory value.
        activity.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit().putInt(name, value).apply()
    }

    @JavascriptInterface
    fun getIntProp(name: String): Int {
        return activity.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).getInt(name, 0)
    }

    @JavascriptInterface
    fun setStringProp(name: String, value: String) {
        activity.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit().putString(name, value).apply()
    }

    @JavascriptInterface
    fun getStringProp(name: String): String {
        // The "" default keeps getString from returning null here, so the !! does not throw.
        return activity.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).getString(name, "")!!
    }

    // Bit i of the result is set when the i-th listed package is installed
    @JavascriptInterface
    fun preapp(): Int {
        // k holds 2^i for the current index i; with three names where the first and third are
        // installed, the mask is 1 + 4 = 5.
        var mask = 0
        var k = 1

        val packages = "".split(",")
        val pm = activity.getPackageManager()

        for (i in packages.indices) {
            try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // which leaves that bit clear.
                pm.getPackageInfo(packages[i], GET_ACTIVITIES)
                mask += k
            } catch (e: NameNotFoundException) {
            }

            k *= 2
        }

        return mask
    }

    @JavascriptInterface
    fun request() {
        // Resets a false marker for each permission name and zeroes REQUEST before asking.
        val sp = activity.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
        for (perm in PERMISSIONS) sp.edit().putBoolean(perm, false).apply()
        sp.edit().putInt("REQUEST", 0).apply()
        // PERMISSIONS[0] only fills the place of code 0, and an empty permission may not be requested
        ActivityCompat.requestPermissions(activity, PERMISSIONS.drop(1).toTypedArray(), 0)
    }

    @JavascriptInterface
    fun permission(code: Int) {
        // code indexes PERMISSIONS directly, so values outside 0..2 throw
        // ArrayIndexOutOfBoundsException.
        val permission = PERMISSIONS[code];
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, arrayOf(permission), code);
        } else {
            // An already granted permission skips the system dialog and goes straight to the
            // camera or gallery step.
            onRequestPermissionsResult(code, true);
        }
    }

    override fun onRequestPermissionsResult(code: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The request code alone picks the follow-up; permissions and grantResults are not read,
        // and code 0 from request matches neither branch.
        onRequestPermissionsResult(code, true);
    }

    fun onRequestPermissionsResult(code: Int, granted: Boolean) {
        if (granted) {
            if (code == 1) {
                processCamera()
            } else if (code == 2) {
                processGallery();
            }
        }
    }

    @JavascriptInterface
    fun camera() {
        // Code 1 is CAMERA in PERMISSIONS, so a grant continues in processCamera.
        permission(1)
    }

    @JavascriptInterface
    fun gallery() {
        // Code 2 is READ_EXTERNAL_STORAGE, so a grant continues in processGallery.
        permission(2)
    }

    @JavascriptInterface
    fun relaunch() {
        // Finishes this task's activities, starts the launcher activity afresh, then ends the
        // whole process with System.exit.
        activity.finishAffinity()
        activity.startActivity(activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName()));
        System.exit(0);
    }

    @JavascriptInterface
    fun processCamera() {
        try {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            val dir = activity.getExternalFilesDir(null);

            // getExternalFilesDir can return null when shared storage is unavailable; the !! then
            // throws and the catch below drops the request silently.
            if (!dir!!.exists()) dir.mkdirs();

            // The timestamp prefix makes each capture name distinct, and createTempFile appends a
            // further random part.
            val file = File.createTempFile("tmp_" + System.currentTimeMillis(), ".jpg", dir);
            // FileProvider throws unless this authority matches a provider declared for the
            // package; the camera app writes the full image through this URI.
            cameraUri = FileProvider.getUriForFile(activity, activity.applicationContext.packageName + ".provider", file);

            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            activity.startActivityForResult(intent, CAMERA_CODE);
        } catch (e: Exception) {
        }
    }


    @JavascriptInterface
    fun processGallery() {
        try {
            // ACTION_PICK on the external images collection lets the user choose a stored photo;
            // failures to start are swallowed.
            val intent = Intent(Intent.ACTION_PICK)
            intent.type = "image/*"
            intent.data = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            activity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), GALLERY_CODE)
        } catch (ex: Exception) {
        }
    }

    @JavascriptInterface
    fun start() {
    }

    override fun onActivityResult(code: Int, result: Int, data: Intent?) {
        // Cancelled or failed results are ignored; both codes share sendPicture, which tells them
        // apart only by whether the Intent carries data.
        if (result == Activity.RESULT_OK) {
            if (code == GALLERY_CODE) {
                sendPicture(data)
            } else if (code == CAMERA_CODE) {
                sendPicture(data)
            }
        }
    }

    private fun sendPicture(data: Intent?) {
        try {
            // Gallery results carry the picked URI in data; camera results usually do not, so the
            // URI saved in processCamera is used.
            val uri: Uri? = data?.data ?: cameraUri;
            val inputStream = activity.contentResolver.openInputStream(uri!!)
            // decodeStream returns null for undecodable data; resize then throws and the catch
            // prints the stack trace without calling the activity.
            var bm = BitmapFactory.decodeStream(inputStream)
            inputStream?.close();
            // Scaling comes before rotation so the rotation works on the smaller bitmap.
            bm = resize(bm)
            bm = rotate(bm, uri)
            val url = encode(bm)

            activity.call(url)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun rotate(img: Bitmap, uri: Uri): Bitmap {
        try {
            // The DATA column gives a file path for ExifInterface; if the query or read fails, the
            // catch returns the image unrotated.
            val projection = arrayOf(MediaStore.Images.ImageColumns.DATA)

            val cursor: Cursor? = activity.contentResolver?.query(uri, projection, null, null, null);
            if (cursor == null) return img;

            // moveToFirst is not checked; an empty cursor makes getString throw, which the catch
            // turns into the unrotated image.
            cursor.moveToFirst()

            var rotation = 0.0f

            val count = cursor.getColumnCount()
            if (count > 0) {
                val path = cursor.getString(0)

                if (path != null) {
                    val ei = ExifInterface(path)
                    val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                    // Mirrored and transposed orientations fall through to 0 and leave the image
                    // as decoded.
                    rotation = when (orientation) {
                        ExifInterface.ORIENTATION_ROTATE_90 -> 90.0f
                        ExifInterface.ORIENTATION_ROTATE_180 -> 180.0f
                        ExifInterface.ORIENTATION_ROTATE_270 -> 270.0f
                        else -> 0.0f
                    }
                } else {
                    rotation = 0.0f
                }
            }
            cursor.close()

            if (rotation == 0.0f) return img;

            val matrix = Matrix()
            matrix.postRotate(rotation)

            // A 90-degree rotation swaps the sides, so a 1500x1000 bitmap comes out 1000x1500.
            return Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true)
        } catch (e: Exception) {
        }

        return img
    }

    private fun resize(bm: Bitmap): Bitmap {
        val max = 1024.0f

        // k is the smaller of the per-axis ceil ratios against 1024: 3000x2000 gives tw = 3, th =
        // 2, k = 2 and scales to 1500x1000, while an image with either side at most 1024 gets k =
        // 1 and keeps its size.
        val tw = ceil(bm.width / max)
        val th = ceil(bm.height / max)
        val k = min(tw, th).toInt()

        return Bitmap.createScaledBitmap(bm, bm.width / k, bm.height / k, true)
    }

    private fun encode(bm: Bitmap): String {
        val quality = 80

        val stream = ByteArrayOutputStream()
        // The JPEG at quality 80 is held in memory as one byte array before encoding.
        bm.compress(Bitmap.CompressFormat.JPEG, quality, stream)

        // Base64.DEFAULT inserts a line break every 76 output characters, so the data URL contains
        // newlines.
        return "data:image/jpeg;base64," + Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
    }
}
