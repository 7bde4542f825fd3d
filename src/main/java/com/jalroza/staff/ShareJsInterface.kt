/*
 * Accepts a QR download URL from the page, then downloads and shares it on a new worker thread.
 */
package com.jalroza.staff

import android.webkit.JavascriptInterface

class ShareJsInterface(private val activity: MainActivity) {

    @JavascriptInterface
    fun shareQr(
        downloadUrl: String?,
        fileName: String?,
        shareText: String?,
        pageUrl: String?
    ) {
        Thread {
            activity.shareQrFromApp(downloadUrl, fileName, shareText, pageUrl)
        }.start()
    }
}
