/*
 * Checks the print bridge and the WebView's download listener. Print jobs are read back from the
 * RecordingPrintManager shadow's job list. Downloads are read from Robolectric's DownloadManager
 * shadow. Fallbacks to an outside app are read from the activity's started intents and the latest
 * toast.
 */
package com.jalroza.staff

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.print.PrintManager
import android.webkit.CookieManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PrintDownloadTest {

    @Test
    fun printNamesTheJobAfterTheTitleOrTheApp() {
        val app = StartedApp()
        // Shadow.extract reaches the recording print shadow behind the system service, where each
        // print call leaves its job name.
        val printer = Shadow.extract<RecordingPrintManager>(app.activity.getSystemService(Context.PRINT_SERVICE) as PrintManager)
        val print = app.bridge("AndroidPrint") as PrintJsInterface

        print.printPage("Receipt 42")
        // A blank title falls back to the app's name, so the two calls give "Receipt 42" and then
        // "Staff Portal".
        print.printPage(" ")
        app.idle()

        assertEquals(listOf("Receipt 42", "Staff Portal"), printer.jobs.map { it.first })
    }

    @Test
    fun downloadIsEnqueuedWithTheSanitizedNameCookieAndUserAgent() {
        val app = StartedApp()
        val url = "https://portal.example/reports/day"
        CookieManager.getInstance().setCookie(url, "session=abc")

        // The file name comes from the Content-Disposition header: the colon in day:1.pdf becomes
        // an underscore, giving day_1.pdf as both the title and the last path segment under
        // Downloads.
        app.shadow.downloadListener.onDownloadStart(url, "StaffAgent", "attachment; filename=\"day:1.pdf\"", "application/pdf", 10)

        val downloads = shadowOf(app.activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        val request = shadowOf(downloads.getRequest(0))
        val headers = request.requestHeaders.associate { it.first to it.second }
        assertEquals("day_1.pdf", request.title)
        // The request carries the WebView's cookie for the URL and the user agent the listener was
        // given, and no other headers.
        assertEquals(mapOf("Cookie" to "session=abc", "User-Agent" to "StaffAgent"), headers)
        assertEquals(listOf(Environment.DIRECTORY_DOWNLOADS, "day_1.pdf"), request.destination.pathSegments.takeLast(2))
        assertEquals("Downloading day_1.pdf", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadThatDownloadManagerRefusesOpensOutside() {
        val app = StartedApp()

        // DownloadManager takes only http and https URIs, so a blob URL is refused; the app then
        // warns and hands it to ACTION_VIEW.
        app.shadow.downloadListener.onDownloadStart("blob:https://portal.example/1", "StaffAgent", null, "image/png", 10)

        assertEquals("Download failed in app, opening in browser", ShadowToast.getTextOfLatestToast())
        val intent = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("blob:https://portal.example/1", intent.dataString)
    }

    @Test
    fun downloadThatNothingOpensToasts() {
        val app = StartedApp()
        // checkActivities(true) makes startActivity fail when no activity resolves the intent,
        // which is what reaches the last fallback.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)

        app.shadow.downloadListener.onDownloadStart("blob:https://portal.example/1", "StaffAgent", null, "image/png", 10)

        assertEquals("Unable to open link", ShadowToast.getTextOfLatestToast())
    }
}
