/*
 * Sets up one web view for the panel site and routes its events back to the caller. setWebView
 * stores the view and the page-start, page-finish and error callbacks, then installs WebClient and
 * WebClientChrome, which report page events through those callbacks. WebClient keeps links that
 * match the allowed list inside the view and sends every other link, and every download, to an
 * external app. WebClientChrome answers geolocation prompts with a dialog and serves file inputs
 * with a chooser offering gallery images and, when possible, a camera shot into a new temp file.
 * setWebView must run before the other methods do anything useful.
 */
package com.selteno.panel.Helpers

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Parcelable
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.content.FileProvider

import com.selteno.panel.CustomViews.Wwebview
import com.selteno.panel.G

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class WebHelper {

    private var webView: Wwebview? = null
    private var cookieManager: CookieManager? = null

    /**
     * The callbacks default to no-ops, so a caller of setWebView may pass only the ones it needs.
     */
    private var onPageFinished: (String) -> Unit = {}
    private var onPageStart: () -> Unit = {}
    private var onError: () -> Unit = {}

    private var baseWebPageUrl = "https://www.panel.vendor.example/login"

    /**
     * WebClient matches these as case-sensitive substrings. Any URL containing one of the full
     * URLs also contains the bare host entry, so that entry alone decides every match.
     */
    private var arrayAllowedUrls: MutableList<String> = mutableListOf(
        "https://www.panel.vendor.example/login",
        "panel.vendor.example",
        "https://www.panel.vendor.example/dashboard"
    )

    fun setWebView(
        webView: Wwebview,
        onPageFinished: (String) -> Unit = {},
        onPageStart: () -> Unit = {},
        onError: () -> Unit = {}
    ) {
        // All three callbacks are assigned before initializeWebView because WebClient captures
        // their values when it is built. Callbacks assigned to these fields later would not reach
        // it.
        this.webView = webView
        this.onPageFinished = onPageFinished
        this.onPageStart = onPageStart
        this.onError = onError
        initializeWebView()
    }

    fun loadBaseWebPage() {
        webView?.loadUrl(baseWebPageUrl)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initializeWebView() {
        // Without a view there is nothing to configure, and the cookie manager stays null.
        if (webView == null) return

        val set: WebSettings = webView!!.settings
        cookieManager = CookieManager.getInstance()


        set.javaScriptEnabled = true
        // Third-party cookies are enabled for this view only. Embedded content from other sites
        // can then keep its session.
        cookieManager!!.setAcceptThirdPartyCookies(webView, true)

        set.saveFormData = true
        set.databaseEnabled = true
        set.allowFileAccess = true
        set.allowContentAccess = true
        set.domStorageEnabled = true
        set.builtInZoomControls = false
        CookieManager.getInstance().acceptCookie()
        CookieManager.setAcceptFileSchemeCookies(true)
        // Pages may start audio or video without a tap.
        set.mediaPlaybackRequiresUserGesture = false
        // WebClient receives this same list object, not a copy.
        webView!!.webViewClient = WebClient(
            arrayAllowedUrls,
            onPageFinished, onPageStart, onError
        )
        webView!!.webChromeClient = WebClientChrome()

        // downloads are handed to an external app
        webView!!.setDownloadListener { url, _, _, _, _ ->
            val browserIntent = Intent(Intent.ACTION_VIEW)
            browserIntent.data = Uri.parse(url)
            // Downloads are not stored by the app. The URL goes to whatever activity handles
            // ACTION_VIEW, so a current activity must exist.
            G.currentActivity!!.startActivity(browserIntent)

        }

    }

    fun refresh() {
        webView?.reload()
    }

    /**
     * Returns true only when it stepped back in history. A back-press handler can use false to
     * fall through to its default behaviour.
     */
    fun back() :Boolean{

        if (webView==null)return false
        if (webView!!.canGoBack()) {
            webView!!.goBack()
            return true
        }else{
            return false
        }

    }


    /**
     * Reports true as soon as there is an active network that has a capabilities object. It does
     * not check which capabilities that object lists.
     */
    fun isInternetConnected(context: Context): Boolean {
        val manager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = manager.activeNetwork
        if (activeNetwork != null) {
            val networkCapabilities = manager.getNetworkCapabilities(activeNetwork)
            if (networkCapabilities != null) {
                return true
            }
        }
        return false
    }


    fun createWebPrintJob() {


        // Needs a current activity and a view set through setWebView. The page currently shown is
        // printed with default print attributes.
        val printManager: PrintManager =
            G.currentActivity!!.getSystemService(Context.PRINT_SERVICE) as PrintManager
        val printAdapter: PrintDocumentAdapter =
            webView!!.createPrintDocumentAdapter("ooo")
        printManager.print(" Factor", printAdapter, PrintAttributes.Builder().build())

    }




fun isWebViewSet(): Boolean {
    return webView != null
}


companion object {
    /**
     * These companion fields are shared by every WebHelper and by WebClientChrome. The pending
     * file callback and the camera output location therefore outlive the call that opened the
     * chooser.
     */
    var imagePathCallback: ValueCallback<Array<Uri?>?>? = null
    var cameraImagePath: String? = null
    var lastUri: Uri? = null
}


class WebClient(
    var arrayAllowedUrls: MutableList<String>,
    var additionalOnPageFinished: (String) -> Unit,
    var additionalOnPageStart: () -> Unit,
    var additionalOnError: () -> Unit
) : WebViewClient() {

    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {

        G.log("url : $url")

        super.doUpdateVisitedHistory(view, url, isReload)

    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)

        if (error != null){

            // only a failed page counts; a failed image or script leaves the loaded page shown
            if (error.errorCode != WebViewClient.ERROR_UNKNOWN && request?.isForMainFrame != false){
                additionalOnError()
            }

        }


    }

    override fun onPageFinished(view: WebView?, url: String) {
        super.onPageFinished(view, url)

        G.log("finish : $url")

        additionalOnPageFinished(url)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)

        additionalOnPageStart()
    }

    // Allowed URLs load in the web view; any other is opened externally and consumed here
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {

        // Any exception skips the return of false and ends at return true. The load then stays
        // blocked in the view even if the external app could not be opened.
        try {
            val url = request!!.url.toString()

            if (!isAllowedUrl(url)) {
                val intent = Intent(Intent.ACTION_VIEW, request.url)
                G.currentActivity!!.startActivity(intent)
            } else return false
        } catch (e: Exception) {
            G.log("excep : $e")
        }


        return true
    }

    private fun isAllowedUrl(url: String): Boolean {
        for (baseUrl in arrayAllowedUrls) {
            if (url.contains(baseUrl, ignoreCase = false)) {
                return true
            }
        }
        return false
    }
}

class WebClientChrome : WebChromeClient() {

    override fun onGeolocationPermissionsShowPrompt(
        origin: String?,
        callback: GeolocationPermissions.Callback?
    ) {
        super.onGeolocationPermissionsShowPrompt(origin, callback)
        // Without a callback there is nobody to answer, so no dialog is shown.
        if (callback == null) return
        val activity = G.currentActivity
        if (activity == null) {
            // With no activity to host a dialog, access is refused at once, so the page still gets
            // an answer.
            callback.invoke(origin, false, false)
            return
        }
        try {
            AlertDialog.Builder(activity)
                .setMessage("$origin\nاجازه دسترسی به موقعیت مکانی داده شود؟")
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    callback.invoke(origin, true, false)
                }
                .setNegativeButton(android.R.string.cancel) { _, _ ->
                    callback.invoke(origin, false, false)
                }
                .setOnCancelListener {
                    // Dismissing the dialog with back counts as a refusal, so every way the dialog
                    // can close answers the callback.
                    callback.invoke(origin, false, false)
                }
                .show()
        } catch (e: Exception) {
            G.log("exception : $e")
            callback.invoke(origin, false, false)
        }
    }


    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri?>?>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        super.onShowFileChooser(webView, filePathCallback, fileChooserParams)


        if (imagePathCallback != null) {
            // A chooser that is still open gets null first, which cancels that earlier file
            // request before the new callback takes its place.
            imagePathCallback!!.onReceiveValue(null)
        }
        imagePathCallback = filePathCallback
        // Returning true tells the web view that the chooser is handled and the callback will be
        // answered. On failure the stored state is cleared and false is returned.
        return try {
            G.currentActivity!!.startActivityForResult(intent, 588)
            true
        } catch (e: Exception) {
            imagePathCallback = null
            cameraImagePath = null
            G.toast("امکان انجام این عملیات وجود ندارد")
            false
        }
    }

    companion object {
        /**
         * The getter rebuilds the chooser on every access. Each access also creates a new temp
         * file whenever a camera app is available.
         */
        val intent: Intent
            get() {
                var captureIntent: Intent? = createImageCaptureIntent()
                val i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "image/*"
                var extraIntents: Array<Parcelable?> = arrayOf()
                if (captureIntent != null) {
                    extraIntents = arrayOf(captureIntent)
                }
                val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                chooserIntent.putExtra(Intent.EXTRA_INTENT, i)
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "انتخاب کنید")
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents)
                return chooserIntent
            }

        private fun createImageCaptureIntent(): Intent? {
            var intent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // If no camera app resolves, the intent is returned without an output file.
            if (intent!!.resolveActivity(G.currentActivity!!.packageManager) != null) {
                var imageFile: Uri? = null
                try {
                    imageFile = createImageFile()
                    intent.putExtra(
                        "CameraImagePath",
                        cameraImagePath
                    )
                } catch (ex: Exception) {
                    G.log("exception : $ex")
                }
                if (imageFile != null) {
                    // The path is recorded together with lastUri so the captured photo can be
                    // found after the camera returns.
                    cameraImagePath = "pic" + imageFile.path
                    lastUri = imageFile
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageFile)
                } else {
                    // If the file could not be created, null is returned and the chooser offers
                    // only the gallery option.
                    intent = null
                }
            }
            return intent
        }

        @Throws(IOException::class)
        fun createImageFile(): Uri {
            // The timestamp holds only the date, so files made on the same day share a prefix.
            // createTempFile adds its own unique part, and "pic" keeps the prefix above its
            // three-character minimum.
            val timeStamp = SimpleDateFormat.getDateInstance().format(Date())
            val imageFileName = "pic$timeStamp" + "_"
            val storageDir = G.currentActivity!!.getExternalFilesDir(Environment.DIRECTORY_PICTURES)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val image = File.createTempFile(
                    imageFileName,
                    ".jpg",
                    G.currentActivity!!.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                )
                return FileProvider.getUriForFile(
                    G.currentActivity!!,
                    "com.selteno.panel.fileprovider",
                    image
                )
            }

            val file = File.createTempFile(imageFileName, ".jpg", storageDir)

            // Older versions accept a plain file URI for the camera output.
            return Uri.fromFile(file)
        }
    }
}}
