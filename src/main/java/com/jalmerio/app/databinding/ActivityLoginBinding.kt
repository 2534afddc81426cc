/*
 * Inflates activity_login with no parent and looks up its six views by id once, so the activity
 * reads fields instead of searching the tree. requireViewById throws when an id is missing from
 * the layout, so a renamed or removed view fails at inflation rather than later.
 */
package com.jalmerio.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.ViewCompat.requireViewById
import com.jalmerio.app.R

/**
 * View binding for activity_login.
 */
class ActivityLoginBinding private constructor(val root: View) {
    val etServerUrl: EditText = requireViewById(root, R.id.etServerUrl)
    val etEmail: EditText = requireViewById(root, R.id.etEmail)
    val etPassword: EditText = requireViewById(root, R.id.etPassword)
    val btnLogin: Button = requireViewById(root, R.id.btnLogin)
    val progressLogin: ProgressBar = requireViewById(root, R.id.progressLogin)
    val tvLoginError: TextView = requireViewById(root, R.id.tvLoginError)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityLoginBinding(inflater.inflate(R.layout.activity_login, null, false))
    }
}
