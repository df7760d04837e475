/*
 * Drives ActivityMain under Robolectric to check the jobs it does outside the page: back handling,
 * the stored language choice, runtime permissions with their denial dialog, and the retry button
 * with its text. startMain builds a fresh activity for each test through setup, so the activity
 * has already passed create, start and resume. The controller is kept so that a test can recreate
 * the activity the way a rotation would. Shadows stand in for the web view history, toasts,
 * dialogs and started activities, and the asserts read these back.
 */
package com.selteno.panel

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.provider.Settings
import android.text.Layout
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.selteno.panel.Classes.PreferencesManager
import com.selteno.panel.CustomViews.RoundedLinearLayout
import com.selteno.panel.CustomViews.TextViewFont
import com.selteno.panel.Ui.ActivityMain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppJobsTest {

    /**
     * The controller is kept next to the activity because recreate() needs it and returns a
     * different activity instance.
     */
    private lateinit var controller: ActivityController<ActivityMain>
    private lateinit var activity: ActivityMain

    @Before
    fun startMain() {
        controller = Robolectric.buildActivity(ActivityMain::class.java).setup()
        activity = controller.get()
    }

    @Test
    fun backWalksHistoryThenNeedsTwoPressesWithinTwoSeconds() {
        // While the page has history, back must step back in the web view rather than count toward
        // leaving the app. goBackInvocations records that single call.
        shadowOf(activity.webView).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)

        shadowOf(activity.webView).setCanGoBack(false)
        // Once there is no history, the first press only shows the exit hint and leaves the
        // activity running.
        activity.onBackPressed()
        assertEquals(activity.getString(R.string.exitClickFa), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // Sleeping 2.5 s takes the next press past the two-second window, so that press counts as
        // a new first press and does not finish. The press right after it does finish.
        Thread.sleep(2500)
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun englishChoiceStaysAndPicksTheExitHint() {
        // The value is written through the shared G manager and read back through a new
        // PreferencesManager. This checks that the choice is stored where a separate instance can
        // find it.
        G.preferencesManager.setIsEn(true)
        assertTrue(PreferencesManager(activity).isEn())
        // The shadow web view reports no history here, so back falls through to the exit hint,
        // which must now be the English string.
        activity.onBackPressed()
        assertEquals(activity.getString(R.string.exitClickEn), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun grantedPermissionsCallOnGranted() {
        var granted = 0
        // CAMERA is granted beforehand, so onGranted runs at once and no request is made. That is
        // why lastRequestedPermission stays null.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        activity.askPermissions(arrayOf(Manifest.permission.CAMERA), { granted++ }, { "" })
        assertEquals(1, granted)
        assertNull(shadowOf(activity).lastRequestedPermission)

        activity.askPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), { granted++ }, { "" })
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        // The answer goes back with the request's own code and permissions plus a grant result.
        // This must run onGranted, which raises the count from 1 to 2.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(2, granted)

        // an answer that comes after a rotation finds the rebuilt activity without the callbacks
        activity.askPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), { granted++ }, { "" })
        val again = shadowOf(activity).lastRequestedPermission
        val rebuilt = controller.recreate().get()
        rebuilt.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(2, granted)
    }

    @Test
    fun deniedPermissionsShowTheDialogThatOpensSettings() {
        // Two requests are left open together, each with its own message lambda. This checks that
        // every answer is matched to its own request by request code.
        activity.askPermissions(arrayOf(Manifest.permission.CAMERA), {}, { "needed for the camera" })
        val first = shadowOf(activity).lastRequestedPermission
        activity.askPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), {}, { "needed for the microphone" })
        val second = shadowOf(activity).lastRequestedPermission

        // An empty results array, as Android delivers when a request is interrupted, is treated as
        // a denial and shows the dialog with the camera message.
        activity.onRequestPermissionsResult(first.requestCode, first.requestedPermissions, intArrayOf())
        val empty = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("needed for the camera", empty.findViewById<TextView>(android.R.id.message)!!.text.toString())

        activity.onRequestPermissionsResult(second.requestCode, second.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("needed for the microphone", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The positive button is labelled "Access". Clicking it must open this package's
        // app-details settings screen and finish the activity.
        assertEquals("Access", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        assertFalse(activity.isFinishing)
        shadowOf(activity).clearNextStartedActivities()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the work the click posted, so the started intent and the
        // finishing state are read after it.
        shadowOf(Looper.getMainLooper()).idle()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.selteno.panel", settings.dataString)
        assertTrue(activity.isFinishing)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun retryButtonIsRoundedWithItsColour() {
        // The fill colour is held in the layout's own field while the view background stays
        // transparent, so the colour can only come from the layout's own drawing.
        val button = activity.lytRetry as RoundedLinearLayout
        assertEquals(activity.getColor(R.color.purple_500), button.getBackgroundColor())
        assertEquals(Color.TRANSPARENT, (button.background as ColorDrawable).color)

        button.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        button.layout(0, 0, 200, 100)
        val bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
        button.draw(Canvas(bitmap))
        // At 200x100, the corner pixel (0,0) lies outside the rounded shape and stays transparent.
        // The pixel (10,50), on the left edge halfway down, lies inside the fill.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(0, 0))
        assertEquals(activity.getColor(R.color.purple_500), bitmap.getPixel(10, 50))

        // forceLayout clears the measure cache so the new isSquare value takes effect. With exact
        // specs of 200 and 100, both measured sides come out as 100.
        button.isSquare = true
        button.forceLayout()
        button.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        assertEquals(100, button.measuredWidth)
        assertEquals(100, button.measuredHeight)
    }

    @Test
    fun retryWordJustifiesAndReportsVisibility() {
        val word = (activity.lytRetry as RoundedLinearLayout).getChildAt(0) as TextViewFont
        // When no font has been applied, the word keeps the same typeface as a plain TextView.
        assertEquals(TextView(activity).typeface, word.typeface)
        word.justify()
        assertEquals(Layout.JUSTIFICATION_MODE_INTER_WORD, word.justificationMode)
        word.unjustify()
        assertEquals(Layout.JUSTIFICATION_MODE_NONE, word.justificationMode)

        // The listener receives the new visibility value: one change to INVISIBLE produces a list
        // with a single entry.
        val heard = mutableListOf<Int>()
        word.setOnVisibilityChangedListener(object : TextViewFont.onVisibilityChangeListener {
            override fun onChange(visibility: Int) { heard.add(visibility) }
        })
        word.visibility = View.INVISIBLE
        assertEquals(listOf(View.INVISIBLE), heard)
    }
}
