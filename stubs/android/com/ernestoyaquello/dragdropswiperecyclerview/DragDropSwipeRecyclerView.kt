// Stand-in for DragDropSwipeRecyclerView: the library is not served; only the members the app calls.
package com.ernestoyaquello.dragdropswiperecyclerview

import android.content.Context
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.ernestoyaquello.dragdropswiperecyclerview.listener.OnItemDragListener

/** A RecyclerView whose DragDropSwipeAdapter rows move by dragging their handle view. */
class DragDropSwipeRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    enum class ListOrientation(val dragFlags: Int, val swipeFlags: Int) {
        /**
         * Only this one orientation exists here, while the library's ListOrientation also has
         * horizontal and grid layouts.
         */
        VERTICAL_LIST_WITH_VERTICAL_DRAGGING(ItemTouchHelper.UP or ItemTouchHelper.DOWN, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT);

        /**
         * The library's DirectionFlag also has UP and DOWN.
         */
        enum class DirectionFlag(val value: Int) { LEFT(ItemTouchHelper.LEFT), RIGHT(ItemTouchHelper.RIGHT) }
    }

    var orientation = ListOrientation.VERTICAL_LIST_WITH_VERTICAL_DRAGGING
    private var dragListener: OnItemDragListener<Any?>? = null
    private var disabledSwipeFlags = 0
    private var divider: ItemDecoration? = null

    internal val touchHelper = ItemTouchHelper(object : ItemTouchHelper.Callback() {
        private var dragStart = NO_POSITION
        private var dragged: Any? = null

        override fun isLongPressDragEnabled() = false

        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: ViewHolder) =
            makeMovementFlags(orientation.dragFlags, orientation.swipeFlags and disabledSwipeFlags.inv())

        override fun onMove(recyclerView: RecyclerView, viewHolder: ViewHolder, target: ViewHolder): Boolean {
            val from = viewHolder.bindingAdapterPosition
            val to = target.bindingAdapterPosition
            if (dragStart == NO_POSITION) dragStart = from
            dragged = (adapter as DragDropSwipeAdapter<*, *>).moveItem(from, to)
            dragListener?.onItemDragged(from, to, dragged)
            return true
        }

        override fun clearView(recyclerView: RecyclerView, viewHolder: ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            if (dragStart != NO_POSITION) dragListener?.onItemDropped(dragStart, viewHolder.bindingAdapterPosition, dragged)
            dragStart = NO_POSITION
        }

        // A swipe here always removes the row and consults no listener, while the library reports
        // swipes to an OnItemSwipeListener.
        override fun onSwiped(viewHolder: ViewHolder, direction: Int) =
            (adapter as DragDropSwipeAdapter<*, *>).removeItem(viewHolder.bindingAdapterPosition)
    }).also { it.attachToRecyclerView(this) }

    @Suppress("UNCHECKED_CAST")
    fun setDragListener(listener: OnItemDragListener<*>) {
        dragListener = listener as OnItemDragListener<Any?>
    }

    fun disableSwipeDirection(direction: ListOrientation.DirectionFlag) {
        disabledSwipeFlags = disabledSwipeFlags or direction.value
    }

    /** Draws the given drawable between rows, replacing the divider set before. */
    fun setDividerDrawableId(id: Int) {
        divider?.let { removeItemDecoration(it) }
        divider = DividerItemDecoration(context, DividerItemDecoration.VERTICAL).apply {
            setDrawable(ContextCompat.getDrawable(context, id)!!)
            addItemDecoration(this)
        }
    }
}
