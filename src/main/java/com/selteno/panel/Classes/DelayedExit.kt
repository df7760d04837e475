/*
 * Counts exit clicks within a short window. The first click starts a background timer thread, and
 * click() returns true once clickedNum reaches number before the timer clears it. Otherwise it
 * shows a toast from a string resource, picked by the stored isEn flag.
 */
package com.selteno.panel.Classes

import com.selteno.panel.G
import com.selteno.panel.R

public class DelayedExit {

    fun click():Boolean{
        startCountdown()
        clickedNum++
        if (clickedNum>=number)
            // With number 2, a first click makes clickedNum 1 and shows the toast, and a second
            // click within seconds makes it 2 and returns true.
            return true
        if (G.preferencesManager.isEn()) G.toast(G.currentActivity!!.getString(R.string.exitClickEn))
        else G.toast(G.currentActivity!!.getString(R.string.exitClickFa))
        return false
    }

    /**
     * زمانی که کاربر دفعه اولش را کلیک میکند شروع میشود
     */
    fun startCountdown() {

        // Only one timer runs at a time; with seconds 0 no timer starts, so the count never
        // resets.
        if (isClicked || seconds == 0) return
        Thread {
            isClicked = true
            for (i in 0 until seconds){
                Thread.sleep(1000)
            }
            isClicked = false
            clickedNum = 0
        }.start()
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // VARIABLE /////////////////////////////////////////////////////////////////////////////////////
    var isClicked = false
    var clickedNum = 0
    val number = 2
    val seconds = 2
}
