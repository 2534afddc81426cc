/*
 * FakePc runs a local WebSocket endpoint that records every JSON message the app sends; it answers
 * auth with a chosen reply and anything else with scan_ack. PairingTest drives the application's
 * connection manager, PairActivity and ScannerConnectionService against it. Messages and opened
 * sockets go into blocking queues, so a test can wait for the next one in arrival order, and
 * tearDown disconnects the shared manager after each test.
 */
package com.jalmerio.app

import android.Manifest
import android.view.View
import android.widget.EditText
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** A PC receiver played by MockWebServer: answers auth with [authReply], acknowledges scans. */
class FakePc(private val authReply: String = """{"type":"auth_ok","pc_name":"Office-PC"}""") {
    val server = MockWebServer()
    val received = LinkedBlockingQueue<JSONObject>()
    val sockets = LinkedBlockingQueue<WebSocket>()

    init {
        // Each connection uses up one queued upgrade, so one FakePc serves up to three
        // connections.
        repeat(3) {
            server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    val json = JSONObject(text)
                    received.add(json)
                    // Only the type field picks the reply, so any non-auth message, not just a
                    // scan, gets a scan_ack.
                    webSocket.send(if (json.getString("type") == "auth") authReply else """{"type":"scan_ack"}""")
                }

                override fun onOpen(webSocket: WebSocket, response: Response) {
                    sockets.add(webSocket)
                }
            }))
        }
        server.start()
    }

    fun config(token: String = "pair-token") = PairingConfig(server.hostName, server.port, token)

    /**
     * Waits up to ten seconds; if nothing arrives, !! turns the null into a failure.
     */
    fun next(): JSONObject = received.poll(10, TimeUnit.SECONDS)!!
}

/** Pairing with a PC by hand, connecting, keeping the connection in a foreground service. */
@RunWith(RobolectricTestRunner::class)
class PairingTest {
    private val app get() = RuntimeEnvironment.getApplication() as WifiScannerApp

    /**
     * Disconnects the application's manager so no socket stays open after a test.
     */
    @After
    fun tearDown() = app.connectionManager.disconnect()

    private fun pairActivityConnect(fake: FakePc, token: String) =
        Robolectric.buildActivity(PairActivity::class.java).setup().get().apply {
            requireViewById<EditText>(R.id.etHost).setText(fake.server.hostName)
            requireViewById<EditText>(R.id.etPort).setText(fake.server.port.toString())
            requireViewById<EditText>(R.id.etToken).setText(token)
            requireViewById<View>(R.id.btnConnect).performClick()
        }

    @Test
    fun connectWithRightTokenPairsAndCloses() {
        val fake = FakePc()
        val pair = pairActivityConnect(fake, "pair-token")
        // A correct token makes PairActivity save the pairing, store the PC name from auth_ok and
        // finish.
        waitUntil { pair.isFinishing }

        val auth = fake.next()
        assertEquals("auth", auth.getString("type"))
        assertEquals("pair-token", auth.getString("token"))
        assertEquals(ConnectionState.CONNECTED, app.connectionManager.state)
        assertEquals("Office-PC", Prefs(app).pcName)
        assertEquals(fake.config(), Prefs(app).getPairingConfig())
        assertEquals(app.getString(R.string.connected_to, "Office-PC"), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun errorAnswerShowsMessageAndReenablesConnect() {
        val fake = FakePc("""{"type":"error","message":"Invalid token"}""")
        val pair = pairActivityConnect(fake, "wrong")
        val button = pair.requireViewById<View>(R.id.btnConnect)
        // After an error reply the connect button comes back and the activity stays open for
        // another try.
        waitUntil { app.connectionManager.state == ConnectionState.ERROR && button.isEnabled }
        assertEquals("Invalid token", app.connectionManager.lastError)
        assertEquals("Invalid token", ShadowToast.getTextOfLatestToast())
        assertFalse(pair.isFinishing)

        // A blank token is refused on save; Clear then removes any stored pairing.
        pair.requireViewById<EditText>(R.id.etToken).setText(" ")
        pair.requireViewById<View>(R.id.btnSave).performClick()
        assertEquals(app.getString(R.string.fill_host_token), ShadowToast.getTextOfLatestToast())
        pair.requireViewById<View>(R.id.btnClear).performClick()
        assertEquals(null, Prefs(app).getPairingConfig())
    }

    @Test
    fun scansAreSentOnlyWhileConnected() {
        val fake = FakePc()
        val manager = app.connectionManager
        val event = ScanEvent("4006381333931", "EAN_13", 42L)
        // Before any connection, sendScan returns false.
        assertFalse(manager.sendScan(event))
        manager.connect(fake.config())
        assertEquals("auth", fake.next().getString("type"))
        waitUntil { manager.isConnected() }
        assertTrue(manager.sendScan(event))
        val scan = fake.next()
        // The two sides are compared as re-serialized JSON, so the message sent must carry the
        // event's toJson content.
        assertEquals(JSONObject(event.toJson()).toString(), scan.toString())
        assertEquals("scan", scan.getString("type"))

        // Connecting again replaces the socket; the old socket's late close leaves the new one usable.
        manager.connect(fake.config())
        assertEquals("auth", fake.next().getString("type"))
        waitUntil { manager.isConnected() }
        // take() yields the first socket opened, the one the reconnect replaced; closing it from
        // the PC side and waiting half a second lets the late close reach the manager before the
        // next send.
        fake.sockets.take().close(1000, "bye")
        Thread.sleep(500)
        assertTrue(manager.sendScan(event))
    }

    @Test
    fun invalidServerMessageIsAnError() {
        val fake = FakePc("not json")
        app.connectionManager.connect(fake.config())
        // A reply that is not JSON ends in the ERROR state with a fixed message.
        waitUntil { app.connectionManager.state == ConnectionState.ERROR }
        assertEquals("Invalid server response", app.connectionManager.lastError)
    }

    @Test
    fun serviceRunsInForegroundAndConnects() {
        val fake = FakePc()
        Prefs(app).savePairing(fake.config())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // create() runs onCreate, which goes foreground, and startCommand runs onStartCommand,
        // which connects because a pairing is saved.
        val service = Robolectric.buildService(ScannerConnectionService::class.java).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertEquals("pair-token", fake.next().getString("token"))
        waitUntil { app.connectionManager.isConnected() }
        // Although it is captured after connecting, the foreground notification still reads
        // disconnected, because later states are posted through notify under the same id; the
        // check below finds them as the newest notification.
        val text = shadowOf(shadowOf(service).lastForegroundNotification).contentText
        waitUntil {
            shadowOf(shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications.last())
                .contentText == app.getString(R.string.connected_to, "Office-PC")
        }
        assertEquals(app.getString(R.string.disconnected), text)
    }
}
