/*
 * Lists accounts through a ListAdapter fed a filtered copy of a full list the adapter keeps
 * itself. submitList stores the whole list and hands the matching part to the base class, which
 * diffs it by user id; the Filter passes typed text through performFiltering and applies it on
 * publish. A tapped row reports its user and current adapter position.
 */
package com.lanredor.Chessboard.view.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.model.User
import com.lanredor.Chessboard.databinding.AccountItemBinding
import com.lanredor.Chessboard.interfaces.AccountCellClickListener

/**
 * Shows the accounts whose account string or last name contains query, ignoring case; the
 * logged-in account is ticked.
 */
class AccountAdapter(
    private var users: List<User> = emptyList(),
    var recyclerView: RecyclerView,
    private val listener: AccountCellClickListener
) : ListAdapter<User, AccountAdapter.AccountViewHolder>(UserDiffCallback()), Filterable {

    /**
     * Text used by submitList; the Filter matches on its own argument and leaves this unchanged.
     */
    var query: String = ""

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccountViewHolder {
        return AccountViewHolder(AccountItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: AccountViewHolder, position: Int) {
        val user = getItem(position)
        holder.itemBinding.tvName.text = "${user.firstName} ${user.lastName}"
        holder.itemBinding.tvAccount.text = user.accountString()
        holder.itemBinding.cbSelected.isChecked = user.id == AppManager.sharedInstance().loggedInUserId
        // adapterPosition is read at click time, so it tracks shifts in the list; it can be
        // NO_POSITION while the row is removed.
        holder.itemView.setOnClickListener { listener.onCellClickListener(user, holder.adapterPosition) }
    }

    /**
     * Keeps the full list and shows the part that matches the current query.
     */
    override fun submitList(list: List<User>?) {
        users = ArrayList(list ?: emptyList())
        showMatching(query)
    }

    private fun showMatching(text: String) {
        // Case-insensitive substring match, e.g. 'ann' keeps a last name containing 'Ann'; an
        // empty text keeps every user.
        super.submitList(users.filter {
            it.accountString().contains(text, true) || it.lastName.contains(text, true)
        })
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                // Matching isn't done on the filter's worker thread; the text is passed on and
                // matched in publishResults.
                return FilterResults().apply { values = constraint?.toString() ?: "" }
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                showMatching(results?.values as String)
            }
        }
    }

    class AccountViewHolder(val itemBinding: AccountItemBinding) : RecyclerView.ViewHolder(itemBinding.root)

    class UserDiffCallback : DiffUtil.ItemCallback<User>() {
        override fun areItemsTheSame(oldItem: User, newItem: User) = oldItem.id == newItem.id

        override fun areContentsTheSame(oldItem: User, newItem: User) = oldItem == newItem
    }
}
