// Stand-in for com.jay.widget.StickyHeaders: the library is not served; only the members the app calls.
package com.jay.widget

/** An adapter whose header rows stay pinned to the top while their section scrolls. */
interface StickyHeaders {
    fun isStickyHeader(position: Int): Boolean
}
