/*
 * Scans barcodes with the back camera through CameraX and ML Kit, and works in one of two modes
 * chosen by an intent extra. In pairing mode it reads a QR code, saves it as the pairing config
 * and closes; otherwise it sends each accepted code to the PC over the shared connection manager
 * and keeps a local history. Frames go from an analyzer on one background thread to the scanner.
 * Its results come back on the main thread, where they are limited to the overlay region,
 * validated, confirmed, deduplicated, then sent and recorded. The fields pauseUntilMs and
 * analyzing let main-thread code pause the analyzer, and hasPairing decides whether the connection
 * listener and service are used.
 */
package com.jalmerio.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Size
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.jalmerio.app.databinding.ActivityScanBinding
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ScanActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_PAIR_QR_MODE = "pair_qr_mode"
    }

    private lateinit var binding: ActivityScanBinding
    private lateinit var prefs: Prefs
    private lateinit var connectionManager: ConnectionManager
    private lateinit var cameraExecutor: ExecutorService
    private var cameraProvider: ProcessCameraProvider? = null
    private var barcodeScanner: BarcodeScanner? = null
    private var torchOn = false
    private val scanDeduper = ScanDeduper()
    /**
     * onRead must return true before a read reaches handleScan, and handleScan resets it after
     * each recorded scan.
     */
    private val scanConfirmation = ScanConfirmation(2, 1200L)
    private val historyAdapter = ScanHistoryAdapter()
    /**
     * Set to now + 1500 after a recorded scan, and read on the analyzer thread. For example, a
     * scan at t=10000 makes the analyzer drop frames until t=11500.
     */
    private var pauseUntilMs = 0L
    private var analyzing = true
    private var pairQrMode = false
    /**
     * Re-read in onResume, so pairing done in PairActivity takes effect when the user returns
     * here.
     */
    private var hasPairing = false

    /**
     * Kept as one instance so onPause can remove the same reference onResume added. Updates are
     * posted to the UI thread because they touch views.
     */
    private val connectionListener: (ConnectionState, String?) -> Unit = { state, pcName ->
        runOnUiThread { updateConnectionUi(state, pcName) }
    }

    /**
     * Registered as a field because launchers must be registered before the activity starts. If
     * permission is denied, the service is not started and this class does not ask again.
     */
    private val notificationPermission: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted && hasPairing) tryStartConnectionService()
    }

    /**
     * Scanning cannot work without the camera, so a denial closes the screen.
     */
    private val cameraPermission: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) startCamera() else {
            Toast.makeText(this, R.string.camera_permission_required, Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the layout is inflated. When it returns early, later lateinit fields stay
        // unset, which is why onDestroy checks cameraExecutor.
        if (!SubscriptionManager(this).canUseApp()) {
            Toast.makeText(this, R.string.subscription_required_scan, Toast.LENGTH_LONG).show()
            finish()
            return
        }
        binding = ActivityScanBinding.inflate(layoutInflater)
        setContentView(binding.root)

        pairQrMode = intent.getBooleanExtra(EXTRA_PAIR_QR_MODE, false)
        prefs = Prefs(this)
        hasPairing = prefs.getPairingConfig() != null
        connectionManager = (application as WifiScannerApp).connectionManager
        // A single thread means frames are analyzed one at a time and in order. It is shut down in
        // onDestroy.
        cameraExecutor = Executors.newSingleThreadExecutor()

        binding.rvHistory.layoutManager = LinearLayoutManager(this)
        binding.rvHistory.adapter = historyAdapter

        if (pairQrMode) {
            binding.scanOverlay.qrMode = true
            binding.tvScanHint.visibility = View.VISIBLE
            binding.tvScanHint.text = getString(R.string.scan_hint_qr)
            binding.tvConnectionStatus.visibility = View.GONE
            binding.btnReconnect.visibility = View.GONE
            binding.bottomPanel.visibility = View.GONE
            title = getString(R.string.scan_pairing_qr)
        } else {
            binding.scanOverlay.qrMode = false
            binding.tvScanHint.visibility = View.VISIBLE
            binding.tvScanHint.text = getString(R.string.scan_hint_barcode)
            title = getString(R.string.scan_title)
            // If a pairing exists, the foreground connection service starts now. Otherwise the
            // same button opens the pairing screen.
            if (hasPairing) {
                binding.btnReconnect.text = getString(R.string.reconnect)
                tryStartConnectionService()
            } else {
                binding.btnReconnect.text = getString(R.string.pair_with_pc)
            }
        }

        binding.btnReconnect.setOnClickListener {
            if (hasPairing) connectionManager.connect()
            else startActivity(Intent(this, PairActivity::class.java))
        }

        requestCamera()
    }

    /**
     * Connects only when the manager is neither connected nor already connecting, so returning to
     * the screen does not start a second attempt.
     */
    override fun onResume() {
        super.onResume()
        if (!pairQrMode) {
            hasPairing = prefs.getPairingConfig() != null
            if (hasPairing) {
                binding.btnReconnect.text = getString(R.string.reconnect)
                connectionManager.addListener(connectionListener)
                updateConnectionUi(connectionManager.state, connectionManager.pcName)
                if (!connectionManager.isConnected() && connectionManager.state != ConnectionState.CONNECTING) {
                    connectionManager.connect()
                }
            } else {
                binding.btnReconnect.text = getString(R.string.pair_with_pc)
                updateLocalModeUi()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Uses the same condition as the registration in onResume, so every added listener is
        // removed.
        if (!pairQrMode && hasPairing) connectionManager.removeListener(connectionListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The executor is not created when onCreate finishes early (no subscription)
        if (::cameraExecutor.isInitialized) cameraExecutor.shutdown()
        barcodeScanner?.close()
        // The service is only started in normal paired mode, so it is only stopped then. Errors
        // from stopService are ignored.
        if (!pairQrMode && hasPairing) {
            try {
                stopService(Intent(this, ScannerConnectionService::class.java))
            } catch (_: Exception) {
            }
        }
    }

    /**
     * On Android 13 and later, this asks for notification permission first and returns. When
     * permission is granted, the launcher callback calls this method again, and the check then
     * passes.
     */
    private fun tryStartConnectionService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                return
            }
        }
        // Start failures are swallowed, so the scan screen keeps working without the service.
        try {
            ContextCompat.startForegroundService(
                this,
                Intent(this, ScannerConnectionService::class.java)
            )
        } catch (_: Exception) {
        }
    }

    private fun requestCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor, so bindCamera can use views and lifecycle
        // binding safely.
        cameraProviderFuture.addListener({
            cameraProvider = cameraProviderFuture.get()
            bindCamera()
        }, ContextCompat.getMainExecutor(this))
    }

    private fun bindCamera() {
        val provider = cameraProvider ?: return
        // Clears earlier bindings so a second call does not stack use cases on the camera.
        provider.unbindAll()

        val preview = Preview.Builder().build()
        preview.setSurfaceProvider(binding.previewView.surfaceProvider)
        binding.previewView.scaleType = PreviewView.ScaleType.FILL_CENTER
        binding.previewView.implementationMode = PreviewView.ImplementationMode.COMPATIBLE

        val options = BarcodeScannerOptions.Builder()
            .setBarcodeFormats(
                Barcode.FORMAT_QR_CODE,
                Barcode.FORMAT_EAN_13,
                Barcode.FORMAT_EAN_8,
                Barcode.FORMAT_UPC_A,
                Barcode.FORMAT_UPC_E,
                Barcode.FORMAT_CODE_128,
                Barcode.FORMAT_CODE_39,
                Barcode.FORMAT_ITF
            )
            .build()

        // Stored in a field so onDestroy can close the client.
        val scanner = BarcodeScanning.getClient(options).also { barcodeScanner = it }
        // With KEEP_ONLY_LATEST, CameraX delivers no new frame until the current one is closed.
        // Here that happens only when the scanner task completes, so frames that arrive while a
        // frame is being processed are dropped.
        val analysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .setTargetResolution(Size(1920, 1080))
            .build()
        // Every exit path must close imageProxy, or the analyzer stops receiving frames.
        analysis.setAnalyzer(cameraExecutor) { imageProxy ->
            if (!analyzing || System.currentTimeMillis() < pauseUntilMs) {
                imageProxy.close()
                return@setAnalyzer
            }
            val mediaImage = imageProxy.image
            if (mediaImage == null) {
                imageProxy.close()
                return@setAnalyzer
            }
            val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
            // Results are delivered on the main executor because the overlay region and preview
            // view are read there.
            scanner.process(image)
                .addOnSuccessListener(ContextCompat.getMainExecutor(this)) { barcodes ->
                    if (barcodes.isEmpty()) return@addOnSuccessListener
                    val scanRegion = binding.scanOverlay.getScanRegion()
                    // When several codes are found, only one chosen from the overlay's scan region
                    // is kept. If none is chosen, the read is dropped.
                    val barcode = ScanRegionHelper.pickBestInRegion(
                        barcodes, imageProxy, binding.previewView, scanRegion
                    ) ?: return@addOnSuccessListener
                    val raw = barcode.rawValue ?: return@addOnSuccessListener
                    // A null result means the value failed validation for its format, and the read
                    // is ignored.
                    val normalized = BarcodeValidator.normalizeAndValidate(raw, barcode.format)
                        ?: return@addOnSuccessListener
                    if (!scanConfirmation.onRead(normalized)) return@addOnSuccessListener
                    handleScan(normalized, barcode.format)
                }
                .addOnCompleteListener { imageProxy.close() }
        }

        // Binding to this lifecycle makes the camera stop and start with the activity. The torch
        // handler is set here because it needs the returned camera.
        val camera = provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
        binding.btnTorch.setOnClickListener {
            // Toggles the torch, and the label shows the action the next tap will take.
            torchOn = !torchOn
            camera.cameraControl.enableTorch(torchOn)
            binding.btnTorch.setText(
                if (torchOn) R.string.torch_off else R.string.torch_on
            )
        }
    }

    /**
     * Called on the main thread from the scanner success listener.
     */
    private fun handleScan(data: String, format: Int) {
        if (pairQrMode) {
            // Text that does not parse as a pairing config is ignored, and scanning continues. A
            // valid config is saved, and the screen closes.
            val config = PairingConfig.fromJson(data.trim()) ?: return
            runOnUiThread {
                prefs.savePairing(config)
                ScanFeedback.play(this)
                Toast.makeText(this, R.string.pairing_qr_saved, Toast.LENGTH_SHORT).show()
                finish()
            }
            return
        }

        val dedupe = scanDeduper.tryAccept(data)
        // Only DUPLICATE rejections show a toast; other rejection reasons are dropped silently.
        if (dedupe is DedupeResult.Rejected) {
            if (dedupe.reason == DedupeReason.DUPLICATE) {
                runOnUiThread { showDuplicateToast() }
            }
            return
        }

        val symbology = SymbologyMapper.fromBarcode(format)
        val trimmed = data.trim()
        var sent = false

        // Sending is attempted only when paired and connected. Otherwise sent stays false, and the
        // history marks the scan as unsent.
        if (hasPairing && connectionManager.isConnected()) {
            sent = connectionManager.sendScan(ScanEvent(trimmed, symbology))
        }

        runOnUiThread {
            // A false return is treated as a duplicate: there is no feedback, no pause, and no
            // confirmation reset.
            if (!historyAdapter.addScan(trimmed, symbology, sent, hasPairing)) {
                showDuplicateToast()
                return@runOnUiThread
            }
            // Resetting means the next code needs fresh confirming reads, and the pause stops the
            // same code from being read again right away.
            scanConfirmation.reset()
            pauseUntilMs = System.currentTimeMillis() + 1500
            ScanFeedback.play(this)
            binding.tvLastScan.text = trimmed
            binding.tvLastScan.visibility = View.VISIBLE
        }
    }

    /**
     * The value 0 means the first duplicate toast is always shown.
     */
    private var lastDuplicateToastAt = 0L

    private fun showDuplicateToast() {
        val now = System.currentTimeMillis()
        // Throttles toasts to one per 1500 ms. For example, duplicates at t=5000, t=6000 and
        // t=6600 show toasts at 5000 and 6600 only.
        if (now - lastDuplicateToastAt < 1500) return
        lastDuplicateToastAt = now
        Toast.makeText(this, R.string.duplicate_scan, Toast.LENGTH_SHORT).show()
    }

    /**
     * Used when there is no pairing, so scans are only kept locally.
     */
    private fun updateLocalModeUi() {
        binding.tvConnectionStatus.text = getString(R.string.local_mode_active)
        binding.statusDot.setBackgroundColor(ContextCompat.getColor(this, R.color.accent))
    }

    /**
     * A missing PC name falls back to "PC", and a missing error text falls back to "?".
     * DISCONNECTED and ERROR share the same dot color.
     */
    private fun updateConnectionUi(state: ConnectionState, pcName: String?) {
        val text = when (state) {
            ConnectionState.CONNECTED -> getString(R.string.connected_to, pcName ?: "PC")
            ConnectionState.CONNECTING -> getString(R.string.connecting)
            ConnectionState.DISCONNECTED -> getString(R.string.disconnected)
            ConnectionState.ERROR -> getString(R.string.connection_error, connectionManager.lastError ?: "?")
        }
        binding.tvConnectionStatus.text = text
        val dotColor = when (state) {
            ConnectionState.CONNECTED -> ContextCompat.getColor(this, R.color.status_connected)
            ConnectionState.CONNECTING -> ContextCompat.getColor(this, R.color.status_connecting)
            else -> ContextCompat.getColor(this, R.color.status_disconnected)
        }
        binding.statusDot.setBackgroundColor(dotColor)
    }
}
