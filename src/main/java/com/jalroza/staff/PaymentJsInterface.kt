/*
 * Lets the page start a Razorpay payment through window.Android, with the call moved onto the UI
 * thread.
 */
package com.jalroza.staff

import android.webkit.JavascriptInterface

class PaymentJsInterface(private val activity: MainActivity) {

    @JavascriptInterface
    fun startPayment(amount: Int, name: String, email: String, phone: String) {
        activity.runOnUiThread {
            activity.startRazorpayPayment(amount, name, email, phone)
        }
    }
}
