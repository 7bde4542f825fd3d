/*
 * Accepts a QR data URL from the page, then decodes, saves and shares it on a new worker thread.
 */
package com.jalroza.staff

import android.webkit.JavascriptInterface

class ShareDataJsInterface(private val activity: MainActivity) {

    @JavascriptInterface
    fun shareQrData(
        fileName: String?,
        dataUrl: String?,
        shareText: String?,
        pageUrl: String?
    ) {
        Thread {
            activity.shareQrDataFromApp(fileName, dataUrl, shareText, pageUrl)
        }.start()
    }
}
