package com.jalroza.staff

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

/** Launches MainActivity as the host does and finds the views the app built. */
class StartedApp {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val webView: WebView
    val shadow: ShadowWebView

    init {
        idle()
        webView = find(activity.window.decorView) as WebView
        shadow = shadowOf(webView)
    }

    val swipe get() = webView.parent as SwipeRefreshLayout

    fun bridge(name: String): Any = shadow.getJavascriptInterface(name)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun find(view: View): View? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }
}
