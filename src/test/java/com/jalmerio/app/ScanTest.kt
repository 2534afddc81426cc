/*
 * Robolectric tests that run the real activities against the stubbed camera and barcode classes.
 * Each test writes PNG frames into a temporary folder that setUp names in the camera.frames
 * property. The stub camera provider feeds those frames to the activity's analyzer on a background
 * thread, and the test polls the main looper with waitUntil until the screen, a toast or the fake
 * PC shows the outcome. The last test instead checks the region helper's coordinate mapping
 * directly, using hand-built boxes.
 */
package com.jalmerio.app

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.view.PreviewView
import androidx.recyclerview.widget.RecyclerView
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Scanning through the camera stand-in, sending to the PC, pairing by QR. */
@RunWith(RobolectricTestRunner::class)
class ScanTest {
    /**
     * Each test gets a fresh folder, so frames written by one test are never fed to another.
     */
    @get:Rule
    val frames = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication() as WifiScannerApp

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        System.setProperty("camera.frames", frames.root.path)
    }

    @After
    fun tearDown() {
        // Without the property the feeder finds no frames, and disconnect closes any PC connection
        // the test opened on the application's manager.
        System.clearProperty("camera.frames")
        app.connectionManager.disconnect()
    }

    /** A 640×480 picture with [content] encoded in its middle. */
    private fun picture(name: String, content: String, format: BarcodeFormat, w: Int, h: Int) {
        // The encoded matrix is centred on a white 640×480 canvas, and the white around it acts as
        // the quiet zone. For a 400×160 matrix the offsets are (640 − 400)/2 = 120 and (480 −
        // 160)/2 = 160, so the code covers x 120–519 and y 160–319.
        val matrix = MultiFormatWriter().encode(content, format, w, h)
        val image = BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until 480) for (x in 0 until 640) {
            val mx = x - (640 - matrix.width) / 2
            val my = y - (480 - matrix.height) / 2
            val black = mx in 0 until matrix.width && my in 0 until matrix.height && matrix.get(mx, my)
            image.setRGB(x, y, if (black) 0 else 0xffffff)
        }
        // The feeder shows frames in name order, so a.png comes before b.png.
        ImageIO.write(image, "png", File(frames.root, name))
    }

    /**
     * Binds a new holder for position 0 straight from the adapter, so the row text can be read
     * whether or not the list has laid out its rows.
     */
    private fun historyMeta(scan: ScanActivity): String {
        val list = scan.requireViewById<RecyclerView>(R.id.rvHistory)
        val adapter = list.adapter!!
        val holder = adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, 0) }
        return holder.itemView.requireViewById<TextView>(R.id.tvMeta).text.toString()
    }

    @Test
    fun unpairedScanIsListedOnceAsScanned() {
        signIn()
        picture("a.png", "4006381333931", BarcodeFormat.EAN_13, 400, 160)
        val scan = Robolectric.buildActivity(ScanActivity::class.java).setup().get()
        val history = scan.requireViewById<RecyclerView>(R.id.rvHistory).adapter!!
        waitUntil { history.itemCount == 1 }
        assertEquals("4006381333931", scan.requireViewById<TextView>(R.id.tvLastScan).text.toString())
        assertEquals("${SymbologyMapper.fromBarcode(Barcode.FORMAT_EAN_13)} · ${app.getString(R.string.scanned)}",
            historyMeta(scan))
        // The camera keeps showing the same frame, so later reads of the code raise the duplicate
        // toast, and the list must still hold one row afterwards.
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.duplicate_scan) }
        assertEquals(1, history.itemCount)
    }

    @Test
    fun pairedScanReachesThePc() {
        signIn()
        val pc = FakePc()
        app.connectionManager.connect(pc.config())
        // The PC first receives the auth message; consuming it here leaves the scan as the next
        // message.
        assertEquals("auth", pc.next().getString("type"))
        waitUntil { app.connectionManager.isConnected() }
        picture("a.png", "ABC-12345", BarcodeFormat.CODE_128, 400, 160)
        val scan = Robolectric.buildActivity(ScanActivity::class.java).setup().get()

        waitUntil { pc.received.isNotEmpty() }
        val sent = pc.next()
        assertEquals("ABC-12345", sent.getString("data"))
        assertEquals("CODE_128", sent.getString("symbology"))
        waitUntil { scan.requireViewById<RecyclerView>(R.id.rvHistory).adapter!!.itemCount == 1 }
        assertEquals("CODE_128 · ${app.getString(R.string.sent)}", historyMeta(scan))
        assertEquals(app.getString(R.string.connected_to, "Office-PC"),
            scan.requireViewById<TextView>(R.id.tvConnectionStatus).text.toString())
    }

    @Test
    fun pairingQrPairsTheApp() {
        signIn()
        // First attempt: the camera is allowed in the dialog, so the scan starts before onResume.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val pair = Robolectric.buildActivity(PairActivity::class.java).setup()
        pair.get().requireViewById<View>(R.id.btnScanQr).performClick()
        // The click asks for the camera. The grant is delivered while the activity is paused, as
        // when a system dialog covers it, and resuming then starts the scan activity, whose intent
        // is captured below.
        val request = shadowOf(pair.get()).lastRequestedPermission
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        pair.pause().get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        pair.resume()
        val intent = shadowOf(pair.get()).nextStartedActivity
        // The plain-text QR is shown for about the first two seconds, then the pairing QR.
        picture("a.png", "just some text", BarcodeFormat.QR_CODE, 240, 240)
        picture("b.png", """{"host":"office-pc.local","port":9000,"token":"qr-token"}""", BarcodeFormat.QR_CODE, 240, 240)

        val scan = Robolectric.buildActivity(ScanActivity::class.java, intent).setup().get()
        // At 1.5 s only the plain-text code has been seen, so the activity must still be open. It
        // may finish only after the JSON QR appears and its config is saved.
        Thread.sleep(1500)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(scan.isFinishing)
        waitUntil { scan.isFinishing }
        assertEquals(PairingConfig("office-pc.local", 9000, "qr-token"), Prefs(app).getPairingConfig())
        assertEquals(app.getString(R.string.pairing_qr_saved), ShadowToast.getTextOfLatestToast())

        pair.pause().stop().restart().resume()
        assertEquals("office-pc.local", pair.get().requireViewById<EditText>(R.id.etHost).text.toString())
        assertEquals("9000", pair.get().requireViewById<EditText>(R.id.etPort).text.toString())
    }

    @Test
    fun deniedNotificationsAreNotAskedAgain() {
        signIn()
        Prefs(app).savePairing(FakePc().config())
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val scan = Robolectric.buildActivity(ScanActivity::class.java).setup().get()
        // The only request is for notifications. After the denial the latest request must be the
        // same object, which shows the screen has not asked again.
        val request = shadowOf(scan).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
        scan.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertSame(request, shadowOf(scan).lastRequestedPermission)
    }

    @Test
    fun scanNeedsActiveSubscription() {
        signIn(active = false)
        // Only create() runs: without an active subscription the activity must finish there,
        // showing the toast.
        val scan = Robolectric.buildActivity(ScanActivity::class.java).create().get()
        assertEquals(app.getString(R.string.subscription_required_scan), ShadowToast.getTextOfLatestToast())
        assertSame(true, scan.isFinishing)
    }

    @Test
    fun regionPicksTheCodeNearestItsCentre() {
        // The 800×600 image fills the 400×300 view at scale 0.5, so box centre (400,300) lands at
        // (200,150), the middle of the region 100–300 × 100–200. offCentre maps to (250,150),
        // inside the region but farther from its middle, and outside maps to (50,50).
        val preview = PreviewView(app).apply { layout(0, 0, 400, 300) }
        fun code(cx: Int, cy: Int) = Barcode("$cx", Barcode.FORMAT_QR_CODE, Rect(cx - 10, cy - 10, cx + 10, cy + 10))
        val centre = code(400, 300)
        val offCentre = code(500, 300)
        val outside = code(100, 100)
        val region = RectF(100f, 100f, 300f, 200f)
        val upright = ImageProxy(null, ImageInfo(0), 800, 600, AtomicBoolean())
        assertSame(centre, ScanRegionHelper.pickBestInRegion(listOf(offCentre, centre, outside), upright, preview, region))
        assertSame(offCentre, ScanRegionHelper.pickBestInRegion(listOf(offCentre, outside), upright, preview, region))
        assertNull(ScanRegionHelper.pickBestInRegion(listOf(outside), upright, preview, region))

        val turned = ImageProxy(null, ImageInfo(90), 600, 800, AtomicBoolean())
        assertSame(centre, ScanRegionHelper.pickBestInRegion(listOf(offCentre, centre), turned, preview, region))

        // FILL_CENTER on a square view crops the image's sides: x 120 of 800 lands at about 13 px.
        val square = PreviewView(app).apply { layout(0, 0, 400, 400) }
        // The scale here is max(400/800, 400/600) = 2/3, so y 300 lands at 200, inside the
        // region's 150–250.
        val nearLeft = code(120, 300)
        assertSame(nearLeft, ScanRegionHelper.pickBestInRegion(listOf(nearLeft), upright, square, RectF(0f, 150f, 60f, 250f)))
    }
}
