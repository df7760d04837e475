/*
 * LinearLayout that can draw its fill as a rounded rectangle and can force a square size. Each
 * constructor reads borderRadius from attributes and then calls initialize, which copies a solid
 * background color into paint and clears the real background, so onDraw paints the rounded shape
 * in its place. The setters change the radius or fill color and ask for a redraw; onMeasure
 * squares the view when isSquare is set.
 */
package com.selteno.panel.CustomViews

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.widget.LinearLayout

import com.selteno.panel.R

open class RoundedLinearLayout : LinearLayout {
    constructor(context: Context) : super(context) {
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.RoundedLinearLayout, 0, 0)
        // Reads borderRadius as the corner radius; 0 means no rounded drawing.
        borderRadius = a.getFloat(R.styleable.RoundedLinearLayout_borderRadius, 0f)
        a.recycle()
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.RoundedLinearLayout)
        borderRadius = a.getFloat(R.styleable.RoundedLinearLayout_borderRadius, 0f)
        a.recycle()
        initialize()
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.RoundedLinearLayout, 0, 0)
        borderRadius = a.getFloat(R.styleable.RoundedLinearLayout_borderRadius, 0f)
        a.recycle()
        initialize()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Drawn after super.onDraw across the full width and height; with radius 0 nothing is
        // drawn and the normal background stays.
        if (borderRadius != 0f) canvas.drawRoundRect(
            0f, 0f, width.toFloat(), height
                    .toFloat(), borderRadius, borderRadius, paint
        )
    }

    var paint = Paint()

    private fun initialize() {
        val background = background
        if (background != null && borderRadius != 0f) {
            // A nonzero radius needs the background to be a ColorDrawable, or this cast throws.
            paint.color = (background as ColorDrawable).color
            setBackgroundColor(Color.TRANSPARENT)
        } else if (background == null) paint.color = Color.TRANSPARENT
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Example: width spec 400 and height spec 300 are both measured with the height spec,
        // giving 300 by 300; the spec's mode is carried along with its size.
        if (isSquare) {
            // Compares the sizes of the two MeasureSpecs, then measures both sides with the
            // smaller one's spec to make the view square.
            if (MeasureSpec.getSize(widthMeasureSpec) > MeasureSpec.getSize(heightMeasureSpec)) super.onMeasure(
                heightMeasureSpec, heightMeasureSpec
            )
            else super.onMeasure(widthMeasureSpec, widthMeasureSpec)
        } else super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Every constructor sets this before initialize reads it; later changes through
     * setBorderRadius only redraw and do not run initialize again.
     */
    private var borderRadius = 0f
    fun setBorderRadius(borderRadius: Float) {
        this.borderRadius = borderRadius
        postInvalidate()
    }

    /**
     * Returns the painted fill color, not the view background, which initialize may have made
     * transparent.
     */
    fun getBackgroundColor(): Int {
        return paint.color
    }

    /**
     * Changes only the painted fill, which is drawn only while borderRadius is nonzero.
     */
    fun setBackgroundColorBordered(color: Int) {
        paint.color = color
        postInvalidate()
    }

    /**
     * Read only in onMeasure; setting it does not request a new layout by itself.
     */
    var isSquare: Boolean = false
}
