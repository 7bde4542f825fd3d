package com.jalroza.staff

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** The host's WebView as Robolectric shadows it, plus what a real one has: every script run, a print adapter. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }

    @Implementation
    fun createPrintDocumentAdapter(documentName: String): PrintDocumentAdapter = object : PrintDocumentAdapter() {
        override fun onLayout(
            old: PrintAttributes?, new: PrintAttributes?, cancel: CancellationSignal?,
            callback: LayoutResultCallback?, extras: Bundle?
        ) = Unit

        override fun onWrite(
            pages: Array<out PageRange>?, destination: ParcelFileDescriptor?, cancel: CancellationSignal?,
            callback: WriteResultCallback?
        ) = Unit
    }
}

/** The host's print service, which Robolectric leaves out: it keeps the jobs it is given. */
@Implements(PrintManager::class)
class RecordingPrintManager {
    val jobs = mutableListOf<Pair<String, PrintDocumentAdapter>>()

    @Implementation
    fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        jobs += name to adapter
        return null
    }
}
