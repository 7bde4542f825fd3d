/*
 * Checks what launch leaves in place: the WebView inside a SwipeRefreshLayout inside a
 * FrameLayout, the app URL loaded, the four JavaScript bridges under their names with their
 * classes, the app's own WebView and Chrome clients, JavaScript enabled and mixed content never
 * allowed.
 */
package com.jalroza.staff

import android.webkit.WebSettings
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startLoadsThePortalWithItsBridgesAndClients() {
        val app = StartedApp()

        // swipe is read as the WebView's parent, so this pins the nesting FrameLayout, then
        // SwipeRefreshLayout, then WebView.
        assertTrue(app.swipe.parent is FrameLayout)
        assertEquals("https://portal.example/app", app.shadow.lastLoadedUrl)
        assertTrue(app.bridge("Android") is PaymentJsInterface)
        assertTrue(app.bridge("AndroidPrint") is PrintJsInterface)
        assertTrue(app.bridge("AndroidShare") is ShareJsInterface)
        assertTrue(app.bridge("AndroidShareData") is ShareDataJsInterface)
        assertTrue(app.shadow.webViewClient is StaffWebViewClient)
        assertTrue(app.shadow.webChromeClient is StaffWebChromeClient)
        assertTrue(app.webView.settings.javaScriptEnabled)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, app.webView.settings.mixedContentMode)
    }
}
