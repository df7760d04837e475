/*
 * Activity base that asks for runtime permissions and sends each result to the callbacks of its
 * own request. askPermissions calls onGranted at once when every permission is held. Otherwise it
 * stores the callbacks at a new list index and uses that index as the request code, so
 * onRequestPermissionsResult can find them. A denial shows a dialog whose text comes from onDenied
 * and that offers the app's settings page; dismissing it finishes the activity.
 */
package com.selteno.panel.Classes

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat

import com.selteno.panel.G

open class PermissionActivity : AppActivity() {

    fun askPermissions(permissions: Array<String>, onGranted: (() -> Unit), onDenied: (() -> String)) {
        if (isPermissionsGranted(permissions)) {
            onGranted()
        } else {
            // The counter starts at -1, so the first request gets code 0, matching index 0 of the
            // three lists filled below; the counter and lists must grow together.
            numberOfPermissions++
            permissionSets.add(permissions)
            granteds.add(onGranted)
            denieds.add(onDenied)
            ActivityCompat.requestPermissions(this, permissions, numberOfPermissions)
        }
    }

    /**
     * دریافت نتیجه درخواست پرمیشن
     */
    public override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An activity rebuilt (e.g. by rotation) while the system asked holds no callbacks for it.
        if (requestCode !in granteds.indices) return

        // An empty grantResults, as when the request is cancelled, counts as denied, and any
        // single entry that is not granted also denies.
        var granted = grantResults.size > 0
        for (result in grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED)
                granted = false
        }
        if (granted) granteds[requestCode]()
        else {
            initializeDialog(denieds[requestCode]())
            dialogDeny!!.show()
        }
    }

    /**
     * ساختن دیالوگ پرمیشن
     */
    @SuppressLint("SdCardPath")
    private fun initializeDialog(message: String) {
        // A new dialog is built on each denial and replaces the earlier one in dialogDeny.
        dialogDeny = AlertDialog.Builder(G.currentActivity!!)
            .setTitle("Permission")
            .setMessage(message)
            .setPositiveButton("Access") { _, _ ->
                val intent = Intent()
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                intent.data = Uri.parse("package:" + G.context!!.packageName)
                // Opens the app's settings page in its own task, kept out of history and recents.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                G.currentActivity!!.startActivity(intent)
            }.create()

        // Any dismissal, including the one after tapping Access, ends this activity.
        dialogDeny!!.setOnDismissListener {
            finish()
        }
    }

    open fun isPermissionsGranted(permissions: Array<String>): Boolean {
        for (permission in permissions) {
            // One denied permission makes the whole set fail; an empty array returns true.
            if (checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED)
                return false
        }
        return true
    }

    /////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////// ACCESSOR
    var permissionSets=ArrayList<Array<String>>()
    var granteds=ArrayList<(()->Unit)>()
    var denieds=ArrayList<(()->String)>()
    var dialogDeny: AlertDialog? = null
    var numberOfPermissions = -1
}
