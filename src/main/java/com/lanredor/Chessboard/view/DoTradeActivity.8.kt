package com.lanredor.Chessboard.view

import android.annotation.SuppressLint
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.View.OnFocusChangeListener
import android.widget.EditText
import android.widget.RadioGroup
import com.lanredor.Chessboard.R
import com.skydoves.balloon.ArrowPositionRules
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation
import java.util.Observer

class DoTradeActivity : BaseActivity(), Observer,
    RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    private fun showToolTip(view: View?, msg: String?) {
        // A null or empty message shows no tooltip.
        msg ?: return
        if (msg.isEmpty()) return
        val tooltip = Balloon.Builder(this).apply {
            setArrowSize(10)
            // Int.MIN_VALUE is Balloon's wrap-content size, so the width follows the text.
            setWidth(Int.MIN_VALUE)
            setHeight(50)
            setPadding(8)
            setArrowPositionRules(ArrowPositionRules.ALIGN_ANCHOR)
            setCornerRadius(4f)
            setAlpha(0.9f)
            setText(msg)
            setTextColorResource(R.color.white)
            // The message is read as HTML, so markup in it is rendered rather than shown as text.
            setTextIsHtml(true)
            autoDismissDuration = 3000L
            setBackgroundColorResource(R.color.color_blue_700)
            onBalloonClickListener?.let { setOnBalloonClickListener(it) }
            setBalloonAnimation(BalloonAnimation.FADE)
            setLifecycleOwner(lifecycleOwner)
        }.build()

        // The tooltip is built even without an anchor but shown only below a non-null view.
        if (view != null) tooltip.showAlignBottom(view)
    }

    @SuppressLint("ClickableViewAccessibility")
    fun registerEditText(et: EditText) {
        // handle edit focus
        et.onFocusChangeListener = OnFocusChangeListener { _, hasFocus ->
            focusEditText(et, hasFocus)
        }
        // A tap on a field that already has focus fires no focus change, so the click handler
        // calls focusEditText itself.
        et.setOnClickListener { focusEditText(et, true) }
        // Pass the touch on, then restore the input type the touch may have changed
        et.setOnTouchListener { v, event: MotionEvent ->
            (v as EditText).run {
                val inType = inputType
                onTouchEvent(event)
                inputType = inType
            }
            // Returning true consumes the touch, since onTouchEvent was already called above.
            return@setOnTouchListener true
        }
        // Disable suggestions for et
        et.inputType = et.inputType or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
    }

}
