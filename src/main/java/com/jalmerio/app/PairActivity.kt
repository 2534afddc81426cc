/*
 * Lets the user enter, save, clear or scan pairing details (host, port, token) and start a
 * connection with them. Form values pass through readConfigFromForm into Prefs. Connecting also
 * hands them to the application's connectionManager, and a listener then drives the connect button
 * and closes the screen once connected. Scanning opens ScanActivity in pair mode, and onRestart
 * reloads the form from Prefs when it returns. Only one listener reference is kept, and it is
 * removed before a new one is added, on success and in onDestroy.
 */
package com.jalmerio.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.jalmerio.app.databinding.ActivityPairBinding

class PairActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPairBinding
    private lateinit var prefs: Prefs
    /**
     * Holds the one listener registered with the connection manager so it can be removed on a
     * retry, on success or in onDestroy.
     */
    private var connectionListenerRef: ((ConnectionState, String?) -> Unit)? = null
    /**
     * Set only when ScanActivity is launched, so onRestart reloads the form after a scan and not
     * after every return to this screen.
     */
    private var scanningPairQr = false

    /**
     * Registered as a field initializer because the Activity Result API needs registration before
     * the activity is started.
     */
    private val cameraPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            startPairQrScan()
        } else {
            Toast.makeText(this, R.string.camera_permission_required, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPairBinding.inflate(layoutInflater)
        setContentView(binding.root)
        prefs = Prefs(this)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getString(R.string.pair_title)

        prefs.getPairingConfig()?.let { c ->
            binding.etHost.setText(c.host)
            binding.etPort.setText(c.port.toString())
            binding.etToken.setText(c.token)
        }

        binding.btnSave.setOnClickListener { saveManual() }
        binding.btnScanQr.setOnClickListener { requestCameraForPairQr() }
        binding.btnConnect.setOnClickListener { connectAndFinish() }
        binding.btnClear.setOnClickListener {
            prefs.clearPairing()
            binding.etHost.text?.clear()
            // Clearing restores the default port 8765, the same fallback used by
            // readConfigFromForm and PairingConfig.fromJson.
            binding.etPort.setText("8765")
            binding.etToken.text?.clear()
            Toast.makeText(this, R.string.pairing_cleared, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun saveManual() {
        val config = readConfigFromForm() ?: return
        prefs.savePairing(config)
        Toast.makeText(this, R.string.pairing_saved, Toast.LENGTH_SHORT).show()
    }

    private fun connectAndFinish() {
        val config = readConfigFromForm() ?: return
        // Saved before connecting, so the pairing persists even if the connection then fails.
        prefs.savePairing(config)
        val app = application as WifiScannerApp
        app.connectionManager.connect(config)
        // The button stays disabled until the listener sees ERROR or DISCONNECTED.
        binding.btnConnect.isEnabled = false
        binding.btnConnect.text = getString(R.string.connecting)
        // Drops the listener from an earlier tap so repeated taps don't stack listeners.
        connectionListenerRef?.let { app.connectionManager.removeListener(it) }
        val listener: (ConnectionState, String?) -> Unit = { state, pcName ->
            if (!isFinishing && !isDestroyed) {
                // Any other state leaves the UI unchanged, so the button stays disabled.
                when (state) {
                    ConnectionState.CONNECTED -> {
                        // Uses applicationContext so the toast outlives finish(). A null pcName is
                        // shown as "PC".
                        Toast.makeText(
                            applicationContext,
                            getString(R.string.connected_to, pcName ?: "PC"),
                            Toast.LENGTH_SHORT
                        ).show()
                        connectionListenerRef?.let { app.connectionManager.removeListener(it) }
                        finish()
                    }
                    ConnectionState.ERROR -> {
                        binding.btnConnect.isEnabled = true
                        binding.btnConnect.text = getString(R.string.connect)
                        Toast.makeText(
                            applicationContext,
                            app.connectionManager.lastError ?: "Error",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    ConnectionState.DISCONNECTED -> {
                        binding.btnConnect.isEnabled = true
                        binding.btnConnect.text = getString(R.string.connect)
                    }
                    else -> { }
                }
            }
        }
        // Stored before addListener so the CONNECTED branch can find and remove it even if the
        // manager calls back at once.
        connectionListenerRef = listener
        app.connectionManager.addListener(listener)
    }

    override fun onDestroy() {
        connectionListenerRef?.let {
            (application as WifiScannerApp).connectionManager.removeListener(it)
        }
        super.onDestroy()
    }

    private fun readConfigFromForm(): PairingConfig? {
        val host = binding.etHost.text?.toString()?.trim().orEmpty()
        val portStr = binding.etPort.text?.toString()?.trim().orEmpty()
        val token = binding.etToken.text?.toString()?.trim().orEmpty()
        if (host.isEmpty() || token.isEmpty()) {
            Toast.makeText(this, R.string.fill_host_token, Toast.LENGTH_SHORT).show()
            return null
        }
        // A port that isn't an integer, such as "" or "80a", falls back to 8765. There is no range
        // check, so "0" or "70000" pass through unchanged.
        return PairingConfig(host, portStr.toIntOrNull() ?: 8765, token)
    }

    private fun requestCameraForPairQr() {
        // If access is already granted, the scan starts without a dialog. Otherwise the result
        // arrives in the cameraPermission callback.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            startPairQrScan()
        } else {
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    private fun startPairQrScan() {
        scanningPairQr = true
        Toast.makeText(this, R.string.scan_pairing_qr_hint, Toast.LENGTH_LONG).show()
        startActivity(
            Intent(this, ScanActivity::class.java).putExtra(ScanActivity.EXTRA_PAIR_QR_MODE, true)
        )
    }

    override fun onRestart() {
        super.onRestart()
        if (scanningPairQr) {
            // Reset first so later restarts don't overwrite edits the user made by hand.
            scanningPairQr = false
            prefs.getPairingConfig()?.let { c ->
                binding.etHost.setText(c.host)
                binding.etPort.setText(c.port.toString())
                binding.etToken.setText(c.token)
            }
        }
    }
}
