package com.jalroza.staff

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.content.FileProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.File
import java.nio.file.Files
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView
import portal.PortalStandIn

/**
 * Launches MainActivity as the host does, with the portal stand-in reporting [latestVersion], lets the
 * app's update check finish, and finds the views the app built.
 */
class StartedApp(latestVersion: String = "3.0.1") {
    val controller: ActivityController<MainActivity>
    val activity: MainActivity
    val webView: WebView
    val shadow: ShadowWebView

    init {
        portal.version = latestVersion
        // Robolectric gives each test a new data folder; FileProvider keeps the first one's roots per JVM.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>)
            .clear()
        val checks = portal.served.count { it == "/app-version" }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        await("the update check") { portal.served.count { it == "/app-version" } > checks }
        Thread.getAllStackTraces().filter { (_, frames) -> frames.any { it.methodName.startsWith("checkForUpdate") } }
            .keys.forEach { it.join(10_000) }
        idle()
        webView = find(activity.window.decorView) as WebView
        shadow = shadowOf(webView)
    }

    val swipe get() = webView.parent as SwipeRefreshLayout

    fun bridge(name: String): Any = shadow.getJavascriptInterface(name)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done], for at most ten seconds. */
    fun await(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
            Thread.sleep(10)
            idle()
        }
    }

    /** The next activity the app starts, waiting for it when a bridge's thread starts it. */
    fun awaitStartedActivity(): Intent {
        var intent: Intent? = null
        await("an activity to start") { shadowOf(activity).nextStartedActivity.also { intent = it } != null }
        return intent!!
    }

    private fun find(view: View): View? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }

    companion object {
        val portal = PortalStandIn(
            "3.0.1",
            System.getProperty("portal.apk", "https://portal.example/downloads/staff.apk"),
            System.getProperty("portal.files")?.let(::File)
                ?: Files.createTempDirectory("portal").toFile()
        ).apply { route() }
    }
}
