package com.jalroza.staff

import android.app.AlertDialog
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The start: does the host's part and no more. The portal stand-in reports -Dportal.version (default 3.0.1,
 * the app's own) and serves -Dportal.files; Robolectric launches MainActivity; this prints what the app shows.
 * Run with `mvn -B test -Dtest=Launch`; surefire's default includes leave it out of the tests.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {

    @Test
    fun start() {
        val app = StartedApp(System.getProperty("portal.version", "3.0.1"))
        println("Loaded: ${app.shadow.lastLoadedUrl}")
        for (name in listOf("Android", "AndroidPrint", "AndroidShare", "AndroidShareData")) {
            println("Bridge $name: ${app.bridge(name).javaClass.simpleName}")
        }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog?
        println("Update dialog: " + (dialog?.let { shadowOf(it).title } ?: "none"))
    }
}
