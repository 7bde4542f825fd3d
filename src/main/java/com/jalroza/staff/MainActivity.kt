/*
 * Hosts the staff web app in one full-screen WebView and connects it to native features: Razorpay
 * checkout, printing, file and camera uploads, downloads, QR sharing and a startup update prompt.
 * onCreate registers the permission and file-chooser launchers before any UI exists. StaffWebView
 * then builds the WebView, attaches four JavaScript bridges and the two client classes, and loads
 * the start page. Those clients call back into the internal methods here: StaffWebViewClient
 * reinjects the print, download and suggestion hooks after each page load, and
 * StaffWebChromeClient sends permission and file requests through ensurePermissions.
 * pendingFileChooserCallback and capturedPhotoUri are shared by launchFileChooser and the chooser
 * result, and both are cleared once a result is delivered.
 */
package com.jalroza.staff

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.MediaStore
import android.util.Base64
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.razorpay.Checkout
import com.razorpay.PaymentResultListener
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Implements PaymentResultListener so that onPaymentSuccess and onPaymentError receive the outcome
 * of a checkout opened in startRazorpayPayment.
 */
class MainActivity : ComponentActivity(), PaymentResultListener {

    companion object {
        /**
         * Start page, loaded when the WebView is first created and used as lastLoadedUrl until a
         * page finishes.
         */
        private const val APP_URL = "https://portal.example/app"
    }

    /**
     * Assigned only inside the AndroidView factory. onResume and onPause check isInitialized
     * because they can run before composition creates it; the other methods assume it already
     * exists.
     */
    private lateinit var webView: WebView
    /**
     * Updated by StaffWebViewClient.onPageFinished; onResume reloads it when the WebView has lost
     * its page.
     */
    var lastLoadedUrl: String = APP_URL
    /**
     * The page's file-input callback, set by StaffWebChromeClient.onShowFileChooser. Every path
     * answers it once, with URIs or null, and then sets it to null.
     */
    var pendingFileChooserCallback: ValueCallback<Array<Uri>>? = null
    /**
     * FileProvider URI of the empty temp file given to the camera app. It is used as the chooser
     * result only when the result intent carries neither clip data nor a data URI.
     */
    private var capturedPhotoUri: Uri? = null
    /**
     * Holds a single deferred request; a new ensurePermissions call that has to ask replaces
     * whatever was pending.
     */
    private var pendingPermissionAction: PendingPermissionAction? = null
    private lateinit var permissionLauncher: ActivityResultLauncher<Array<String>>
    private lateinit var fileChooserLauncher: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both launchers are registered here, before the activity reaches STARTED, as
        // registerForActivityResult requires; registering later throws.
        permissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { results ->
            val action = pendingPermissionAction
            // Cleared before dispatch so that a callback which starts another request can store a
            // fresh pending action.
            pendingPermissionAction = null

            // A result with no pending action, for example one delivered after the activity was
            // recreated, is ignored.
            if (action == null) {
                return@registerForActivityResult
            }

            // A permission counts if the dialog granted it or it was already held. All must pass:
            // asking for fine and coarse location and getting only coarse goes to onDenied unless
            // fine was already held.
            val granted = action.permissions.all { permission ->
                results[permission] == true || hasPermission(permission)
            }

            if (granted) {
                action.onGranted()
            } else {
                action.onDenied?.invoke()
            }
        }

        fileChooserLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            val callback = pendingFileChooserCallback
            // Cleared first so that a later onShowFileChooser does not answer this consumed
            // callback again with null.
            pendingFileChooserCallback = null

            val results = mutableListOf<Uri>()

            // On cancel or any non-OK result, results stays empty and the page receives null.
            if (result.resultCode == RESULT_OK) {
                val data = result.data
                val clipData = data?.clipData

                // Multiple selection arrives as clip data; those entries take priority over the
                // data URI and the camera file.
                if (clipData != null) {
                    for (i in 0 until clipData.itemCount) {
                        clipData.getItemAt(i)?.uri?.let { results += it }
                    }
                } else if (data?.data != null) {
                    data.data?.let { results += it }
                } else {
                    // With neither clip data nor a data URI, the result falls back to the file the
                    // camera was asked to write into.
                    capturedPhotoUri?.let { results += it }
                }
            }

            // An empty list is sent as null rather than an empty array, so a cancelled chooser
            // gives the page null.
            callback?.onReceiveValue(results.takeIf { it.isNotEmpty() }?.toTypedArray())
            capturedPhotoUri = null
        }

        // Draws edge to edge; StaffWebView's root inset listener adds the status bar height back
        // as top padding.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = android.graphics.Color.WHITE
        WindowCompat.getInsetsController(window, window.decorView)
            ?.isAppearanceLightStatusBars = true
        window.setSoftInputMode(
            android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )

        // Runs on its own thread and only shows a dialog later, so it does not hold up setContent.
        checkForUpdate()

        setContent {
            StaffWebView()
        }
    }

    /**
     * The factory builds the view tree once: a FrameLayout padded for the status bar, a
     * SwipeRefreshLayout inside it, and the WebView inside that. The factory also assigns webView,
     * so methods that use it work only after the first composition. BackHandler walks back through
     * WebView history before it finishes the activity.
     */
    @Composable
    fun StaffWebView() {

        AndroidView(
            factory = { context ->

                val root = FrameLayout(context)

                ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
                    val inset = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                    // Only the top inset is applied, so content starts below the status bar while
                    // the bottom edge gets no padding.
                    view.setPadding(0, inset.top, 0, 0)
                    insets
                }

                val swipe = SwipeRefreshLayout(context).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                }

                webView = WebView(context).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )

                    // These names become window globals for the page; for example injectPrintHook
                    // checks for window.AndroidPrint before it replaces window.print.
                    addJavascriptInterface(PaymentJsInterface(this@MainActivity), "Android")
                    addJavascriptInterface(PrintJsInterface(this@MainActivity), "AndroidPrint")
                    addJavascriptInterface(ShareJsInterface(this@MainActivity), "AndroidShare")
                    addJavascriptInterface(ShareDataJsInterface(this@MainActivity), "AndroidShareData")

                    // The swipe layout is passed in so the client can stop the refresh spinner
                    // when a page finishes or fails.
                    webViewClient = StaffWebViewClient(this@MainActivity, swipe)
                    webChromeClient = StaffWebChromeClient(this@MainActivity)

                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.databaseEnabled = true
                    settings.allowFileAccess = true
                    settings.allowContentAccess = true
                    settings.setGeolocationEnabled(true)
                    // Together with automatic window opening, this routes target=_blank links and
                    // window.open to StaffWebChromeClient.onCreateWindow, which hands them to
                    // PopupWebViewClient.
                    settings.setSupportMultipleWindows(true)
                    settings.javaScriptCanOpenWindowsAutomatically = true
                    settings.loadWithOverviewMode = true
                    settings.useWideViewPort = true
                    // HTTP subresources on HTTPS pages are blocked.
                    settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

                    val cookieManager = CookieManager.getInstance()
                    cookieManager.setAcceptCookie(true)
                    // Third-party cookies are accepted for this WebView. The same cookie jar is
                    // read by handleDirectDownload and shareQrFromApp, which copy its cookies into
                    // their own requests.
                    cookieManager.setAcceptThirdPartyCookies(this, true)

                    // Responses the WebView treats as downloads are passed to DownloadManager
                    // instead of being rendered.
                    setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
                        handleDirectDownload(url, userAgent, contentDisposition, mimeType)
                    }

                    loadUrl(APP_URL)
                    // reload() here is the WebView's own, because it sits inside apply;
                    // StaffWebViewClient clears the spinner on finish or error.
                    swipe.setOnRefreshListener { reload() }
                    swipe.addView(this)
                }

                root.addView(swipe)
                root
            }
        )

        // With no history left, back closes the activity.
        BackHandler {
            if (webView.canGoBack()) webView.goBack() else finish()
        }
    }

    override fun onResume() {
        super.onResume()
        if (::webView.isInitialized) {
            webView.onResume()
            webView.resumeTimers()

            // Reload the last page if the WebView is empty.
            val url = webView.url
            // Restores the last finished page when the WebView reports no URL or a blank page.
            if (url.isNullOrBlank() || url == "about:blank") {
                webView.loadUrl(lastLoadedUrl)
            }
        }
    }

    override fun onPause() {
        if (::webView.isInitialized) {
            webView.onPause()
            // pauseTimers affects all WebViews in the process; the resumeTimers call in onResume
            // undoes it.
            webView.pauseTimers()
        }
        super.onPause()
    }

    /**
     * Called on the UI thread by PaymentJsInterface. amount is in whole rupees and is multiplied
     * into paise, so 499 becomes 49900. The product is an Int and stays exact only up to
     * 21,474,836 rupees. JSON or checkout errors are only logged, and in that case the page
     * receives neither callback.
     */
    fun startRazorpayPayment(
        amount: Int,
        name: String,
        email: String,
        phone: String
    ) {
        val checkout = Checkout()
        checkout.setKeyID("YOUR_KEY_ID")

        try {

            val options = JSONObject()

            options.put("name", "Acme TV")
            options.put("description", "Cable Recharge")
            options.put("currency", "INR")
            options.put("amount", amount * 100)

            val prefill = JSONObject()
            prefill.put("email", email)
            prefill.put("contact", phone)

            options.put("prefill", prefill)

            // Shows the checkout UI over this activity; the outcome arrives in onPaymentSuccess or
            // onPaymentError.
            checkout.open(this, options)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The page must define window.onPaymentSuccess. The id is placed inside single quotes in the
     * script, so a null id arrives as the text 'null'.
     */
    override fun onPaymentSuccess(paymentId: String?) {
        Toast.makeText(this, "Payment Success ✅", Toast.LENGTH_LONG).show()

        // Send payment ID back to web app
        webView.post {
            // post runs the script on the UI thread, where evaluateJavascript has to be called.
            webView.evaluateJavascript(
                "window.onPaymentSuccess('$paymentId')",
                null
            )
        }
    }

    /**
     * code and response are not forwarded; the page learns only that the payment failed, through
     * window.onPaymentFailed.
     */
    override fun onPaymentError(code: Int, response: String?) {
        Toast.makeText(this, "Payment Failed ❌", Toast.LENGTH_LONG).show()

        webView.post {
            webView.evaluateJavascript(
                "window.onPaymentFailed()",
                null
            )
        }
    }

    //////////////////////////////////////////////////////////////
    //////////////////// AUTO UPDATE //////////////////////////
    //////////////////////////////////////////////////////////////

    fun checkForUpdate() {

        // The request runs on a plain thread because HttpURLConnection cannot be used on the main
        // thread; the dialog is posted back with runOnUiThread.
        Thread {

            try {

                val url = URL("https://portal.example/app-version")
                val conn = url.openConnection() as HttpURLConnection

                // The connection is closed whether or not the read succeeds. An error status of
                // 400 or above makes inputStream throw, and the outer catch only logs it.
                val response = try {
                    conn.inputStream.bufferedReader().use { it.readText() }
                } finally {
                    conn.disconnect()
                }

                // Expects an object with string fields version and apk_url; a missing field throws
                // and skips the prompt.
                val json = JSONObject(response)

                val latestVersion = json.getString("version")
                val apkUrl = json.getString("apk_url")

                val currentVersion = "3.0.1"

                // For example, a reported 3.0.10 against 3.0.1 compares 10 with 1 and shows the
                // dialog; an equal or older version does nothing.
                if (isNewerVersion(latestVersion, currentVersion)) {

                    runOnUiThread {
                        showUpdateDialog(apkUrl)
                    }

                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }.start()
    }

    /**
     * The dialog cannot be dismissed with back or an outside tap. Update hands apkUrl to whatever
     * app handles ACTION_VIEW for it.
     */
    fun showUpdateDialog(apkUrl: String) {

        AlertDialog.Builder(this)
            .setTitle("Update Available 🚀")
            .setMessage("New version available. Please update.")
            .setCancelable(false)
            .setPositiveButton("Update") { _, _ ->

                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(apkUrl)

                startActivity(intent)

            }
            .show()
    }

    /**
     * Replaces window.print on the current page with a call to the AndroidPrint bridge, keeping
     * the original as a fallback if the bridge call throws. The __nativePrintHooked flag makes
     * repeated injection a no-op within one page. A new page load starts with fresh window state,
     * which is why onPageFinished injects the hook again.
     */
    internal fun injectPrintHook() {
        webView.evaluateJavascript(
            """
            (function() {
                if (!window.AndroidPrint || window.__nativePrintHooked) {
                    return;
                }
                window.__nativePrintHooked = true;
                window.__originalPrint = window.print;
                window.print = function() {
                    try {
                        var pageTitle = document.title || 'Receipt';
                        window.AndroidPrint.printPage(pageTitle);
                    } catch (e) {
                        if (typeof window.__originalPrint === 'function') {
                            window.__originalPrint();
                        }
                    }
                };
            })();
            """.trimIndent(),
            null
        )
    }

    /**
     * Reached on the UI thread through PrintJsInterface. The job name falls back to the app name
     * when the title is null or blank. The adapter prints what the WebView currently holds.
     */
    internal fun printCurrentPage(title: String?) {
        val printManager = getSystemService(Context.PRINT_SERVICE) as? PrintManager
        if (printManager == null) {
            Toast.makeText(this, "Print service not available", Toast.LENGTH_SHORT).show()
            return
        }

        val jobName = title?.takeIf { it.isNotBlank() } ?: getString(R.string.app_name)
        val adapter = webView.createPrintDocumentAdapter(jobName)
        // Default attributes leave paper size and orientation to the system print dialog.
        val attrs = PrintAttributes.Builder().build()

        printManager.print(jobName, adapter, attrs)
    }

    /**
     * Adds one capture-phase click listener per page, and it acts only on a customer QR page whose
     * path ends in /company/customer/<id>/qr. The download button is redirected to that path plus
     * /download. The share button fetches the QR with same-origin cookies, converts it to a data
     * URL and hands it to AndroidShareData. If that bridge or the URL is missing, or the fetch
     * fails, it passes the URL to AndroidShare instead. The file name is the STB number, or the
     * customer name when that is '-', with runs of illegal characters turned into one underscore.
     */
    internal fun injectDownloadHook() {
        webView.evaluateJavascript(
            """
            (function() {
                if (window.__nativeDownloadHooked) {
                    return;
                }
                window.__nativeDownloadHooked = true;

                document.addEventListener('click', function(event) {
                    var qrButton = event.target && event.target.closest ? event.target.closest('#downloadQrCardBtn') : null;
                    if (qrButton && /\/company\/customer\/[^/]+\/qr$/.test(window.location.pathname)) {
                        event.preventDefault();
                        event.stopImmediatePropagation();
                        window.location.href = window.location.pathname.replace(/\/qr$/, '/qr/download');
                    }

                    var shareBtn = event.target && event.target.closest ? event.target.closest('#shareQrBtn') : null;
                    if (shareBtn && /\/company\/customer\/[^/]+\/qr$/.test(window.location.pathname) && window.AndroidShare) {
                        event.preventDefault();
                        event.stopImmediatePropagation();
                        var downloadUrl = shareBtn.dataset.downloadUrl || '';
                        var customerName = shareBtn.dataset.customerName || 'Customer';
                        var stbNo = shareBtn.dataset.stbNo || '-';
                        var fileNameBase = (stbNo && stbNo !== '-' ? stbNo : customerName).replace(/[\\/:*?"<>|]+/g, '_') || 'customer_qr';
                        var shareText = customerName + '\nSTB ' + stbNo + '\nCustomer payment QR ready.';
                        if (window.AndroidShareData && downloadUrl) {
                            fetch(downloadUrl, { credentials: 'same-origin' })
                                .then(function(response) {
                                    if (!response.ok) {
                                        throw new Error('QR download failed');
                                    }
                                    return response.blob();
                                })
                                .then(function(blob) {
                                    return new Promise(function(resolve, reject) {
                                        var reader = new FileReader();
                                        reader.onloadend = function() { resolve(reader.result); };
                                        reader.onerror = reject;
                                        reader.readAsDataURL(blob);
                                    });
                                })
                                .then(function(dataUrl) {
                                    window.AndroidShareData.shareQrData(fileNameBase + '.png', dataUrl, shareText, window.location.href);
                                })
                                .catch(function() {
                                    window.AndroidShare.shareQr(downloadUrl, fileNameBase + '.png', shareText, window.location.href);
                                });
                        } else {
                            window.AndroidShare.shareQr(downloadUrl, fileNameBase + '.png', shareText, window.location.href);
                        }
                    }
                }, true);
            })();
            """.trimIndent(),
            null
        )
    }

    /**
     * Shows a custom fixed-position suggestion list under every input that has a list attribute.
     * Each list holds up to 8 distinct, trimmed, non-empty option values. Picking one sets the
     * value and fires input and change so page listeners react. The buttons' mousedown is
     * prevented so the input keeps focus, and hiding on blur waits 150 ms so a tap lands first. A
     * MutationObserver and a resize listener bind inputs added later, and a capture-phase scroll
     * listener repositions open lists.
     */
    internal fun injectSuggestionOverlay() {
        webView.evaluateJavascript(
            """
            (function() {
                if (window.__androidSuggestionOverlayHooked) {
                    return;
                }
                window.__androidSuggestionOverlayHooked = true;

                const activeMap = new WeakMap();

                function escapeHtml(value) {
                    return String(value || '').replace(/[&<>"']/g, function(char) {
                        return ({'&':'&amp;','<':'&lt;','>':'&gt;','"':'&quot;',"'":'&#39;'})[char];
                    });
                }

                function ensureDropdown(input) {
                    let dropdown = activeMap.get(input);
                    if (dropdown && dropdown.isConnected) {
                        return dropdown;
                    }

                    dropdown = document.createElement('div');
                    dropdown.className = 'android-suggestion-dropdown';
                    dropdown.style.cssText = [
                        'position:fixed',
                        'display:none',
                        'background:#fff',
                        'border:1px solid rgba(148,163,184,.6)',
                        'border-radius:12px',
                        'box-shadow:0 16px 32px rgba(15,23,42,.16)',
                        'overflow:auto',
                        'z-index:2147483647',
                        'max-height:220px'
                    ].join(';');
                    document.body.appendChild(dropdown);
                    activeMap.set(input, dropdown);
                    return dropdown;
                }

                function hideDropdown(input) {
                    const dropdown = activeMap.get(input);
                    if (dropdown) {
                        dropdown.style.display = 'none';
                        dropdown.innerHTML = '';
                    }
                }

                function positionDropdown(input, dropdown) {
                    const rect = input.getBoundingClientRect();
                    dropdown.style.left = rect.left + 'px';
                    dropdown.style.top = (rect.bottom + 4) + 'px';
                    dropdown.style.width = rect.width + 'px';
                }

                function optionValuesFor(input) {
                    const listId = input.getAttribute('list');
                    if (!listId) {
                        return [];
                    }
                    const list = document.getElementById(listId);
                    if (!list) {
                        return [];
                    }
                    return Array.from(list.querySelectorAll('option'))
                        .map(function(option) { return option.value || option.getAttribute('value') || ''; })
                        .map(function(value) { return value.trim(); })
                        .filter(Boolean)
                        .filter(function(value, index, all) { return all.indexOf(value) === index; })
                        .slice(0, 8);
                }

                function showDropdown(input) {
                    const values = optionValuesFor(input);
                    const dropdown = ensureDropdown(input);
                    if (!values.length) {
                        hideDropdown(input);
                        return;
                    }

                    dropdown.innerHTML = values.map(function(value) {
                        return '<button type="button" data-value="' + escapeHtml(value) + '" style="display:block;width:100%;text-align:left;padding:12px 14px;border:0;border-bottom:1px solid rgba(226,232,240,.9);background:#fff;color:#0f172a;font-size:14px;">' + escapeHtml(value) + '</button>';
                    }).join('');
                    positionDropdown(input, dropdown);
                    dropdown.style.display = 'block';

                    Array.from(dropdown.querySelectorAll('button')).forEach(function(button) {
                        button.addEventListener('mousedown', function(event) {
                            event.preventDefault();
                        });
                        button.addEventListener('click', function() {
                            input.value = button.getAttribute('data-value') || '';
                            input.dispatchEvent(new Event('input', { bubbles: true }));
                            input.dispatchEvent(new Event('change', { bubbles: true }));
                            hideDropdown(input);
                        });
                    });
                }

                function bindInput(input) {
                    if (!input || input.__androidSuggestionBound) {
                        return;
                    }
                    input.__androidSuggestionBound = true;

                    input.addEventListener('focus', function() {
                        setTimeout(function() { showDropdown(input); }, 80);
                    });
                    input.addEventListener('input', function() {
                        setTimeout(function() { showDropdown(input); }, 80);
                    });
                    input.addEventListener('click', function() {
                        setTimeout(function() { showDropdown(input); }, 80);
                    });
                    input.addEventListener('blur', function() {
                        setTimeout(function() { hideDropdown(input); }, 150);
                    });
                }

                function bindAll() {
                    document.querySelectorAll('input[list]').forEach(bindInput);
                }

                document.addEventListener('scroll', function() {
                    document.querySelectorAll('input[list]').forEach(function(input) {
                        const dropdown = activeMap.get(input);
                        if (dropdown && dropdown.style.display === 'block') {
                            positionDropdown(input, dropdown);
                        }
                    });
                }, true);

                window.addEventListener('resize', bindAll);
                new MutationObserver(bindAll).observe(document.documentElement, { childList: true, subtree: true });
                bindAll();
            })();
            """.trimIndent(),
            null
        )
    }

    /**
     * Drops blank and duplicate names and runs onGranted at once if nothing is left or every
     * permission is already held. For example, the empty array that onShowFileChooser sends for
     * non-image inputs goes straight to launchFileChooser. Otherwise it stores the request and
     * shows the system dialog, and the launcher callback in onCreate chooses between onGranted and
     * onDenied.
     */
    internal fun ensurePermissions(
        permissions: Array<String>,
        onGranted: () -> Unit,
        onDenied: (() -> Unit)? = null
    ) {
        val requested = permissions
            .filter { it.isNotBlank() }
            .distinct()

        if (requested.isEmpty() || requested.all { hasPermission(it) }) {
            onGranted()
            return
        }

        pendingPermissionAction = PendingPermissionAction(
            permissions = requested.toTypedArray(),
            onGranted = onGranted,
            onDenied = onDenied
        )
        permissionLauncher.launch(requested.toTypedArray())
    }

    private fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * An input with no usable accept types counts as accepting images. For example, [""] or [" "]
     * returns true, ["application/pdf"] returns false, and ["IMAGE/PNG"] returns true after
     * lowercasing.
     */
    internal fun acceptsImages(fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
        val acceptedTypes = fileChooserParams.acceptTypes
            ?.mapNotNull { it?.trim()?.lowercase() }
            ?.filter { it.isNotBlank() }
            .orEmpty()

        if (acceptedTypes.isEmpty()) {
            return true
        }

        return acceptedTypes.any { type ->
            type == "*/*" || type.startsWith("image/")
        }
    }

    /**
     * Wraps the page's own picker intent in ACTION_CHOOSER. When images are accepted and a temp
     * file can be created, it also adds a camera option that writes into that file. The result
     * returns to fileChooserLauncher in onCreate. Any failure answers the pending callback with
     * null so the page's input is released.
     */
    internal fun launchFileChooser(fileChooserParams: WebChromeClient.FileChooserParams) {
        try {
            // createIntent builds a content-picking intent from the page's accept types and its
            // multiple-selection setting.
            val contentIntent = fileChooserParams.createIntent().apply {
                addCategory(Intent.CATEGORY_OPENABLE)
            }

            val initialIntents = mutableListOf<Intent>()
            if (acceptsImages(fileChooserParams)) {
                val photoUri = createCapturedImageUri()
                if (photoUri != null) {
                    // Stored before launch; the result handler falls back to it when the result
                    // carries no URI.
                    capturedPhotoUri = photoUri
                    initialIntents += Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                        putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                        // URI grant flags cover the intent's data and clip data, so the output URI
                        // is also set as clip data to give the camera write access.
                        addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        clipData = ClipData.newUri(contentResolver, "Live Photo", photoUri)
                    }
                }
            } else {
                // Drops any file left from an earlier image chooser so a non-image result cannot
                // pick it up.
                capturedPhotoUri = null
            }

            val chooser = Intent(Intent.ACTION_CHOOSER).apply {
                putExtra(Intent.EXTRA_INTENT, contentIntent)
                putExtra(Intent.EXTRA_TITLE, "Select file")
                putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents.toTypedArray())
            }

            fileChooserLauncher.launch(chooser)
        } catch (e: Exception) {
            e.printStackTrace()
            pendingFileChooserCallback?.onReceiveValue(null)
            pendingFileChooserCallback = null
            capturedPhotoUri = null
            Toast.makeText(this, "Unable to open file chooser", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Creates a uniquely named empty .jpg under cacheDir/captures and exposes it through the
     * package name plus .fileprovider authority. Any failure returns null, which removes the
     * camera option but still opens the chooser.
     */
    private fun createCapturedImageUri(): Uri? {
        return try {
            val capturesDir = File(cacheDir, "captures")
            capturesDir.mkdirs()
            val imageFile = File.createTempFile("live_photo_", ".jpg", capturesDir)
            FileProvider.getUriForFile(
                this,
                "${packageName}.fileprovider",
                imageFile
            )
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Queues the file with DownloadManager into the public Downloads directory, copying the
     * WebView's cookies and user agent so the request carries the same session. Any exception,
     * such as DownloadManager rejecting a non-HTTP scheme like blob:, shows a toast and opens the
     * URL externally instead.
     */
    private fun handleDirectDownload(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?
    ) {
        try {
            // guessFileName draws on Content-Disposition first, then the URL path and MIME type.
            val guessedName = URLUtil.guessFileName(url, contentDisposition, mimeType)
            val fileName = sanitizeFileName(guessedName)

            val request = DownloadManager.Request(Uri.parse(url)).apply {
                setTitle(fileName)
                setDescription("Downloading file...")
                setMimeType(mimeType)
                val cookies = CookieManager.getInstance().getCookie(url)
                // When no cookies exist, an empty Cookie header is sent.
                addRequestHeader("Cookie", cookies ?: "")
                if (!userAgent.isNullOrBlank()) {
                    addRequestHeader("User-Agent", userAgent)
                }
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                setAllowedOverMetered(true)
                setAllowedOverRoaming(true)
            }

            val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
            if (downloadManager == null) {
                Toast.makeText(this, "Download service not available", Toast.LENGTH_SHORT).show()
                return
            }

            downloadManager.enqueue(request)
            Toast.makeText(this, "Downloading $fileName", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Download failed in app, opening in browser", Toast.LENGTH_SHORT).show()
            openExternalUrl(url)
        }
    }

    /**
     * Replaces each character that common file systems forbid with an underscore, so a:b/c?.png
     * becomes a_b_c_.png. The JavaScript share hook collapses runs of these characters into one
     * underscore instead.
     */
    private fun sanitizeFileName(fileName: String): String {
        return fileName.replace(Regex("""[\\/:*?"<>|]"""), "_")
    }

    /**
     * HTTP and HTTPS links stay in the WebView only for the app's own host and its subdomains. The
     * seven listed schemes always go to another app. Any other scheme, such as about: or data:,
     * stays in the WebView. Matching ignores case.
     */
    internal fun shouldOpenExternally(url: String): Boolean {
        val normalized = url.lowercase()
        return when {
            normalized.startsWith("http://") || normalized.startsWith("https://") ->
                !isAppHost(Uri.parse(url).host)
            normalized.startsWith("intent://") -> true
            normalized.startsWith("geo:") -> true
            normalized.startsWith("tel:") -> true
            normalized.startsWith("mailto:") -> true
            normalized.startsWith("sms:") -> true
            normalized.startsWith("whatsapp:") -> true
            normalized.startsWith("market:") -> true
            else -> false
        }
    }

    /**
     * Matches the exact host, or a subdomain by a suffix that starts with a dot, so a host that
     * only ends in the same letters without the dot does not match. A null host returns false.
     */
    private fun isAppHost(host: String?): Boolean {
        val normalizedHost = host?.lowercase() ?: return false
        return normalizedHost == "portal.example" || normalizedHost.endsWith(".portal.example")
    }

    /**
     * NEW_TASK allows the start from any context. Any failure to start, such as no app handling
     * the URI, ends in a toast.
     */
    internal fun openExternalUrl(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Unable to open link", Toast.LENGTH_SHORT).show()
        }
    }

    private fun shareQrFromApp(downloadUrl: String?, fileName: String?, shareText: String?) {
        shareQrFromApp(downloadUrl, fileName, shareText, null)
    }

    /**
     * Runs on a worker thread from ShareDataJsInterface. It decodes the base64 part after the
     * first comma of a data URL into cacheDir/shares under the sanitized name, then shares that
     * file. A value that is not a data URL, has no comma, or fails to decode goes to
     * shareQrFromApp with no URL, which then sends only the text fallback.
     */
    internal fun shareQrDataFromApp(fileName: String?, dataUrl: String?, shareText: String?, pageUrl: String?) {
        if (dataUrl.isNullOrBlank() || !dataUrl.startsWith("data:")) {
            shareQrFromApp(null, fileName, shareText, pageUrl)
            return
        }

        try {
            val payload = dataUrl.split(",", limit = 2)
            if (payload.size != 2) {
                throw IllegalArgumentException("Invalid QR data")
            }

            val safeFileName = if (fileName.isNullOrBlank()) "customer_qr.png" else fileName
            val sharesDir = File(cacheDir, "shares").apply { mkdirs() }
            // Writing to the same name overwrites the earlier file, so repeated shares for one
            // customer reuse a single file.
            val shareFile = File(sharesDir, sanitizeFileName(safeFileName))
            val bytes = Base64.decode(payload[1], Base64.DEFAULT)
            shareFile.outputStream().use { output ->
                output.write(bytes)
            }

            shareFileToApps(shareFile, shareText, pageUrl)
        } catch (e: Exception) {
            e.printStackTrace()
            shareQrFromApp(null, fileName, shareText, pageUrl)
        }
    }

    /**
     * Runs on a worker thread, from ShareJsInterface or from shareQrDataFromApp's fallback. A URL
     * starting with / is appended to the portal host, and any other relative URL gets a slash
     * added first. It downloads with the WebView's cookies and user agent and 15 s timeouts,
     * writes the body into cacheDir/shares, and shares the file. A blank URL or any failure sends
     * the text-only WhatsApp fallback instead.
     */
    internal fun shareQrFromApp(downloadUrl: String?, fileName: String?, shareText: String?, pageUrl: String?) {
        try {
            if (downloadUrl.isNullOrBlank()) {
                openWhatsAppFallback(shareText, pageUrl)
                return
            }

            val absoluteUrl = when {
                downloadUrl.startsWith("http://") || downloadUrl.startsWith("https://") -> downloadUrl
                downloadUrl.startsWith("/") -> "https://portal.example$downloadUrl"
                else -> "https://portal.example/$downloadUrl"
            }

            val connection = (URL(absoluteUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000
                readTimeout = 15000
                requestMethod = "GET"
                doInput = true
                val cookie = CookieManager.getInstance().getCookie(absoluteUrl)
                if (!cookie.isNullOrBlank()) {
                    setRequestProperty("Cookie", cookie)
                }
                val userAgent = webView.settings.userAgentString
                if (!userAgent.isNullOrBlank()) {
                    setRequestProperty("User-Agent", userAgent)
                }
            }

            // The inner catch disconnects on any failure and rethrows to the outer handler; on
            // success, disconnect runs once after the block.
            val shareFile = try {
                connection.connect()
                // Any status outside 200 to 299, such as 404, aborts to the text fallback.
                if (connection.responseCode !in 200..299) {
                    throw IllegalStateException("Share download failed: ${connection.responseCode}")
                }

                val safeFileName = if (fileName.isNullOrBlank()) "customer_qr.png" else fileName
                val sharesDir = File(cacheDir, "shares").apply { mkdirs() }
                val downloadedFile = File(sharesDir, sanitizeFileName(safeFileName))

                connection.inputStream.use { input ->
                    downloadedFile.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
                downloadedFile
            } catch (e: Throwable) {
                connection.disconnect()
                throw e
            }
            connection.disconnect()

            shareFileToApps(shareFile, shareText, pageUrl)
        } catch (e: Exception) {
            e.printStackTrace()
            openWhatsAppFallback(shareText, pageUrl)
        }
    }

    /**
     * Shares the file as image/png with text and a subject. It prefers a direct send to an
     * installed WhatsApp package and otherwise uses the system chooser. Read access to the
     * FileProvider URI is also granted explicitly, either to that package or to every app that can
     * receive the intent. If the WhatsApp start fails, the chooser is tried; if that fails too,
     * only the text goes out through openWhatsAppFallback.
     */
    private fun shareFileToApps(shareFile: File, shareText: String?, pageUrl: String?) {
        val shareUri = FileProvider.getUriForFile(
            this,
            "${packageName}.fileprovider",
            shareFile
        )

        val directShareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, shareUri)
            putExtra(Intent.EXTRA_TEXT, shareText ?: "Customer payment QR ready.")
            putExtra(Intent.EXTRA_SUBJECT, "Customer Payment QR")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            clipData = ClipData.newUri(contentResolver, "Customer QR", shareUri)
        }

        // Callers run on worker threads, so the activity starts are posted to the UI thread.
        runOnUiThread {
            try {
                val whatsappPackage = resolvePreferredWhatsAppPackage()
                if (whatsappPackage != null) {
                    grantShareUriPermission(whatsappPackage, shareUri)
                    val whatsappIntent = Intent(directShareIntent).apply {
                        `package` = whatsappPackage
                    }
                    startActivity(whatsappIntent)
                    return@runOnUiThread
                }

                grantShareUriPermissionsForChooser(directShareIntent, shareUri)
                startActivity(Intent.createChooser(directShareIntent, "Share QR"))
            } catch (e: Exception) {
                e.printStackTrace()
                try {
                    grantShareUriPermissionsForChooser(directShareIntent, shareUri)
                    startActivity(Intent.createChooser(directShareIntent, "Share QR"))
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    openWhatsAppFallback(shareText, pageUrl)
                }
            }
        }
    }

    /**
     * Returns the first installed package of the two, checking the consumer app before the
     * business app, or null if neither is found.
     */
    private fun resolvePreferredWhatsAppPackage(): String? {
        val packageCandidates = listOf("com.whatsapp", "com.whatsapp.w4b")
        return packageCandidates.firstOrNull { packageName ->
            try {
                packageManager.getPackageInfo(packageName, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }
    }

    private fun grantShareUriPermission(packageName: String, contentUri: Uri) {
        grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    /**
     * Grants read access to every activity that matches the intent, because the chooser may hand
     * the URI to any of them.
     */
    private fun grantShareUriPermissionsForChooser(intent: Intent, contentUri: Uri) {
        val resolved = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        resolved.forEach { resolveInfo ->
            grantUriPermission(
                resolveInfo.activityInfo.packageName,
                contentUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
    }

    /**
     * Sends text only: the share text or a default line, plus the page URL on a new line when
     * there is one. It tries a WhatsApp web link pinned to the WhatsApp package, then a plain-text
     * chooser, and finally shows a toast.
     */
    private fun openWhatsAppFallback(shareText: String?, pageUrl: String?) {
        val message = buildString {
            append(shareText ?: "Customer payment QR ready.")
            if (!pageUrl.isNullOrBlank()) {
                append("\n")
                append(pageUrl)
            }
        }

        runOnUiThread {
            try {
                // Uri.encode turns the newline into %0A and spaces into %20, so the message
                // survives inside the query.
                val whatsappIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://wa.me/?text=${Uri.encode(message)}")
                ).apply {
                    `package` = "com.whatsapp"
                }
                startActivity(whatsappIntent)
            } catch (e: Exception) {
                try {
                    val shareIntent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, message)
                    }
                    startActivity(Intent.createChooser(shareIntent, "Share QR"))
                } catch (ex: Exception) {
                    Toast.makeText(this, "QR share failed", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Compares dot-separated parts as numbers from left to right, with missing or non-numeric
     * parts read as 0; the first difference decides. So 3.1 against 3.0.1 is newer at the second
     * part, 3.0 against 3.0.0 is equal and returns false, and 3.0.1-beta against 3.0.1 reads its
     * last part as 0 and counts as older.
     */
    private fun isNewerVersion(latest: String, current: String): Boolean {
        val latestParts = latest.split(".")
        val currentParts = current.split(".")

        for (i in 0 until maxOf(latestParts.size, currentParts.size)) {
            val l = latestParts.getOrNull(i)?.toIntOrNull() ?: 0
            val c = currentParts.getOrNull(i)?.toIntOrNull() ?: 0

            if (l != c) return l > c
        }

        return false
    }

    /**
     * Only these five WebView error codes count. A null error, or any other code such as an SSL
     * failure, returns false, so no offline page is shown.
     */
    internal fun isConnectivityError(error: WebResourceError?): Boolean {
        val code = error?.errorCode ?: return false
        return code in listOf(
            WebViewClient.ERROR_HOST_LOOKUP,
            WebViewClient.ERROR_CONNECT,
            WebViewClient.ERROR_TIMEOUT,
            WebViewClient.ERROR_UNKNOWN,
            WebViewClient.ERROR_IO
        )
    }

    /**
     * One deferred ensurePermissions request, read once by the permission launcher callback and
     * then dropped.
     */
    private data class PendingPermissionAction(
        val permissions: Array<String>,
        val onGranted: () -> Unit,
        val onDenied: (() -> Unit)? = null
    )
}
