/*
 * Collects a server URL, e-mail and password, checks that they are filled in, then calls
 * AuthApi.login on the activity's lifecycle scope while the button is disabled and a spinner
 * shows. A successful Result is stored through Prefs.saveAuth before MainActivity opens and this
 * screen finishes. A failure turns the button back on and shows the error text. The binding and
 * prefs fields are set in onCreate, and every later call relies on them.
 */
package com.jalmerio.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.jalmerio.app.databinding.ActivityLoginBinding
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding
    private lateinit var prefs: Prefs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        prefs = Prefs(this)

        binding.etServerUrl.setText(prefs.serverUrl ?: BuildConfig.DEFAULT_SERVER_URL)
        binding.btnLogin.setOnClickListener { attemptLogin() }
    }

    private fun attemptLogin() {
        val serverUrl = binding.etServerUrl.text?.toString()?.trim().orEmpty()
        val email = binding.etEmail.text?.toString()?.trim().orEmpty()
        val password = binding.etPassword.text?.toString().orEmpty()
        when {
            // The URL is checked first, so an empty URL reports only its own message, even when
            // the credentials are blank too.
            serverUrl.isEmpty() -> return showError(getString(R.string.server_url_required))
            email.isEmpty() || password.isEmpty() ->
                return showError(getString(R.string.credentials_required))
        }

        binding.tvLoginError.visibility = View.GONE
        // The button stays disabled on success because the activity finishes; only the failure
        // branch turns it back on.
        binding.btnLogin.isEnabled = false
        binding.progressLogin.visibility = View.VISIBLE
        lifecycleScope.launch {
            val result = AuthApi.login(serverUrl, email, password)
            binding.progressLogin.visibility = View.GONE
            result.onSuccess { session ->
                prefs.saveAuth(session)
                Toast.makeText(this@LoginActivity, R.string.login_success, Toast.LENGTH_SHORT).show()
                startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                finish()
            }.onFailure { e ->
                binding.btnLogin.isEnabled = true
                showError(getString(R.string.login_failed, e.message.orEmpty()))
            }
        }
    }

    private fun showError(message: String) {
        binding.tvLoginError.text = message
        binding.tvLoginError.visibility = View.VISIBLE
    }
}
