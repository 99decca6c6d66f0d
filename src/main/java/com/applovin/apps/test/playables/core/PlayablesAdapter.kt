/*
 * Binds each row straight from the view model by position, so the row count and the contents are
 * whatever the view model holds when the list asks. Changing the history does not refresh the list
 * by itself; the list redraws only when the adapter is notified.
 */
package com.applovin.apps.test.playables.core

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.applovin.apps.test.playables.R
import java.text.DateFormat

/**
 * Lists the history's playables, a row each with the URL and the date.
 */
class PlayablesAdapter(private val viewModel: PlayableHistoryViewModel) : RecyclerView.Adapter<PlayablesAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val urlTextView: TextView = view.findViewById(R.id.urlTextView)
        val dateTextView: TextView = view.findViewById(R.id.dateTextView)
    }

    /**
     * Inflates with attachToRoot false, because RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_playable, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val playableAd = viewModel.getPlayableAd(position)
        holder.urlTextView.text = playableAd.url
        // Formats the saved Date in the default locale's default date and time style.
        holder.dateTextView.text = DateFormat.getDateTimeInstance().format(playableAd.date)
    }

    override fun getItemCount() = viewModel.count
}
