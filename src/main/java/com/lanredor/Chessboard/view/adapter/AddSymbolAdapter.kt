/*
 * Binds symbols and group rows from a list the adapter owns, replacing its contents wholesale on
 * setData. Rows report the tapped symbol with the position it was bound at.
 */
package com.lanredor.Chessboard.view.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lanredor.Chessboard.data.model.Symbol
import com.lanredor.Chessboard.databinding.AddSymbolItemBinding
import com.lanredor.Chessboard.interfaces.GroupItemClickListener

/**
 * Tradable symbols (currencyTypeId 1) show a tick for being on the quotes list; group rows show
 * none.
 */
class AddSymbolAdapter(
    private val symbols: ArrayList<Symbol>,
    private val listener: GroupItemClickListener
) : RecyclerView.Adapter<AddSymbolAdapter.SymbolViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SymbolViewHolder {
        return SymbolViewHolder(AddSymbolItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: SymbolViewHolder, position: Int) {
        val symbol = symbols[position]
        holder.itemBinding.tvName.text = symbol.name
        holder.itemBinding.tvDescription.text = symbol.description
        // GONE hides the checkbox without keeping its space.
        holder.itemBinding.cbSymbol.visibility = if (symbol.currencyTypeId == 1) View.VISIBLE else View.GONE
        holder.itemBinding.cbSymbol.isChecked = symbol.isChecked
        // The bound position stays right because setData rebinds every row through
        // notifyDataSetChanged.
        holder.itemView.setOnClickListener { listener.onCellClickListener(symbol, position) }
    }

    override fun getItemCount() = symbols.size

    @SuppressLint("NotifyDataSetChanged")
    fun setData(list: List<Symbol>) {
        // The list given to the constructor is cleared and refilled in place, so a caller holding
        // it sees the change.
        symbols.clear()
        symbols.addAll(list)
        notifyDataSetChanged()
    }

    class SymbolViewHolder(val itemBinding: AddSymbolItemBinding) : RecyclerView.ViewHolder(itemBinding.root)
}
