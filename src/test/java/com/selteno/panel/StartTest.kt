package com.selteno.panel

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView

import com.selteno.panel.Ui.ActivityMain
import com.selteno.panel.Ui.ActivitySplash

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun splashShowsLogoThenOpensMain() {
        assertNotNull(G.context)
        // Defaults of a fresh app: isEn is false and no web view has been set.
        assertEquals(false, G.preferencesManager.isEn())
        assertEquals(false, G.webHelper.isWebViewSet())

        // a splash left during its delay (back, or the old one of a rotation) opens nothing
        Robolectric.buildActivity(ActivitySplash::class.java).setup().pause().stop().destroy()
        val splash = Robolectric.buildActivity(ActivitySplash::class.java).setup().get()
        val logo = splash.findViewById<ImageView>(R.id.splash_logo)
        assertEquals(View.VISIBLE, logo.visibility)
        assertNotNull(logo.drawable)

        // Nothing yet: the start waits for the splash delay.
        assertNull(shadowOf(splash).peekNextStartedActivity())
        val started = waitForStart(splash)
        assertEquals(ActivityMain::class.java.name, started.component!!.className)
        assertTrue(splash.isFinishing)
        // The earlier read consumed the one start, so finding none now shows the splash started
        // exactly one activity.
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    companion object {
        /** Waits out the splash's 3.5 s and returns the intent it started. */
        fun waitForStart(splash: ActivitySplash): Intent {
            // Ten seconds leaves room over the 3.5 s delay, checked every 50 ms.
            val deadline = System.currentTimeMillis() + 10000
            while (!splash.isFinishing && System.currentTimeMillis() < deadline) Thread.sleep(50)
            // If the deadline passes with nothing started, the test fails here instead of hanging.
            return shadowOf(splash).nextStartedActivity ?: throw AssertionError("the splash started nothing")
        }

        /** Waits for the image that Glide loads on its own threads and hands to the main looper. */
        fun waitForGlide(image: ImageView) {
            // Gives up silently after 5 s; callers that need the image assert it themselves.
            val deadline = System.currentTimeMillis() + 5000
            while (image.drawable == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(50)
                // Glide posts the result to the main looper, and a paused looper runs nothing
                // until it is idled.
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
    }
}
