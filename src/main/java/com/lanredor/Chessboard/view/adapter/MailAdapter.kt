/*
 * Binds Mail items into a RecyclerView of mail_item rows and reports row taps to a
 * MailCellClickListener. The adapter owns the list it was given: setData empties and refills that
 * same ArrayList, so any other holder of it sees the change, and then every row is redrawn.
 */
package com.lanredor.Chessboard.view.adapter

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lanredor.Chessboard.data.model.Mail
import com.lanredor.Chessboard.databinding.MailItemBinding
import com.lanredor.Chessboard.interfaces.MailCellClickListener

/**
 * Unread mails are shown in bold.
 */
class MailAdapter(
    private val mails: ArrayList<Mail>,
    private val listener: MailCellClickListener
) : RecyclerView.Adapter<MailAdapter.MailViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MailViewHolder {
        return MailViewHolder(MailItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: MailViewHolder, position: Int) {
        val mail = mails[position]
        // Sender and subject share one style, while the date keeps the layout's own typeface.
        val style = if (mail.isRead) Typeface.NORMAL else Typeface.BOLD
        holder.itemBinding.tvFrom.text = mail.senderUsername
        holder.itemBinding.tvFrom.setTypeface(null, style)
        holder.itemBinding.tvSubject.text = mail.mailSubject
        holder.itemBinding.tvSubject.setTypeface(null, style)
        holder.itemBinding.tvDate.text = mail.mailDate
        // The listener gets the mail and the position it had at this bind.
        holder.itemView.setOnClickListener { listener.onCellClickListener(mail, position) }
    }

    override fun getItemCount() = mails.size

    @SuppressLint("NotifyDataSetChanged")
    fun setData(list: List<Mail>) {
        // Refilling the existing list rather than replacing it keeps the reference passed in at
        // construction valid.
        mails.clear()
        mails.addAll(list)
        notifyDataSetChanged()
    }

    class MailViewHolder(val itemBinding: MailItemBinding) : RecyclerView.ViewHolder(itemBinding.root)
}
