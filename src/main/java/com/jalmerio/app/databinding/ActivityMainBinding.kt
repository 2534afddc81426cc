/*
 * Inflates activity_main with no parent, leaving attachment to the caller, and resolves its seven
 * views up front. The private constructor makes inflate the only way to build one, so every
 * instance holds views taken from a freshly inflated tree.
 */
package com.jalmerio.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.ViewCompat.requireViewById
import com.jalmerio.app.R

/**
 * View binding for activity_main.
 */
class ActivityMainBinding private constructor(val root: View) {
    val tvAccount: TextView = requireViewById(root, R.id.tvAccount)
    val tvSubscription: TextView = requireViewById(root, R.id.tvSubscription)
    val tvStatus: TextView = requireViewById(root, R.id.tvStatus)
    val progressCheck: ProgressBar = requireViewById(root, R.id.progressCheck)
    val btnStartScan: Button = requireViewById(root, R.id.btnStartScan)
    val btnPair: Button = requireViewById(root, R.id.btnPair)
    val btnLogout: Button = requireViewById(root, R.id.btnLogout)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}
