/*
 * Checks the start-up version check by setting the version the portal reports before launch.
 * StartedApp waits for the check's request and thread to finish before the test looks at dialogs.
 */
package com.jalroza.staff

import android.content.DialogInterface
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {

    @Test
    fun newerVersionAsksToUpdateAndOpensTheApk() {
        // 10.0 is newer than 3.0.1, so a dialog that cannot be cancelled must show, and its
        // positive button must open the portal's APK URL with ACTION_VIEW.
        val app = StartedApp(latestVersion = "10.0")

        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertTrue(dialog.isShowing)
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        app.idle()

        val intent = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(StartedApp.portal.apkUrl, intent.dataString)
    }

    @Test
    fun sameOrOlderVersionShowsNothing() {
        for (version in listOf("3.0.1.0", "3.0.0.9")) {
            StartedApp(latestVersion = version)
        }
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
    }
}
