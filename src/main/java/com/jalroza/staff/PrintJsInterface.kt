/*
 * Lets page scripts call window.AndroidPrint.printPage, and the print itself runs on the UI
 * thread.
 */
package com.jalroza.staff

import android.webkit.JavascriptInterface

class PrintJsInterface(private val activity: MainActivity) {

    @JavascriptInterface
    fun printPage(documentTitle: String?) {
        activity.runOnUiThread {
            activity.printCurrentPage(documentTitle)
        }
    }
}
