/*
 * Checks the web view that ActivityMain sets up: the first load behind the loading view, both
 * retry paths after an error, which links stay in the app, downloads, file uploads, location
 * prompts and the connectivity check. Every test builds a new activity. Shadows expose the web
 * view client and chrome client the activity installed, and the tests call their callbacks
 * directly, as the engine would. The upload tests also read the static callbacks on WebHelper and
 * Wwebview, expecting them to be null again after every answer. startEngine puts a proxy engine
 * into WebViewFactory's static slot, and stopEngine empties that slot after each test.
 */
package com.selteno.panel

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.selteno.panel.CustomViews.Wwebview
import com.selteno.panel.Helpers.WebHelper
import com.selteno.panel.Ui.ActivityMain

import java.lang.reflect.Proxy

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class WebPageTest {

    private lateinit var activity: ActivityMain
    private lateinit var webView: Wwebview

    @Before
    fun startMain() {
        activity = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        webView = activity.findViewById(R.id.webview)
    }

    @After
    fun stopEngine() {
        // The slot is static and outlives the activity, so it is emptied to keep one test's proxy
        // engine out of the next test.
        providerField().set(null, null)
    }

    /**
     * Reaches the private static sProviderInstance by reflection. Once this field holds a value,
     * WebViewFactory hands it out as the engine provider.
     */
    private fun providerField() = WebViewFactory::class.java.getDeclaredField("sProviderInstance").apply { isAccessible = true }

    /** Plays the web engine's part in FileChooserParams.parseResult, which Robolectric lacks. */
    private fun startEngine() {
        val loader = javaClass.classLoader
        // Answers parseFileChooserResult with a one-element array holding the returned intent's
        // data. It does this only when the result is RESULT_OK and the data is present, and
        // returns null otherwise. For example, RESULT_OK with a content URI gives arrayOf(uri),
        // while RESULT_CANCELED or missing data gives null. Every other method also gets null.
        val statics = Proxy.newProxyInstance(loader, arrayOf(WebViewFactoryProvider.Statics::class.java)) { _, method, args ->
            val data = (args[1] as Intent?)?.data
            if (method.name == "parseFileChooserResult" && args[0] == Activity.RESULT_OK && data != null) arrayOf(data) else null
        }
        // The provider proxy returns the statics proxy for every call, so asking it for its
        // statics yields the parser above.
        providerField().set(null, Proxy.newProxyInstance(loader, arrayOf(WebViewFactoryProvider::class.java)) { _, _, _ -> statics })
    }

    /**
     * Builds a minimal request: a main-frame GET with a user gesture, no redirect and no headers.
     * The URL is the only part the tests vary.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun basePageLoadsBehindTheLoadingView() {
        // The page loads on start with JavaScript and DOM storage enabled, and the loading layout
        // covers it until onPageFinished hides it.
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertEquals("https://www.panel.vendor.example/login", shadowOf(webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.lytLoading.visibility)
        // The waiting image arrives asynchronously, so waitForGlide keeps idling the main looper
        // until the image has a drawable.
        StartTest.waitForGlide(activity.imgWaiting)
        assertNotNull(activity.imgWaiting.drawable)

        webView.webViewClient.onPageFinished(webView, "https://www.panel.vendor.example/login")
        assertEquals(View.GONE, activity.lytLoading.visibility)
    }

    @Test
    fun loadErrorShowsRetryAndBothRetriesReload() {
        // A host-lookup failure on the main-frame request must swap the loading layout for the
        // no-connection layout.
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        shadowOf(webView).webViewClient.onReceivedError(webView, request("https://www.panel.vendor.example/login"), error)
        assertEquals(View.VISIBLE, activity.lytNoConnection.visibility)
        assertEquals(View.GONE, activity.lytLoading.visibility)

        // Clicking retry reloads once, hides the error layout and shows the loading layout again.
        activity.lytRetry.performClick()
        assertEquals(1, shadowOf(webView).reloadInvocations)
        assertEquals(View.GONE, activity.lytNoConnection.visibility)
        assertEquals(View.VISIBLE, activity.lytLoading.visibility)

        webView.webViewClient.onReceivedError(webView, request("https://www.panel.vendor.example/login"), error)
        // SwipeRefreshLayout keeps its listener in the private mListener field and has no getter
        // for it. Reflection fetches the listener so the test can fire a refresh as a pull would.
        // The refresh must bring the reload count to 2, swap the layouts back and leave the
        // spinner off.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        listener.isAccessible = true
        (listener.get(activity.swipeRefresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(2, shadowOf(webView).reloadInvocations)
        assertEquals(View.GONE, activity.lytNoConnection.visibility)
        assertEquals(View.VISIBLE, activity.lytLoading.visibility)
        assertFalse(activity.swipeRefresh.isRefreshing)
    }

    @Test
    fun allowedLinksStayInsideOthersOpenOutside() {
        val client = shadowOf(webView).webViewClient
        // Returning false leaves the load to the web view, and no outside activity is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://www.panel.vendor.example/dashboard/orders")))
        assertNull(shadowOf(activity).nextStartedActivity)

        // For a host outside the allowed ones, the client returns true and instead starts
        // ACTION_VIEW with the same URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://www.example.org/help")))
        val outside = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals("https://www.example.org/help", outside.dataString)
    }

    @Test
    fun downloadsAreHandedToAnotherApp() {
        val url = "https://www.panel.vendor.example/files/invoice.pdf"
        // The download is reported with an empty user agent and content disposition, a PDF mime
        // type and a length of 10. It must come out as ACTION_VIEW on the download URL.
        shadowOf(webView).downloadListener.onDownloadStart(url, "", "", "application/pdf", 10)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(url, started.dataString)
    }

    @Test
    fun fileChooserHandsThePickedFileToThePage() {
        startEngine()
        // A fake camera activity is registered for ACTION_IMAGE_CAPTURE, so the chooser carries a
        // capture intent as its first initial intent.
        val camera = ResolveInfo()
        camera.activityInfo = ActivityInfo()
        camera.activityInfo.packageName = "com.example.camera"
        camera.activityInfo.name = "Camera"
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        val received = mutableListOf<Array<Uri?>?>()
        val callback = ValueCallback<Array<Uri?>?> { received.add(it) }

        // No FileChooserParams are passed. A return of true means the app has taken charge of the
        // callback.
        assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, callback, null))
        val chooser = shadowOf(activity).peekNextStartedActivityForResult()
        // The result has to come back with request code 588 for the app to route it to the upload
        // callback.
        assertEquals(588, chooser.requestCode)
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        @Suppress("DEPRECATION")
        val capture = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
        @Suppress("DEPRECATION")
        val output = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The capture output is a content URI under the app's FileProvider authority rather than a
        // file URI.
        assertEquals("com.selteno.panel.fileprovider", output.authority)

        val picked = Uri.parse("content://media/external/images/1")
        // receiveResult delivers the result to onActivityResult under the chooser's request code.
        // The proxy engine turns the returned data into [picked], and afterwards both WebHelper
        // statics must be null.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(picked), received.single()!!.toList())
        assertNull(WebHelper.imagePathCallback)
        assertNull(WebHelper.lastUri)

        // a camera shot comes back without data: the page gets the file made for the camera,
        // which goes through the FileProvider below API 30 too (API 24 on refuses a file URI)
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is forced to 28 only for this call. The finally block restores the real level
        // even if the call throws.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            shadowOf(webView).webChromeClient.onShowFileChooser(webView, callback, null)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        // lastUri holds the file made for the camera until a result uses it up.
        val shot = WebHelper.lastUri
        assertEquals("com.selteno.panel.fileprovider", shot!!.authority)
        // A RESULT_OK with no data must hand the page a single-element array holding the camera
        // file.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null)
        assertEquals(listOf(shot), received.last()!!.toList())
    }

    @Test
    fun cancelledOrFailedChooserLeavesNoStaleCallback() {
        val received = mutableListOf<Array<Uri?>?>()
        val legacy = mutableListOf<Uri?>()
        // The single-URI callback is set as well. A cancel must answer both callbacks with null
        // and clear both.
        webView.mFileUploadCallbackFirst = ValueCallback { legacy.add(it) }
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, { received.add(it) }, null)
        val chooser = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null)
        assertNull(WebHelper.imagePathCallback)
        assertEquals(listOf<Array<Uri?>?>(null), received)
        assertEquals(listOf<Uri?>(null), legacy)
        assertNull(webView.mFileUploadCallbackFirst)

        // no camera here, so an answer without a file fails: the page is released with null
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, { received.add(it) }, null)
        // This answer is delivered with the first chooser's intent. It must still release the new
        // callback with null and leave both WebHelper statics null.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null)
        assertEquals(listOf<Array<Uri?>?>(null, null), received)
        assertNull(WebHelper.imagePathCallback)
        assertNull(WebHelper.lastUri)

        // the web view's own chooser (51426) is released the same way
        val own = mutableListOf<Array<Uri?>?>()
        Wwebview.filePathCallback = ValueCallback { own.add(it) }
        // callOnActivityResult calls onActivityResult directly with the given code, without any
        // matching started activity.
        shadowOf(activity).callOnActivityResult(51426, Activity.RESULT_OK, null)
        assertEquals(listOf<Array<Uri?>?>(null), own)
        assertNull(Wwebview.filePathCallback)
    }

    @Test
    fun locationPromptAllowsOnOkAndDeniesOnCancel() {
        val answers = mutableListOf<Pair<String, Boolean>>()
        // The callback records the origin and the allow flag, and ignores the retain flag.
        val callback = GeolocationPermissions.Callback { origin, allow, _ -> answers.add(origin to allow) }
        val chrome = shadowOf(webView).webChromeClient

        chrome.onGeolocationPermissionsShowPrompt("https://www.panel.vendor.example", callback)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The prompt's message begins with the origin. OK must answer true and Cancel false, and
        // idling runs the work the clicks posted before the answers are compared.
        assertTrue(shadowOf(dialog).message.startsWith("https://www.panel.vendor.example"))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        chrome.onGeolocationPermissionsShowPrompt("https://www.panel.vendor.example", callback)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("https://www.panel.vendor.example" to true, "https://www.panel.vendor.example" to false), answers)
    }

    @Test
    fun internetConnectedFollowsTheActiveNetwork() {
        val manager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        assertTrue(G.webHelper.isInternetConnected(activity))
        // Once the default network is inactive and there is no active network info,
        // isInternetConnected must report false.
        shadowOf(manager).setDefaultNetworkActive(false)
        shadowOf(manager).setActiveNetworkInfo(null)
        assertFalse(G.webHelper.isInternetConnected(activity))
    }
}
