/*
 * Binds one history row's two text views. Unlike the activity bindings, inflate passes a parent
 * and an attach flag through, so a row can take layout params from its list while the list
 * attaches it.
 */
package com.jalmerio.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat.requireViewById
import com.jalmerio.app.R

/**
 * View binding for item_scan_history.
 */
class ItemScanHistoryBinding private constructor(val root: View) {
    val tvData: TextView = requireViewById(root, R.id.tvData)
    val tvMeta: TextView = requireViewById(root, R.id.tvMeta)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ItemScanHistoryBinding(inflater.inflate(R.layout.item_scan_history, parent, attachToParent))
    }
}
