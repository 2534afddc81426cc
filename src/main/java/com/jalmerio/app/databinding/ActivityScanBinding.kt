/*
 * Holds the activity_scan views, looked up by id once after inflating with no parent: the camera
 * preview, the custom overlay, the status texts and dot, two buttons, the bottom panel and the
 * history list.
 */
package com.jalmerio.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.camera.view.PreviewView
import androidx.core.view.ViewCompat.requireViewById
import androidx.recyclerview.widget.RecyclerView
import com.jalmerio.app.R
import com.jalmerio.app.ScanOverlayView

/**
 * View binding for activity_scan.
 */
class ActivityScanBinding private constructor(val root: View) {
    val previewView: PreviewView = requireViewById(root, R.id.previewView)
    /**
     * The overlay is typed as ScanOverlayView, so the layout must use that class for this id or
     * construction fails.
     */
    val scanOverlay: ScanOverlayView = requireViewById(root, R.id.scanOverlay)
    val tvScanHint: TextView = requireViewById(root, R.id.tvScanHint)
    val tvConnectionStatus: TextView = requireViewById(root, R.id.tvConnectionStatus)
    val statusDot: View = requireViewById(root, R.id.statusDot)
    val btnReconnect: Button = requireViewById(root, R.id.btnReconnect)
    val btnTorch: Button = requireViewById(root, R.id.btnTorch)
    val tvLastScan: TextView = requireViewById(root, R.id.tvLastScan)
    val bottomPanel: View = requireViewById(root, R.id.bottomPanel)
    val rvHistory: RecyclerView = requireViewById(root, R.id.rvHistory)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityScanBinding(inflater.inflate(R.layout.activity_scan, null, false))
    }
}
