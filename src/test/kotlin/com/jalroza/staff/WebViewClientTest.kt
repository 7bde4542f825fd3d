/*
 * Checks the app's WebViewClient and the popup path of its Chrome client, using hand-built
 * WebResourceRequest and WebResourceError objects. Page-finished behaviour is read from the
 * activity's lastLoadedUrl, the swipe spinner and the scripts recorded by the RecordingWebView
 * shadow. Errors are read from the shadow's lastLoadData. Link routing is read from the Boolean
 * that shouldOverrideUrlLoading returns and from the activity's started intents.
 */
package com.jalroza.staff

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebViewClientTest {

    /**
     * Only the URL and the main-frame flag vary; mainFrame defaults to true.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun error(code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "error $code"
    }

    @Test
    fun pageFinishedKeepsTheUrlFlushesAndInjectsTheHooks() {
        val app = StartedApp()
        // The spinner is switched on first, so the test shows that finishing the page turns it
        // off.
        app.swipe.isRefreshing = true

        app.shadow.webViewClient.onPageFinished(app.webView, "https://portal.example/company/customers")

        assertEquals("https://portal.example/company/customers", app.activity.lastLoadedUrl)
        assertFalse(app.swipe.isRefreshing)
        val scripts = (app.shadow as RecordingWebView).scripts
        // Exactly three scripts, in this order: the print hook, the QR data share hook, then a
        // suggestion-overlay hook guarded by a window flag.
        assertEquals(3, scripts.size)
        assertTrue(scripts[0].contains("window.AndroidPrint.printPage(pageTitle)"))
        assertTrue(scripts[1].contains("window.AndroidShareData.shareQrData("))
        assertTrue(scripts[2].contains("__androidSuggestionOverlayHooked"))
    }

    @Test
    fun onlyAMainFrameConnectivityErrorShowsTheOfflinePage() {
        val app = StartedApp()
        val client = app.shadow.webViewClient

        // A subresource failure and a main-frame bad-URL error must both leave the page alone, so
        // nothing is loaded as data.
        client.onReceivedError(app.webView, request("https://portal.example/app.css", mainFrame = false), error(WebViewClient.ERROR_HOST_LOOKUP))
        client.onReceivedError(app.webView, request("https://portal.example/app"), error(WebViewClient.ERROR_BAD_URL))
        assertNull(app.shadow.lastLoadData)

        // Each of these five connectivity codes on the main frame replaces the page with the
        // offline HTML and stops the spinner, which is switched on again every round.
        for (code in listOf(WebViewClient.ERROR_HOST_LOOKUP, WebViewClient.ERROR_CONNECT, WebViewClient.ERROR_TIMEOUT,
                WebViewClient.ERROR_UNKNOWN, WebViewClient.ERROR_IO)) {
            app.swipe.isRefreshing = true
            client.onReceivedError(app.webView, request("https://portal.example/app"), error(code))
            assertTrue(app.shadow.lastLoadData.data.contains("No Internet"))
            assertFalse(app.swipe.isRefreshing)
        }
    }

    @Test
    fun portalLinksStayInTheAppAndOthersOpenOutside() {
        val app = StartedApp()
        val client = app.shadow.webViewClient

        // The portal's host, its subdomains and about:blank stay in the WebView (false) and start
        // nothing; a host that only begins with the portal's name but sits under another domain
        // does not count.
        for (url in listOf("https://portal.example/company", "https://staff.portal.example/x", "about:blank")) {
            assertFalse(url, client.shouldOverrideUrlLoading(app.webView, request(url)))
        }
        assertNull(shadowOf(app.activity).nextStartedActivity)

        // Every other host or scheme is handed to ACTION_VIEW with the URL unchanged and reported
        // as handled (true).
        for (url in listOf("https://portal.example.org/", "http://maps.example/", "intent://scan#Intent;end", "geo:0,0",
                "tel:123", "mailto:a@example.com", "sms:123", "whatsapp://send?text=hi", "market://details?id=x")) {
            assertTrue(url, client.shouldOverrideUrlLoading(app.webView, request(url)))
            val intent = shadowOf(app.activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }
    }

    @Test
    fun linkThatNothingOpensToasts() {
        val app = StartedApp()
        // With activity checks on, the tel: link has no handler, so the app still claims the URL
        // but only shows a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)

        assertTrue(app.shadow.webViewClient.shouldOverrideUrlLoading(app.webView, request("tel:123")))

        assertEquals("Unable to open link", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun popupHandsItsUrlOutsideAndIsDestroyed() {
        val app = StartedApp()
        // The transport rides in the message, as onCreateWindow expects, and the app places its
        // new popup WebView in it.
        val transport = app.webView.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper()), 1, transport)

        assertTrue(app.shadow.webChromeClient.onCreateWindow(app.webView, false, true, message))
        val popup = transport.webView
        val popupShadow = Shadow.extract<RecordingWebView>(popup)
        // The popup's client sees its first page start; that URL must go out through ACTION_VIEW,
        // and the popup must be destroyed.
        popupShadow.webViewClient.onPageStarted(popup, "https://pay.example/checkout", null)

        assertEquals("https://pay.example/checkout", shadowOf(app.activity).nextStartedActivity.dataString)
        assertTrue(popupShadow.wasDestroyCalled())
    }
}
