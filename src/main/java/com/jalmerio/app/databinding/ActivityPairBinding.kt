/*
 * Wraps the inflated activity_pair tree and binds its three text fields and four buttons by id at
 * construction. Each property is looked up once; a missing id or a view of another type makes
 * construction fail instead of leaving a null field.
 */
package com.jalmerio.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.core.view.ViewCompat.requireViewById
import com.jalmerio.app.R

/**
 * View binding for activity_pair.
 */
class ActivityPairBinding private constructor(val root: View) {
    val etHost: EditText = requireViewById(root, R.id.etHost)
    val etPort: EditText = requireViewById(root, R.id.etPort)
    val etToken: EditText = requireViewById(root, R.id.etToken)
    val btnSave: Button = requireViewById(root, R.id.btnSave)
    val btnScanQr: Button = requireViewById(root, R.id.btnScanQr)
    val btnConnect: Button = requireViewById(root, R.id.btnConnect)
    val btnClear: Button = requireViewById(root, R.id.btnClear)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityPairBinding(inflater.inflate(R.layout.activity_pair, null, false))
    }
}
