/*
 * TextView that loads its typeface from a font asset named in XML or set later, toggles
 * justification on Android 10 and above, and passes visibility changes to one optional listener.
 * The XML constructors read fontName from the theme-styled attributes, then initialize loads
 * fonts/<name>.ttf from assets; setFontName does the same at runtime.
 */
package com.selteno.panel.CustomViews

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.text.Layout
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import com.selteno.panel.R

open class TextViewFont : TextView {
    var myFontName: String? = null

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.TextViewFont, 0, 0)
        // The finally block recycles the TypedArray even if reading the attribute throws.
        try {
            myFontName = a.getString(R.styleable.TextViewFont_fontName)
        } finally {
            a.recycle()
        }
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.TextViewFont, 0, 0)
        try {
            myFontName = a.getString(R.styleable.TextViewFont_fontName)
        } finally {
            a.recycle()
        }
        initialize()
    }

    constructor(context: Context) : super(context) {
        initialize()
    }

    fun initialize() {
        // A null or empty name keeps the default typeface, so the plain constructor never loads a
        // font.
        if (myFontName != null && myFontName!!.isNotEmpty()) {
            // Example: fontName X loads assets/fonts/X.ttf; if that file is missing,
            // createFromAsset throws.
            val typeface: Typeface = Typeface.createFromAsset(getContext().assets, "fonts/" + myFontName + ".ttf")
            setTypeface(typeface)
        }
        postInvalidate()
    }

    fun justify() {
        // Below API level 29 the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) justificationMode = Layout.JUSTIFICATION_MODE_INTER_WORD
    }

    fun unjustify() {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) justificationMode= Layout.JUSTIFICATION_MODE_NONE
    }

    fun setFontName(fontNameWithOut: String) {
        myFontName = fontNameWithOut
        // Unlike initialize, there is no null or empty check here, so the given name is used as it
        // is.
        val typeface: Typeface = Typeface.createFromAsset(getContext().assets, "fonts/$fontNameWithOut.ttf")
        setTypeface(typeface)
        postInvalidate()
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////    Similar To TextWatcher
    var visibilityChangeListener: onVisibilityChangeListener? = null

    interface onVisibilityChangeListener {
        fun onChange(visibility: Int)
    }

    fun setOnVisibilityChangedListener(listener: onVisibilityChangeListener?) {
        this.visibilityChangeListener = listener
    }

    /**
     * Called when this view or any ancestor changes visibility; the listener receives only the new
     * visibility value, not which view changed.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (null != visibilityChangeListener) visibilityChangeListener!!.onChange(visibility)
    }
}
