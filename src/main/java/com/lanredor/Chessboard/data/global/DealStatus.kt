/*
 * Two plain states with no int codes; compared as enum constants.
 */
package com.lanredor.Chessboard.data.global

enum class DealStatus {
    FETCHED_NOTHING, FETCHED_ONE
}
