package com.selteno.panel.Ui

import android.content.Intent
import android.os.Bundle

import com.selteno.panel.Classes.AppActivity
import com.selteno.panel.R

class ActivitySplash : AppActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)


        // The 3500 ms delay runs on a background thread so the UI thread stays free to draw the
        // splash; finish() removes the splash from the back stack.
        Thread {
            Thread.sleep(3500)


            startActivity(Intent(this, ActivityMain::class.java))
            finish()
        }.start()
    }

}
