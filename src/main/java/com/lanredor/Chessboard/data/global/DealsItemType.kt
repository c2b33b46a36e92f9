/*
 * Reordering entries changes the ordinals and so every view type number.
 */
package com.lanredor.Chessboard.data.global

/** Row kinds of the deals lists; the ordinal is the RecyclerView view type. */
enum class DealsItemType {
    TYPE_ITEM, TYPE_POSITION_HEADER, TYPE_ORDER_HEADER, TYPE_EMPTY_ITEM
}
