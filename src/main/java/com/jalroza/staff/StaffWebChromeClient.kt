/*
 * Answers the page's requests for new windows, geolocation, camera and file uploads. A new window
 * gets a throwaway WebView driven by PopupWebViewClient. Location, camera and file input go
 * through MainActivity.ensurePermissions, and each WebView callback is completed in that request's
 * onGranted or onDenied. File choosing shares MainActivity.pendingFileChooserCallback: this class
 * replaces it on every new request, and MainActivity answers it when the chooser returns.
 */
package com.jalroza.staff

import android.Manifest
import android.net.Uri
import android.os.Message
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast

class StaffWebChromeClient(
    private val activity: MainActivity
) : WebChromeClient() {

    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        // Without a transport object the request is refused; otherwise sending the message returns
        // the new WebView to the page that asked for it.
        val transport = resultMsg?.obj as? WebView.WebViewTransport ?: return false
        val popupWebView = WebView(activity)
        popupWebView.webViewClient = PopupWebViewClient(activity, popupWebView)
        transport.webView = popupWebView
        resultMsg.sendToTarget()
        return true
    }

    override fun onGeolocationPermissionsShowPrompt(
        origin: String?,
        callback: GeolocationPermissions.Callback?
    ) {
        // A missing origin is denied without asking, and a missing callback leaves nothing to
        // answer.
        if (origin.isNullOrBlank() || callback == null) {
            callback?.invoke(origin, false, false)
            return
        }

        // The retain flag is false, so the grant covers this request only and the page asks again
        // next time.
        activity.ensurePermissions(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ),
            onGranted = {
                callback.invoke(origin, true, false)
            },
            onDenied = {
                callback.invoke(origin, false, false)
                Toast.makeText(
                    activity,
                    "Location permission required for geo tagging",
                    Toast.LENGTH_SHORT
                ).show()
            }
        )
    }

    override fun onPermissionRequest(request: PermissionRequest?) {
        if (request == null) {
            super.onPermissionRequest(request)
            return
        }

        val needsCamera = request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        val needsMicrophone = request.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)

        // Any request that includes the microphone is denied outright, even when it also asks for
        // the camera.
        if (needsMicrophone) {
            request.deny()
            return
        }

        val permissions = mutableListOf<String>()
        if (needsCamera) {
            permissions += Manifest.permission.CAMERA
        }

        // Requests for neither camera nor microphone are granted as asked, with no runtime
        // permission.
        if (permissions.isEmpty()) {
            request.grant(request.resources)
            return
        }

        activity.ensurePermissions(
            permissions.distinct().toTypedArray(),
            onGranted = { request.grant(request.resources) },
            onDenied = { request.deny() }
        )
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        // An earlier callback that is still waiting is answered with null first, so that file
        // input is not left hanging.
        activity.pendingFileChooserCallback?.onReceiveValue(null)
        activity.pendingFileChooserCallback = filePathCallback

        // Returning false tells the WebView that this client will not show a chooser.
        if (filePathCallback == null || fileChooserParams == null) {
            return false
        }

        val permissions = mutableListOf<String>()
        // The camera permission is needed only when the input accepts images, because only then is
        // a camera option offered; otherwise the empty list is granted at once.
        if (activity.acceptsImages(fileChooserParams)) {
            permissions += Manifest.permission.CAMERA
        }

        activity.ensurePermissions(
            permissions.distinct().toTypedArray(),
            onGranted = { activity.launchFileChooser(fileChooserParams) },
            onDenied = {
                activity.pendingFileChooserCallback?.onReceiveValue(null)
                activity.pendingFileChooserCallback = null
                Toast.makeText(
                    activity,
                    "Camera permission required for live photo capture",
                    Toast.LENGTH_SHORT
                ).show()
            }
        )

        // True means the callback will be answered later, either from the chooser result or from
        // onDenied.
        return true
    }
}
