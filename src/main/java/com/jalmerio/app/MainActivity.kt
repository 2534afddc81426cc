/*
 * Home screen that gates scanning on the user's subscription. onCreate sends the user to login if
 * SubscriptionManager requires it; otherwise it inflates the layout, wires the buttons and shows
 * the cached account and pairing status from Prefs. Each onResume redraws the pairing status and
 * starts a coroutine refresh, whose result decides whether the scan button is enabled, a blocking
 * message is shown or the user goes to login. Signing out from either dialog clears auth, opens
 * LoginActivity and finishes this screen.
 */
package com.jalmerio.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.jalmerio.app.databinding.ActivityMainBinding
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var prefs: Prefs
    private lateinit var subscriptionManager: SubscriptionManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        subscriptionManager = SubscriptionManager(this)

        // Checked before inflating, so on this path binding stays uninitialized and the layout is
        // never shown.
        if (subscriptionManager.requiresLogin()) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnStartScan.setOnClickListener {
            // Checked again at click time, so a button that is still enabled follows the current
            // subscription state.
            if (!subscriptionManager.canUseApp()) {
                showSubscriptionBlocked()
                return@setOnClickListener
            }
            startActivity(Intent(this, ScanActivity::class.java))
        }
        binding.btnPair.setOnClickListener {
            startActivity(Intent(this, PairActivity::class.java))
        }
        binding.btnLogout.setOnClickListener { confirmLogout() }

        updateAccountUi()
        updatePcStatus()
    }

    override fun onResume() {
        super.onResume()
        // Skips the refresh when binding was never set, as on the login redirect in onCreate.
        if (!::binding.isInitialized) return
        updatePcStatus()
        refreshSubscription()
    }

    private fun refreshSubscription() {
        // The scan button stays disabled until the refresh result sets it again.
        binding.progressCheck.visibility = View.VISIBLE
        binding.btnStartScan.isEnabled = false

        lifecycleScope.launch {
            when (val result = subscriptionManager.refreshSubscription()) {
                is SubscriptionRefreshResult.Active -> {
                    updateAccountUi()
                    setAppEnabled(true)
                }
                is SubscriptionRefreshResult.Inactive -> {
                    updateAccountUi(result.message)
                    setAppEnabled(false)
                    showSubscriptionBlocked(result.message)
                }
                is SubscriptionRefreshResult.NeedLogin -> {
                    goToLogin()
                }
                is SubscriptionRefreshResult.Error -> {
                    updateAccountUi()
                    // On error, scanning falls back to whatever canUseApp reports locally, so a
                    // failed request does not by itself block the user.
                    setAppEnabled(subscriptionManager.canUseApp())
                    Toast.makeText(this@MainActivity, result.message, Toast.LENGTH_SHORT).show()
                }
            }
            // Runs after every branch, including NeedLogin after goToLogin has already been
            // called.
            binding.progressCheck.visibility = View.GONE
        }
    }

    private fun setAppEnabled(enabled: Boolean) {
        binding.btnStartScan.isEnabled = enabled
    }

    private fun updateAccountUi(inactiveMessage: String? = null) {
        // For example, a null companyName and a contactName of "X" give "Scanner account · X".
        val company = prefs.companyName.orEmpty().ifBlank { "Scanner account" }
        val contact = prefs.contactName.orEmpty()
        binding.tvAccount.text = if (contact.isNotBlank()) {
            "$company · $contact"
        } else {
            company
        }

        // A non-null message means an inactive subscription and is shown in red; otherwise the
        // active summary is built from cached prefs.
        if (inactiveMessage != null) {
            binding.tvSubscription.text = inactiveMessage
            binding.tvSubscription.setTextColor(getColor(android.R.color.holo_red_dark))
        } else {
            val days = prefs.daysRemaining
            val end = prefs.subscriptionEnd.orEmpty()
            val source = subscriptionSourceLabel(prefs.subscriptionSource.orEmpty())
            binding.tvSubscription.setTextColor(getColor(android.R.color.holo_green_dark))
            // An end date takes priority over the day count, and days are shown alone only when
            // positive; a blank end with 0 days yields the generic active text.
            val base = when {
                end.isNotBlank() -> getString(R.string.subscription_active_until, end, days)
                days > 0 -> getString(R.string.subscription_days_left, days)
                else -> getString(R.string.subscription_active)
            }
            binding.tvSubscription.text = if (source.isNotBlank()) {
                "$base · $source"
            } else {
                base
            }
        }
    }

    /**
     * An unknown or empty source maps to "", so the caller omits the " · source" suffix.
     */
    private fun subscriptionSourceLabel(source: String): String = when (source) {
        "merged" -> getString(R.string.subscription_source_merged)
        "tenant" -> getString(R.string.subscription_source_tenant)
        "scanner" -> getString(R.string.subscription_source_scanner)
        else -> ""
    }

    private fun updatePcStatus() {
        val config = prefs.getPairingConfig()
        if (config != null) {
            // The stored PC name is preferred, with the pairing config's host as the fallback.
            val pc = prefs.pcName ?: config.host
            binding.tvStatus.text = getString(R.string.status_paired_optional, pc)
        } else {
            binding.tvStatus.text = getString(R.string.status_local_mode)
        }
    }

    private fun showSubscriptionBlocked(message: String? = null) {
        AlertDialog.Builder(this)
            .setTitle(R.string.subscription_required_title)
            .setMessage(message ?: getString(R.string.subscription_expired_message))
            .setPositiveButton(R.string.sign_out) { _, _ ->
                prefs.clearAuth()
                goToLogin()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun confirmLogout() {
        AlertDialog.Builder(this)
            .setTitle(R.string.sign_out)
            .setMessage(R.string.sign_out_confirm)
            .setPositiveButton(R.string.sign_out) { _, _ ->
                prefs.clearAuth()
                goToLogin()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * finish() removes this screen, so going back from login does not return here.
     */
    private fun goToLogin() {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }
}
