/*
 * Wraps a private SharedPreferences file named Wb holding one isEn flag. setIsEn writes through a
 * single shared editor with apply, and isEn reads the flag, giving false until it is set.
 */
package com.selteno.panel.Classes

import android.content.Context
import android.content.SharedPreferences

public class PreferencesManager(context: Context) {
    var sharedPreferences: SharedPreferences
    var editor: SharedPreferences.Editor

   init {
       sharedPreferences = context.getSharedPreferences("Wb", Context.MODE_PRIVATE)
       editor = sharedPreferences.edit()
   }

    /**
     * HERE IS ALL FUNCTIONS
     */

    fun setIsEn(isEn: Boolean) {
        editor.putBoolean("isEn", isEn)
        editor.apply()
    }

    fun isEn(): Boolean {
        return sharedPreferences.getBoolean("isEn", false)
    }
}
