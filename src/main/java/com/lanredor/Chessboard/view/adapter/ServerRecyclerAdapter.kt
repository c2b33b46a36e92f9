/*
 * Lists servers by company name for the server picker and reports which one was tapped. setData
 * refills the list passed to the constructor and redraws every row, so a filtering caller can hand
 * in any subset.
 */
package com.lanredor.Chessboard.view.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lanredor.Chessboard.data.model.Server
import com.lanredor.Chessboard.databinding.ServerItemBinding
import com.lanredor.Chessboard.interfaces.ServerItemClickListener

class ServerRecyclerAdapter(
    private val servers: ArrayList<Server>,
    private val listener: ServerItemClickListener
) : RecyclerView.Adapter<ServerRecyclerAdapter.ServerViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ServerViewHolder {
        return ServerViewHolder(ServerItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: ServerViewHolder, position: Int) {
        val server = servers[position]
        holder.itemBinding.tvServerName.text = server.companyName
        // Only the server goes to the listener, and the row position is not passed.
        holder.itemView.setOnClickListener { listener.onCellClickListener(server) }
    }

    override fun getItemCount() = servers.size

    @SuppressLint("NotifyDataSetChanged")
    fun setData(list: List<Server>) {
        servers.clear()
        servers.addAll(list)
        notifyDataSetChanged()
    }

    class ServerViewHolder(val itemBinding: ServerItemBinding) : RecyclerView.ViewHolder(itemBinding.root)
}
