/*
 * Keeps the app's own pages inside the WebView and sends other links to outside apps. After each
 * page finishes, it saves cookies, stops the refresh spinner, records the URL for onResume and
 * reinjects MainActivity's JavaScript hooks. Connectivity failures in the main frame replace the
 * page with a short offline message.
 */
package com.jalroza.staff

import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class StaffWebViewClient(
    private val activity: MainActivity,
    private val swipe: SwipeRefreshLayout
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        val url = request?.url?.toString().orEmpty()
        if (url.isBlank()) {
            // A blank URL is left to the WebView to load normally.
            return false
        }

        return when {
            activity.shouldOpenExternally(url) -> {
                activity.openExternalUrl(url)
                true
            }
            else -> false
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // Writes cookies to persistent storage so sessions outlast the process.
        CookieManager.getInstance().flush()
        swipe.isRefreshing = false
        activity.lastLoadedUrl = url ?: activity.lastLoadedUrl
        // Each page load starts with fresh window state, so the hooks are injected again; their
        // own flags prevent duplicates on the same page.
        activity.injectPrintHook()
        activity.injectDownloadHook()
        activity.injectSuggestionOverlay()
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        swipe.isRefreshing = false
        // Subresource errors and non-connectivity errors leave the page as it is.
        if (request?.isForMainFrame == true &&
            activity.isConnectivityError(error) &&
            view != null
        ) {
            view.loadData(
                "<h2 style='text-align:center;margin-top:50px;'>No Internet</h2>",
                "text/html",
                "UTF-8"
            )
        }
    }
}
