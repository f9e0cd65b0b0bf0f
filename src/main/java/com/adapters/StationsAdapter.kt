/*
 * Binds a flat list of sectioned rows to item_station views. setPlaylistsAdapter replaces the list
 * and the selected index, then redraws every row. onBindViewHolder fills each row from its station
 * and shows the group header only on rows flagged as headers. A tap reports the station and its
 * current adapter position to the listener. The adapter never moves the highlight itself, so the
 * caller must pass the new index back through setPlaylistsAdapter.
 */
package com.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.leighton.KZLT.R
import com.socast.common.models.Players
import com.socast.common.models.SectionedModel

/** The stations list: a row a station, header rows showing their group; the selected row is marked. */
class StationsAdapter(private val activity: Activity, private val listener: SelectedStation) :
    RecyclerView.Adapter<StationsAdapter.ViewHolder>() {

    interface SelectedStation {
        fun selected(station: Players, position: Int)
    }

    private var items: List<SectionedModel> = emptyList()
    private var selected = -1

    fun setPlaylistsAdapter(items: List<SectionedModel>, selected: Int) {
        // Copies the list, so later changes to the caller's list do not reach the adapter before
        // the next call.
        this.items = items.toList()
        this.selected = selected
        notifyDataSetChanged()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val header: TextView = ViewCompat.requireViewById(view, R.id.tvHeader)
        val row: View = ViewCompat.requireViewById(view, R.id.loutRow)
        val logo: ImageView = ViewCompat.requireViewById(view, R.id.imgLogo)
        val name: TextView = ViewCompat.requireViewById(view, R.id.tvName)
        val genre: TextView = ViewCompat.requireViewById(view, R.id.tvGenre)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_station, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.header.visibility = if (item.isHeader) View.VISIBLE else View.GONE
        holder.header.text = item.group
        holder.name.text = item.players.name
        holder.genre.text = item.players.genre
        Glide.with(activity).load(item.players.logo).into(holder.logo)
        // Resource 0 clears the background, so a recycled view that was highlighted loses the
        // mark; a selected value of -1 matches no row.
        holder.row.setBackgroundResource(if (position == selected) R.color.selected_row else 0)
        holder.row.setOnClickListener { listener.selected(item.players, holder.adapterPosition) }
    }
}
