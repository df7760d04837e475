/*
 * Shows the panel in a WebView driven by G.webHelper, with a loading layout, a no-connection
 * layout with a retry button, and swipe-to-refresh. onCreate binds the views and hands three
 * visibility callbacks to setWebView before loadBaseWebPage starts the first load, so those
 * callbacks are in place before the page can report anything. Back presses go to the web helper
 * first and then to DelayedExit. onActivityResult answers the page's pending chooser callbacks,
 * which are held statically by Wwebview and WebHelper, and then clears them.
 */
package com.selteno.panel.Ui

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.widget.ImageView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.selteno.panel.Classes.DelayedExit
import com.selteno.panel.Classes.PermissionActivity
import com.selteno.panel.CustomViews.Wwebview
import com.selteno.panel.G
import com.selteno.panel.Helpers.WebHelper
import com.selteno.panel.R

class ActivityMain : PermissionActivity() {

    lateinit var swipeRefresh: SwipeRefreshLayout
    var delayedExit = DelayedExit()

    lateinit var imgWaiting: ImageView
    lateinit var lytLoading: View
    lateinit var lytNoConnection: View
    lateinit var lytRetry: View
    lateinit var webView: Wwebview

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {

        // The press reaches DelayedExit only when back() returns false, and the activity closes
        // only when click() returns true.
        if (!G.webHelper.back()) {
            if (delayedExit.click())
                super.onBackPressed()

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        try {
            // Result of the web page's file chooser
            if (requestCode == 51426 && resultCode == RESULT_OK) {
                if (Wwebview.filePathCallback == null) return
                // When parseResult yields null, the chooser is answered with WebHelper.lastUri
                // instead. If lastUri is also null, the !! throws and the catch block answers
                // null.
                if (WebChromeClient.FileChooserParams.parseResult(
                        resultCode,
                        data
                    ) != null
                ) {
                    // parseResult is called a second time here, with the same arguments as the
                    // null check above.
                    Wwebview.filePathCallback!!.onReceiveValue(
                        WebChromeClient.FileChooserParams.parseResult(
                            resultCode,
                            data
                        )
                    )
                } else {
                    Wwebview.filePathCallback!!.onReceiveValue(
                        arrayOf(
                            WebHelper.lastUri!!
                        )
                    )
                }
            // Result of the image picker
            } else if (requestCode == 588 && resultCode == RESULT_OK) {
                if (WebHelper.imagePathCallback == null) return
                if (WebChromeClient.FileChooserParams.parseResult(
                        resultCode,
                        data
                    ) != null
                ) {
                    WebHelper.imagePathCallback!!.onReceiveValue(
                        WebChromeClient.FileChooserParams.parseResult(
                            resultCode,
                            data
                        )
                    )
                } else {
                    WebHelper.imagePathCallback!!.onReceiveValue(
                        arrayOf(
                            WebHelper.lastUri!!
                        )
                    )
                }
            } else {
                // Cancelled, or any other result: a pending chooser is answered with null before
                // it is cleared below, so the page can pick again.
                Wwebview.filePathCallback?.onReceiveValue(null)
                WebHelper.imagePathCallback?.onReceiveValue(null)
            }

            // The instance-level upload callbacks get null whenever this line is reached. Only the
            // first one is answered if it is set; otherwise the second one is.
            if (webView.mFileUploadCallbackFirst != null) {
                webView.mFileUploadCallbackFirst.onReceiveValue(null)
                webView.mFileUploadCallbackFirst = null
            } else if (webView.mFileUploadCallbackSecond != null) {
                webView.mFileUploadCallbackSecond.onReceiveValue(null)
                webView.mFileUploadCallbackSecond = null
            }

            // Clearing the static callbacks after answering them keeps a later result from
            // reaching a callback that has already received a value.
            Wwebview.filePathCallback = null
            WebHelper.imagePathCallback = null
            WebHelper.lastUri = null
        } catch (e: Exception) {
            // On any failure the pending callbacks get null so the page's chooser is released; the
            // state is then reset just as on success.
            if (Wwebview.filePathCallback != null)
                Wwebview.filePathCallback!!.onReceiveValue(null)
            if (WebHelper.imagePathCallback != null)
                WebHelper.imagePathCallback!!.onReceiveValue(null)

            Wwebview.filePathCallback = null
            WebHelper.imagePathCallback = null
            WebHelper.lastUri = null

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)


        lytNoConnection = findViewById(R.id.lytNoConnection)
        lytLoading = findViewById(R.id.lytWaiting)
        imgWaiting = findViewById(R.id.imgWaiting)

        webView = findViewById(R.id.webview)
        lytRetry = findViewById(R.id.lytRetry)
        swipeRefresh = findViewById(R.id.swiperefresh)

        // The three lambdas are passed by position. The first hides the loading layout, the second
        // shows it, and the third shows the no-connection layout and hides loading. WebHelper
        // decides when each one runs.
        G.webHelper.setWebView(
            webView,
            {
                lytLoading.visibility = View.GONE

            },
            {
                lytLoading.visibility = View.VISIBLE

            }
            ,
            {
                lytNoConnection.visibility = View.VISIBLE
                lytLoading.visibility = View.GONE
            }
        )

        // Loading is shown before the first load so that the indicator is visible until the first
        // callback hides it.
        lytLoading.visibility = View.VISIBLE

        G.webHelper.loadBaseWebPage()


        // Storage permissions are requested only below Android 10 (Q). The grant lambda is empty,
        // and the second lambda returns the message text.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            askPermissions(
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ), {

                }, {
                    "\u0627\u06cc\u0646 \u0645\u062c\u0648\u0632 \u0628\u0631\u0627\u06cc \u062f\u0633\u062a\u0631\u0633\u06cc \u0628\u0647 \u0645\u06a9\u0627\u0646 \u0627\u0644\u0632\u0627\u0645\u06cc \u0627\u0633\u062a."
                }
            )
        }

        // Retry reverses what the error callback did: it hides the no-connection layout and shows
        // loading while the page reloads.
        lytRetry.setOnClickListener {
            G.webHelper.refresh()
            lytNoConnection.visibility = View.GONE
            lytLoading.visibility = View.VISIBLE
        }
        // Glide loads the waiting drawable into the image shown by the loading layout.
        Glide.with(this)
            .load(R.drawable.waiting)
            .into(imgWaiting)

        swipeRefresh.setOnRefreshListener {
            G.webHelper.refresh()
            lytNoConnection.visibility = View.GONE
            lytLoading.visibility = View.VISIBLE
            // The swipe indicator is stopped at once, and the reload's progress is shown by
            // lytLoading instead.
            swipeRefresh.isRefreshing = false
        }
    }
}
