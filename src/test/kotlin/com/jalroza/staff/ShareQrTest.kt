/*
 * Checks the two QR share bridges. Each path ends in one started activity. That is either a
 * chooser or a WhatsApp-targeted ACTION_SEND carrying the QR bytes written under the cache's
 * shares folder, or, when no bytes can be had, an ACTION_VIEW link to WhatsApp's web share with
 * the text and page. Files are served by the shared portal object from its files folder, and
 * bridges may start activities from another thread, so results are read through
 * awaitStartedActivity.
 */
package com.jalroza.staff

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.util.Base64
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareQrTest {

    /**
     * The tests only compare this array byte for byte with the shared file.
     */
    private val qr = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)
    private val page = "https://portal.example/company/customer/7/qr"

    private fun StartedApp.assertSharesQr(intent: Intent) {
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals("image/png", intent.type)
        assertEquals("Asha\nSTB 7", intent.getStringExtra(Intent.EXTRA_TEXT))
        val uri = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The name STB:7.png becomes STB_7.png in both the content URI and the cached file.
        assertEquals("content://com.jalroza.staff.fileprovider/shares/STB_7.png", uri.toString())
        assertArrayEquals(qr, File(activity.cacheDir, "shares/STB_7.png").readBytes())
    }

    private fun StartedApp.shareQr(url: String) =
        (bridge("AndroidShare") as ShareJsInterface).shareQr(url, "STB:7.png", "Asha\nSTB 7", page)

    private fun StartedApp.shareQrData(dataUrl: String) =
        (bridge("AndroidShareData") as ShareDataJsInterface).shareQrData("STB:7.png", dataUrl, "Asha\nSTB 7", page)

    private fun assertWhatsAppLink(intent: Intent) {
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("com.whatsapp", intent.`package`)
        // The link text is the share text and the page joined by a newline, URI-encoded as the
        // text parameter.
        assertEquals("https://wa.me/?text=" + Uri.encode("Asha\nSTB 7\n$page"), intent.dataString)
    }

    @Test
    fun shareByUrlFetchesThePortalFileAndSharesItInAChooser() {
        // The file is written before the app starts, so the portal already has it when the bridge
        // fetches the relative path.
        File(StartedApp.portal.files, "company/customer/7/qr/download").apply { parentFile!!.mkdirs() }.writeBytes(qr)
        val app = StartedApp()

        app.shareQr("/company/customer/7/qr/download")

        val chooser = app.awaitStartedActivity()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        app.assertSharesQr(chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!)
    }

    @Test
    fun shareGoesStraightToWhatsAppWhenInstalled() {
        File(StartedApp.portal.files, "qr.png").writeBytes(qr)
        val app = StartedApp()
        // With the com.whatsapp package installed, the share intent is aimed at it directly
        // instead of being wrapped in a chooser.
        shadowOf(app.activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })

        app.shareQr("qr.png")

        val intent = app.awaitStartedActivity()
        assertEquals("com.whatsapp", intent.`package`)
        app.assertSharesQr(intent)
    }

    @Test
    fun missingPortalFileFallsBackToAWhatsAppLink() {
        val app = StartedApp()

        // No file exists under this path, so the fetch fails and the link fallback is used.
        app.shareQr("/company/customer/404/qr/download")

        assertWhatsAppLink(app.awaitStartedActivity())
    }

    @Test
    fun shareByDataUrlSharesTheDecodedBytes() {
        val app = StartedApp()

        // NO_WRAP keeps the base64 on one line, so the part after the comma decodes back to
        // exactly qr.
        app.shareQrData("data:image/png;base64," + Base64.encodeToString(qr, Base64.NO_WRAP))

        val chooser = app.awaitStartedActivity()
        app.assertSharesQr(chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!)
    }

    @Test
    fun dataUrlWithoutACommaFallsBackToTheShareByUrlPath() {
        val app = StartedApp()

        // With no comma there is no payload to decode; the bridge falls back to the share-by-URL
        // path, and with nothing to fetch, that ends in the WhatsApp link.
        app.shareQrData("data:image/png;base64")

        assertWhatsAppLink(app.awaitStartedActivity())
    }
}
