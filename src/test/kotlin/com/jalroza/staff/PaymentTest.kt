/*
 * Drives the checkout through the page's Android bridge and checks both ways a payment can end.
 * The started CheckoutActivity intent carries the options as JSON. The outcome comes back to the
 * page as a toast and a script run on the WebView.
 */
package com.jalroza.staff

import android.app.Activity
import com.razorpay.CheckoutActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PaymentTest {

    @Test
    fun checkoutOpensWithTheOptionsAndAClosedCheckoutFailsThePayment() {
        val app = StartedApp()

        (app.bridge("Android") as PaymentJsInterface).startPayment(500, "Asha", "asha@example.com", "9876543210")
        // Idling the main looper runs anything the bridge posted there, so the started activity
        // can be read afterwards.
        app.idle()

        val checkout = shadowOf(app.activity).nextStartedActivityForResult.intent
        assertEquals(CheckoutActivity::class.java.name, checkout.component!!.className)
        val options = JSONObject(checkout.getStringExtra("OPTIONS")!!)
        // The bridge gets 500 and the checkout gets 50000, so the amount is multiplied by 100 on
        // the way.
        assertEquals(50000, options.getInt("amount"))
        assertEquals("INR", options.getString("currency"))
        assertEquals("asha@example.com", options.getJSONObject("prefill").getString("email"))
        assertEquals("9876543210", options.getJSONObject("prefill").getString("contact"))

        // A cancelled checkout with no data must count as a failure and call the page's failure
        // hook.
        shadowOf(app.activity).receiveResult(checkout, Activity.RESULT_CANCELED, null)
        app.idle()
        assertEquals("Payment Failed ❌", ShadowToast.getTextOfLatestToast())
        assertEquals("window.onPaymentFailed()", app.shadow.lastEvaluatedJavascript)
    }

    @Test
    fun successTellsThePageThePaymentId() {
        val app = StartedApp()

        // Success is fed straight to the activity's callback without a checkout screen; the
        // payment id reaches the script quoted as a string literal.
        app.activity.onPaymentSuccess("pay_123")
        app.idle()

        assertEquals("Payment Success ✅", ShadowToast.getTextOfLatestToast())
        assertEquals("window.onPaymentSuccess('pay_123')", app.shadow.lastEvaluatedJavascript)
    }
}
