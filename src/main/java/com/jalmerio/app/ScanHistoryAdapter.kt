/*
 * Keeps an in-memory list of scans, newest at index 0, and shows each one as its data plus a line
 * with the symbology and delivery state. addScan is the only way in: it rejects data already
 * present, inserts at the front and tells the RecyclerView about just that one row.
 */
package com.jalmerio.app

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jalmerio.app.databinding.ItemScanHistoryBinding

/**
 * Scans of this screen, newest on top; each code is listed once.
 */
class ScanHistoryAdapter : RecyclerView.Adapter<ScanHistoryAdapter.Holder>() {

    private data class Entry(val data: String, val symbology: String, val sent: Boolean, val hasPairing: Boolean)

    class Holder(val binding: ItemScanHistoryBinding) : RecyclerView.ViewHolder(binding.root)

    private val entries = mutableListOf<Entry>()

    /** Returns false, adding nothing, when [data] is already listed. */
    fun addScan(data: String, symbology: String, sent: Boolean, hasPairing: Boolean): Boolean {
        /**
         * Duplicates are matched on data alone, so the same code under another symbology is still
         * rejected.
         */
        if (entries.any { it.data == data }) return false
        entries.add(0, Entry(data, symbology, sent, hasPairing))
        notifyItemInserted(0)
        return true
    }

    override fun getItemCount() = entries.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemScanHistoryBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val entry = entries[position]
        val context = holder.binding.root.context
        val state = when {
            // Without a pairing the sent flag is ignored; with one, the row shows, for example,
            // EAN_13 · followed by the sent or not-sent text.
            !entry.hasPairing -> R.string.scanned
            entry.sent -> R.string.sent
            else -> R.string.not_sent
        }
        holder.binding.tvData.text = entry.data
        holder.binding.tvMeta.text = "${entry.symbology} · ${context.getString(state)}"
    }
}
