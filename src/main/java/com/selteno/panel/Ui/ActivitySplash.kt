package com.selteno.panel.Ui

import android.content.Intent
import android.os.Bundle

import com.selteno.panel.Classes.AppActivity
import com.selteno.panel.R

class ActivitySplash : AppActivity() {

    private var delay: Thread? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)


        // The 3500 ms delay runs on a background thread so the UI thread stays free to draw the
        // splash; finish() removes the splash from the back stack. A splash destroyed before the
        // delay ends (back, or rotation) interrupts it and opens nothing.
        delay = Thread {
            try {
                Thread.sleep(3500)
            } catch (e: InterruptedException) {
                return@Thread
            }

            startActivity(Intent(this, ActivityMain::class.java))
            finish()
        }
        delay!!.start()
    }

    override fun onDestroy() {
        delay?.interrupt()
        super.onDestroy()
    }

}
