/*
 * Shows RSS Article items from the rssparser library as rows of title and publication date, and
 * passes taps to a NewsCellClickListener. setData replaces the contents of the adapter's own list
 * and then redraws the whole view.
 */
package com.lanredor.Chessboard.view.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lanredor.Chessboard.databinding.NewsItemBinding
import com.lanredor.Chessboard.interfaces.NewsCellClickListener
import com.prof.rssparser.Article

class NewsRecyclerAdapter(
    private val articles: ArrayList<Article>,
    var recyclerView: RecyclerView,
    private val listener: NewsCellClickListener
) : RecyclerView.Adapter<NewsRecyclerAdapter.NewsViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsViewHolder {
        return NewsViewHolder(NewsItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: NewsViewHolder, position: Int) {
        val article = articles[position]
        holder.itemBinding.tvTitle.text = article.title
        holder.itemBinding.tvDate.text = article.pubDate
        // The article and its bind-time position go to the listener, and nothing here opens the
        // article.
        holder.itemView.setOnClickListener { listener.onCellClickListener(article, position) }
    }

    override fun getItemCount() = articles.size

    /**
     * A null list empties the view.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setData(list: List<Article>?) {
        // The articles are copied into the adapter's own list, so the caller's list is not kept.
        articles.clear()
        list?.let { articles.addAll(it) }
        notifyDataSetChanged()
    }

    class NewsViewHolder(val itemBinding: NewsItemBinding) : RecyclerView.ViewHolder(itemBinding.root)
}
