/*
 * Covers how the app's WebChromeClient turns page requests for location, camera and file upload
 * into Android runtime permissions and started activities, then returns the outcome to the page's
 * callbacks. The helpers play the user: answerPermissions reads the permission request the app
 * started and returns a grant or denial through receiveResult, while choose and answer do the same
 * for the file chooser. Small fakes for the geolocation callback, the page's PermissionRequest,
 * the chooser params and the file callback record what the app answered, so the tests can compare
 * it.
 */
package com.jalroza.staff

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PermissionsUploadTest {

    /**
     * JUnit builds a new instance for each test, so every test gets its own started app and chrome
     * client.
     */
    private val app = StartedApp()
    private val chrome = app.shadow.webChromeClient

    /** Answers the app's permission request as the user would; gives the permissions it asked for. */
    private fun answerPermissions(grant: Boolean): List<String> {
        // Robolectric records requestPermissions as an activity started for result; its intent
        // lists the asked names under EXTRA_REQUEST_PERMISSIONS_NAMES.
        val request = shadowOf(app.activity).nextStartedActivityForResult.intent
        val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        // A grant is also applied to the shadow application so that later permission checks agree
        // with it; a denial revokes nothing, so a permission granted earlier stays granted.
        if (grant) shadowOf(app.activity.application).grantPermissions(*names)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Every asked name gets the same result; for example, two location names with grant = true
        // give GRANTED, GRANTED.
        shadowOf(app.activity).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result }))
        return names.toList()
    }

    private class Geolocation : GeolocationPermissions.Callback {
        /**
         * Null until the app calls back; the triple holds origin, allow and retain.
         */
        var answer: Triple<String?, Boolean, Boolean>? = null
        override fun invoke(origin: String?, allow: Boolean, retain: Boolean) { answer = Triple(origin, allow, retain) }
    }

    private class PageRequest(private val resources: Array<String>) : PermissionRequest() {
        /**
         * Null until answered, then either "denied" or "granted " followed by the granted
         * resources joined with commas.
         */
        var answer: String? = null
        override fun getOrigin(): Uri = Uri.parse("https://portal.example")
        override fun getResources() = resources
        override fun grant(granted: Array<String>) { answer = "granted " + granted.joinToString() }
        override fun deny() { answer = "denied" }
    }

    private class Chooser(private vararg val types: String) : FileChooserParams() {
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = arrayOf(*types)
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType(types.firstOrNull() ?: "*/*")
    }

    private class Files : ValueCallback<Array<Uri>> {
        /**
         * Tells a callback that received null apart from one that was never called.
         */
        var answered = false
        var uris: Array<Uri>? = null
        override fun onReceiveValue(value: Array<Uri>?) { answered = true; uris = value }
    }

    @Test
    fun locationPromptAsksAndAllowsOrRefusesTheOrigin() {
        val allowed = Geolocation()
        // The first prompt must ask for fine and then coarse location, and must pass the origin
        // back as allowed but not retained.
        chrome.onGeolocationPermissionsShowPrompt("https://portal.example", allowed)
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            answerPermissions(grant = true))
        assertEquals(Triple("https://portal.example", true, false), allowed.answer)

        // With fine location revoked, the second prompt has to ask again; a refusal answers
        // allow=false and shows the toast.
        shadowOf(app.activity.application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val refused = Geolocation()
        chrome.onGeolocationPermissionsShowPrompt("https://portal.example", refused)
        answerPermissions(grant = false)
        assertEquals(Triple("https://portal.example", false, false), refused.answer)
        assertEquals("Location permission required for geo tagging", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun blankOriginIsRefusedWithoutAsking() {
        val blank = Geolocation()
        // An empty origin is refused at once, and no permission request is started.
        chrome.onGeolocationPermissionsShowPrompt("", blank)
        assertEquals(Triple("", false, false), blank.answer)
        assertNull(shadowOf(app.activity).lastRequestedPermission)
    }

    @Test
    fun pageCameraNeedsCameraPermissionMicrophoneIsDeniedOthersGranted() {
        val camera = PageRequest(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        chrome.onPermissionRequest(camera)
        // A page camera request maps to the CAMERA permission; denying that permission denies the
        // page request.
        assertEquals(listOf(Manifest.permission.CAMERA), answerPermissions(grant = false))
        assertEquals("denied", camera.answer)

        val cameraAgain = PageRequest(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        chrome.onPermissionRequest(cameraAgain)
        // Asked again and granted this time, the page gets exactly the video-capture resource it
        // asked for.
        answerPermissions(grant = true)
        assertEquals("granted " + PermissionRequest.RESOURCE_VIDEO_CAPTURE, cameraAgain.answer)

        // A request that includes audio capture is denied at once, even alongside video, with no
        // answer needed from the user.
        val microphone = PageRequest(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        chrome.onPermissionRequest(microphone)
        assertEquals("denied", microphone.answer)

        // A protected-media-id request needs no Android permission and is granted at once.
        val media = PageRequest(arrayOf(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID))
        chrome.onPermissionRequest(media)
        assertEquals("granted " + PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID, media.answer)
    }

    /** Opens a chooser for [types] where nothing is asked; gives the chooser intent the app started. */
    private fun choose(files: Files, vararg types: String): Intent {
        // Use this only where no permission prompt comes first (CAMERA already granted, or a
        // non-image type); otherwise the next started activity is the permission request, not the
        // chooser.
        assertTrue(chrome.onShowFileChooser(app.webView, files, Chooser(*types)))
        return shadowOf(app.activity).nextStartedActivityForResult.intent
    }

    private fun answer(chooser: Intent, resultCode: Int, data: Intent?) {
        shadowOf(app.activity).receiveResult(chooser, resultCode, data)
        // Idling runs anything the app posted to the main looper while handling the result, before
        // the file callback is read.
        app.idle()
    }

    @Test
    fun imageUploadAsksForTheCameraAndOffersPickerAndCapture() {
        val files = Files()
        assertTrue(chrome.onShowFileChooser(app.webView, files, Chooser("image/*")))
        assertEquals(listOf(Manifest.permission.CAMERA), answerPermissions(grant = true))

        val chooser = shadowOf(app.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE))
        val capture = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.single()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        val photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The capture target is a FileProvider content URI under the captures path, so the camera
        // app is given a place to write.
        assertTrue(photo.toString().startsWith("content://com.jalroza.staff.fileprovider/captures/live_photo_"))

        // An OK result with no data is read as a camera capture, so the page gets the capture URI
        // prepared earlier.
        answer(chooser, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(photo), files.uris)
    }

    @Test
    fun pickedFilesGoBackToThePageAndCancelGivesNull() {
        // CAMERA is granted up front so that image choosers open straight away.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.CAMERA)
        val a = Uri.parse("content://media/1")
        val b = Uri.parse("content://media/2")

        val several = Files()
        // Several picked files arrive as ClipData; all items come back in order, here a then b.
        answer(choose(several, "image/*"), Activity.RESULT_OK, Intent().apply {
            clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) }
        })
        assertArrayEquals(arrayOf(a, b), several.uris)

        val one = Files()
        // With no types and a single data URI, the page gets a one-element array.
        answer(choose(one), Activity.RESULT_OK, Intent().setData(a))
        assertArrayEquals(arrayOf(a), one.uris)

        val cancelled = Files()
        // Cancel still answers the callback, with null.
        answer(choose(cancelled, "image/*"), Activity.RESULT_CANCELED, null)
        assertTrue(cancelled.answered && cancelled.uris == null)
    }

    @Test
    fun deniedCameraGivesNullAndAToast() {
        val files = Files()
        // With CAMERA denied, the callback is answered with null and a toast explains why.
        chrome.onShowFileChooser(app.webView, files, Chooser("image/*"))
        answerPermissions(grant = false)

        assertTrue(files.answered && files.uris == null)
        assertEquals("Camera permission required for live photo capture", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun documentUploadAsksNothingAndOffersNoCamera() {
        val first = Files()
        val chooser = choose(first, "application/pdf")
        // A PDF chooser asks for no permission; its EXTRA_INITIAL_INTENTS is present but empty.
        assertNull(shadowOf(app.activity).lastRequestedPermission)
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.size)

        // Opening a second chooser while the first is still pending answers the first with null.
        choose(Files(), "application/pdf")
        assertTrue(first.answered && first.uris == null)
    }
}
