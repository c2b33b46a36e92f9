/*
 * Backs the add-symbol screen by walking a stack of opened group ids over
 * SymbolsRepository.symbolsList and publishing the rows to show through symbolList. Every change
 * first updates the query, the stack or SYMBOL_IDS and then calls showPage: search text, opening a
 * group, going back and toggling a symbol all work this way. showPage also ticks the rows whose
 * ids are already saved.
 */
package com.lanredor.Chessboard.view.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lanredor.Chessboard.ATraderApp
import com.lanredor.Chessboard.data.model.Symbol
import com.lanredor.Chessboard.data.repository.SymbolsRepository
import com.lanredor.Chessboard.interfaces.GroupItemClickListener

/**
 * Browses the symbol tree: rows with currencyTypeId 1 are tradable symbols that a tap adds to or
 * removes from the quotes list (SYMBOL_IDS); any other row is a group that a tap opens.
 */
class AddSymbolViewModel : ViewModel(), GroupItemClickListener {

    val symbolList = MutableLiveData<List<Symbol>>()

    /**
     * Depth of the open group; 0 is the top level.
     */
    var page_count = 0

    /**
     * This is a stack of opened group ids, and the last one is the group on screen.
     */
    private val openGroups = ArrayList<Int>()
    private var query = ""

    init {
        // symbolList holds the top level as soon as the model exists.
        showPage()
    }

    /**
     * A non-empty query lists every tradable symbol whose name contains it. Otherwise the open
     * group's children are listed, or at the top level the rows whose parent is not in the list.
     */
    private fun showPage() {
        val all = SymbolsRepository.symbolsList
        val ids = SymbolsRepository.getSymbolIdsFromPref()
        val rows = when {
            query.isNotEmpty() -> all.filter { it.currencyTypeId == 1 && it.name.contains(query, true) }
            openGroups.isEmpty() -> all.filter { row -> all.none { it.id == row.parentId } }
            else -> all.filter { it.parentId == openGroups.last() }
        }
        // isChecked is set on the repository's own Symbol objects, so every other holder of those
        // objects sees the tick.
        rows.forEach { it.isChecked = ids.contains(it.id.toString()) }
        symbolList.value = rows
    }

    fun filterSymbols(text: String) {
        query = text
        showPage()
    }

    fun onBackPressed() {
        // This pops the group on screen, and page_count follows the stack size so the screen can
        // tell when it is back at the top.
        openGroups.removeAt(openGroups.size - 1)
        page_count = openGroups.size
        showPage()
    }

    override fun onCellClickListener(symbol: Symbol, position: Int) {
        // A group row only deepens the stack and leaves SYMBOL_IDS unchanged.
        if (symbol.currencyTypeId != 1) {
            openGroups.add(symbol.id)
            page_count = openGroups.size
        } else {
            // New symbols go to the end of the quotes list.
            val ids = SymbolsRepository.getSymbolIdsFromPref()
            // This is a toggle: remove succeeds for a saved id, and otherwise the id is appended.
            // Example: with "3|7" saved, tapping 7 stores "3", and tapping 9 after that stores
            // "3|9".
            if (!ids.remove(symbol.id.toString())) ids.add(symbol.id.toString())
            ATraderApp.prefs.push("SYMBOL_IDS", ids.joinToString("|"))
        }
        showPage()
    }
}
