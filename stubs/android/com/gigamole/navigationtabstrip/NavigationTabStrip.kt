// Stand-in for com.gigamole.navigationtabstrip.NavigationTabStrip: the library is not served; only the members the app calls.
package com.gigamole.navigationtabstrip

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import com.lanredor.Chessboard.R

/** A row of tab titles (attribute nts_titles, a string array) with the selected one underlined. */
class NavigationTabStrip(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    interface OnTabStripSelectedIndexListener {
        fun onStartTabSelected(title: String, index: Int)
        fun onEndTabSelected(title: String, index: Int)
    }

    private val titles: Array<String>
    private var tabIndex = 0
    private var listener: OnTabStripSelectedIndexListener? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, resources.displayMetrics)
    }
    private val activeColor: Int

    init {
        context.obtainStyledAttributes(attrs, R.styleable.NavigationTabStrip).apply {
            titles = resources.getStringArray(getResourceId(R.styleable.NavigationTabStrip_nts_titles, 0))
            recycle()
        }
        context.obtainStyledAttributes(intArrayOf(android.R.attr.colorAccent)).apply {
            activeColor = getColor(0, Color.BLUE)
            recycle()
        }
    }

    fun setOnTabStripSelectedIndexListener(listener: OnTabStripSelectedIndexListener) {
        this.listener = listener
    }

    /** Selects a tab and tells the listener if it changed; there is no animation, so [force] changes nothing. */
    fun setTabIndex(index: Int, force: Boolean = false) {
        if (index == tabIndex) return
        tabIndex = index
        invalidate()
        // Both callbacks fire back to back here, while the library spaces them across its
        // selection animation.
        listener?.onStartTabSelected(titles[index], index)
        listener?.onEndTabSelected(titles[index], index)
    }

    override fun onDraw(canvas: Canvas) {
        val tabWidth = width.toFloat() / titles.size
        val baseline = (height - paint.descent() - paint.ascent()) / 2
        titles.forEachIndexed { i, title ->
            paint.color = if (i == tabIndex) activeColor else Color.GRAY
            canvas.drawText(title, tabWidth * (i + 0.5f), baseline, paint)
        }
        paint.color = activeColor
        canvas.drawRect(tabWidth * tabIndex, height - paint.textSize / 6, tabWidth * (tabIndex + 1), height.toFloat(), paint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            setTabIndex((event.x * titles.size / width).toInt().coerceIn(0, titles.size - 1))
        }
        return true
    }
}
