/*
 * Checks how MainActivity handles back presses, pull-to-refresh and pause/resume. Each test
 * launches a fresh app through StartedApp and reads the WebView's Robolectric shadow to see what
 * the app asked of it. Back and refresh are judged by the shadow's goBack and reload counters.
 * Resume is judged by the last URL the WebView was told to load.
 */
package com.jalroza.staff

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivityLifecycleTest {

    @Test
    fun backGoesBackInTheWebViewElseFinishes() {
        val app = StartedApp()

        // With a back history, a back press must go back once in the WebView and leave the
        // activity running; without one, the same press must finish the activity.
        app.shadow.setCanGoBack(true)
        app.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, app.shadow.goBackInvocations)
        assertFalse(app.activity.isFinishing)

        app.shadow.setCanGoBack(false)
        app.activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(app.activity.isFinishing)
    }

    @Test
    fun pullToRefreshReloadsTheWebView() {
        val app = StartedApp()
        // SwipeRefreshLayout keeps its refresh listener private, so it is read by reflection from
        // the mListener field; calling onRefresh plays the user's pull.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(app.swipe) as SwipeRefreshLayout.OnRefreshListener

        listener.onRefresh()

        assertEquals(1, app.shadow.reloadInvocations)
    }

    @Test
    fun resumeReloadsTheLastPageOnlyIntoABlankWebView() {
        val app = StartedApp()
        // Reporting a finished page records the customers page as the one to return to; the
        // loadUrl calls that follow do not go through the client, so that record stays as it is.
        app.shadow.webViewClient.onPageFinished(app.webView, "https://portal.example/company/customers")

        app.webView.loadUrl("https://portal.example/company/plans")
        // While a real page is loaded, pause and resume must both reach the WebView and leave the
        // plans page as the last loaded URL.
        app.controller.pause().resume()
        assertTrue(app.shadow.wasOnPauseCalled() && app.shadow.wasOnResumeCalled())
        assertEquals("https://portal.example/company/plans", app.shadow.lastLoadedUrl)

        // Once a blank page is loaded, resume must load the recorded customers page again.
        app.webView.loadUrl("about:blank")
        app.controller.pause().resume()
        assertEquals("https://portal.example/company/customers", app.shadow.lastLoadedUrl)
    }
}
