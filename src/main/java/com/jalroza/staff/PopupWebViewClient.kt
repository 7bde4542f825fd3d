/*
 * Serves the throwaway WebView that StaffWebChromeClient creates for new-window requests. It never
 * shows pages: it passes the URL it is asked to load, or starts loading, to an external app. It
 * destroys the popup WebView once a page starts, and it blocks blank URLs.
 */
package com.jalroza.staff

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class PopupWebViewClient(
    private val activity: MainActivity,
    private val popupWebView: WebView
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        val url = request?.url?.toString().orEmpty()
        return if (url.isBlank()) {
            true
        } else {
            activity.openExternalUrl(url)
            true
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        if (!url.isNullOrBlank()) {
            activity.openExternalUrl(url)
        }
        popupWebView.destroy()
    }
}
