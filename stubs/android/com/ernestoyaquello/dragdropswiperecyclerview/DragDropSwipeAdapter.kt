// Stand-in for DragDropSwipeAdapter: the library is not served; only the members the app calls.
package com.ernestoyaquello.dragdropswiperecyclerview

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.ernestoyaquello.dragdropswiperecyclerview.util.DragDropSwipeDiffCallback

/** An adapter over its own copy of a data set, for a DragDropSwipeRecyclerView. */
abstract class DragDropSwipeAdapter<T, U : DragDropSwipeAdapter.ViewHolder>(dataSet: List<T> = emptyList()) :
    RecyclerView.Adapter<U>() {

    private var items = dataSet.toMutableList()

    /** The rows shown; setting it updates only the rows createDiffUtil finds changed. */
    var dataSet: List<T>
        get() = items
        set(value) {
            val oldItems = items
            items = value.toMutableList()
            DiffUtil.calculateDiff(createDiffUtil(oldItems, items)).dispatchUpdatesTo(this)
        }

    abstract class ViewHolder(layout: View) : RecyclerView.ViewHolder(layout)

    abstract fun getViewHolder(itemView: View): U

    abstract fun onBindViewHolder(item: T, viewHolder: U, position: Int)

    /** The view whose touch starts dragging the row, or null if the row can't be dragged. */
    abstract fun getViewToTouchToStartDraggingItem(item: T, viewHolder: U, position: Int): View?

    abstract fun createDiffUtil(oldList: List<T>, newList: List<T>): DragDropSwipeDiffCallback<T>

    override fun getItemCount() = items.size

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: U, position: Int) {
        val item = items[position]
        getViewToTouchToStartDraggingItem(item, holder, position)?.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                (holder.itemView.parent as DragDropSwipeRecyclerView).touchHelper.startDrag(holder)
            }
            false
        }
        onBindViewHolder(item, holder, position)
    }

    internal fun moveItem(from: Int, to: Int): T {
        items.add(to, items.removeAt(from))
        notifyItemMoved(from, to)
        return items[to]
    }

    internal fun removeItem(position: Int) {
        items.removeAt(position)
        notifyItemRemoved(position)
    }
}
