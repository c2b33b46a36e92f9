// Stand-in for OnItemDragListener: the DragDropSwipeRecyclerView library is not served; only the members the app calls.
package com.ernestoyaquello.dragdropswiperecyclerview.listener

interface OnItemDragListener<T> {
    /** The dragged row moved one step, from [previousPosition] to [newPosition]. */
    fun onItemDragged(previousPosition: Int, newPosition: Int, item: T)

    /** The dragged row was let go at [finalPosition], having started at [initialPosition]. */
    fun onItemDropped(initialPosition: Int, finalPosition: Int, item: T)
}
