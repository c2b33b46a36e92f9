/*
 * Callback for a tapped news article row with its position.
 */
package com.lanredor.Chessboard.interfaces

import com.prof.rssparser.Article

interface NewsCellClickListener {
    fun onCellClickListener(article: Article, position: Int)
}
