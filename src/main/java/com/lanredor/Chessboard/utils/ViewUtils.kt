/*
 * Hit-tests a screen point against a view with inclusive edges, e.g. a 100-wide view at x 20
 * accepts x from 20 to 120.
 */
package com.lanredor.Chessboard.utils

import android.view.View

object ViewUtils {
    /** Whether the screen point (rx, ry) falls inside the view's on-screen bounds. */
    fun isViewContains(view: View, rx: Float, ry: Float): Boolean {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        return rx >= location[0] && rx <= location[0] + view.width &&
                ry >= location[1] && ry <= location[1] + view.height
    }
}
