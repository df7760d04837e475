/*
 * Walks through the app start the way a launcher would and records each stage. It resolves the
 * launch intent, runs the splash, waits until the splash starts its next screen, then builds that
 * screen from the same intent and waits for its loading image. show prints the visible views that
 * have ids and writes a PNG of the window for each stage. At the end the test calls the web view
 * client's onPageFinished itself, so the loaded state can be captured as well.
 */
package com.selteno.panel

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.selteno.panel.Ui.ActivitySplash

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

import java.io.File

/**
 * The start, as a launcher does it: the app (G) and the manifest's launcher activity, then the
 * screen the splash opens. Robolectric plays the web engine by reporting the page finished. Prints
 * what each screen shows and saves it as target/screens/<name>.png. Run it as README.md says.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {

    @Test
    fun start() {
        // G.onCreate sets G.context, and Robolectric runs it before the test starts, so the !!
        // holds.
        val app = G.context!!
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        println("launcher starts ${launch.component!!.className}")
        val splash = Robolectric.buildActivity(ActivitySplash::class.java, launch).setup().get()
        show("splash", splash)

        val next = StartTest.waitForStart(splash)
        println("after the splash: ${next.component!!.className} (splash finishing: ${splash.isFinishing})")
        @Suppress("UNCHECKED_CAST")
        val main = Robolectric.buildActivity(
            Class.forName(next.component!!.className) as Class<Activity>, next
        ).setup().get()
        StartTest.waitForGlide(main.findViewById<ImageView>(R.id.imgWaiting))
        val webView = main.findViewById<android.webkit.WebView>(R.id.webview)
        println("loaded: ${shadowOf(webView).lastLoadedUrl}")
        show("main-loading", main)

        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        show("main-loaded", main)
    }

    private fun show(name: String, activity: Activity) {
        val root = activity.window.decorView
        println("$name screen (${activity.javaClass.simpleName}), visible views:")
        printVisible(activity.findViewById(android.R.id.content), "  ")
        // The bitmap takes the decor view's laid-out size, so it depends on setup having made the
        // window visible. createBitmap throws if the width or height is zero.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  saved ${file.path}")
    }

    private fun printVisible(view: View, indent: String) {
        // A view that is not VISIBLE ends the walk for its whole subtree. A view without an id is
        // not printed, but its children still are, at the same indent.
        if (view.visibility != View.VISIBLE) return
        if (view.id != View.NO_ID) println(indent + view.resources.getResourceEntryName(view.id) +
                " (" + view.javaClass.simpleName + ")")
        if (view is ViewGroup) for (i in 0 until view.childCount) printVisible(view.getChildAt(i), indent)
    }
}
