// Stand-in for com.jay.widget.StickyHeadersLinearLayoutManager: the library is not served; only what a StickyHeaders adapter needs.
package com.jay.widget

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** A vertical LinearLayoutManager that pins a copy of the current section's header to the top. */
class StickyHeadersLinearLayoutManager<T>(context: Context) : LinearLayoutManager(context)
        where T : RecyclerView.Adapter<*>, T : StickyHeaders {

    private var headers: StickyHeaders? = null
    private var pinned: View? = null

    override fun onAttachedToWindow(view: RecyclerView) {
        super.onAttachedToWindow(view)
        headers = view.adapter as? StickyHeaders
    }

    override fun onAdapterChanged(oldAdapter: RecyclerView.Adapter<*>?, newAdapter: RecyclerView.Adapter<*>?) {
        super.onAdapterChanged(oldAdapter, newAdapter)
        headers = newAdapter as? StickyHeaders
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        unpin(recycler)
        super.onLayoutChildren(recycler, state)
        pin(recycler)
    }

    /**
     * Only vertical scrolling re-pins the header here, while the library also handles horizontal
     * lists.
     */
    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        unpin(recycler)
        val scrolled = super.scrollVerticallyBy(dy, recycler, state)
        pin(recycler)
        return scrolled
    }

    private fun unpin(recycler: RecyclerView.Recycler) {
        pinned?.takeIf { it.parent != null }?.let { removeAndRecycleView(it, recycler) }
        pinned = null
    }

    /** Lays the header of the first visible row over the top edge, pushed up by the next header. */
    private fun pin(recycler: RecyclerView.Recycler) {
        val headers = headers ?: return
        val first = findFirstVisibleItemPosition()
        if (first == RecyclerView.NO_POSITION) return
        val position = (first downTo 0).firstOrNull { headers.isStickyHeader(it) } ?: return
        findViewByPosition(position)?.let { if (getDecoratedTop(it) >= paddingTop) return }
        val next = (0 until childCount).mapNotNull { getChildAt(it) }
            .firstOrNull { getPosition(it) > position && headers.isStickyHeader(getPosition(it)) }
        val view = recycler.getViewForPosition(position)
        addView(view)
        measureChildWithMargins(view, 0, 0)
        val height = getDecoratedMeasuredHeight(view)
        val top = minOf(paddingTop, (next?.let { getDecoratedTop(it) } ?: Int.MAX_VALUE) - height)
        layoutDecoratedWithMargins(view, paddingLeft, top, paddingLeft + getDecoratedMeasuredWidth(view), top + height)
        pinned = view
    }
}
