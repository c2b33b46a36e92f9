// Stand-in for OnItemSwipeListener: the DragDropSwipeRecyclerView library is not served; only the members the app uses.
package com.ernestoyaquello.dragdropswiperecyclerview.listener

interface OnItemSwipeListener<T> {
    /**
     * The library also lists vertical directions.
     */
    enum class SwipeDirection { RIGHT_TO_LEFT, LEFT_TO_RIGHT }

    fun onItemSwiped(position: Int, direction: SwipeDirection, item: T): Boolean
}
