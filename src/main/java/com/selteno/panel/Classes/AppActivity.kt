/*
 * Base activity that stores itself in G.currentActivity when built, created and each time it
 * resumes, so code reading that field reaches the activity most recently shown; back presses also
 * switch off the exit animation.
 */
package com.selteno.panel.Classes

import android.os.Bundle
import android.os.PersistableBundle

import androidx.appcompat.app.AppCompatActivity

import com.selteno.panel.G

open class  AppActivity : AppCompatActivity() {
    init {
        G.currentActivity=this
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after super so that the zero transition applies to the finish the back press just
        // started.
        G.currentActivity?.overridePendingTransition(0,0)
    }

    override fun onResume() {
        G.currentActivity=this
        super.onResume()
    }

    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        G.currentActivity=this
        super.onCreate(savedInstanceState, persistentState)
    }
}
