/*
 * Drives the real activities and AuthApi under Robolectric, with a MockWebServer playing the
 * account server. Each test queues its responses with json or enqueue before building the screen
 * that will ask for them, because the screens call the server as they start. waitUntil is used
 * wherever a result arrives from a coroutine. Prefs is read back through new instances on the
 * application context, so what one screen stores is what the next screen and the assertions see.
 */
package com.jalmerio.app

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Sign in, home screen, subscription block, sign out. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server, and tearDown
     * shuts it down afterwards.
     */
    private val server = MockWebServer()
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = server.shutdown()

    private fun json(code: Int, body: String) =
        server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    /**
     * Gives an http URL ending in /public_html, so the login request path is asserted as
     * /public_html/api/scanner/login.php.
     */
    private fun baseUrl() = server.url("/public_html").toString()

    /** Taps Sign out in the latest dialog: the session is cleared and LoginActivity opens. */
    private fun signOutThroughDialog(main: Activity) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the click's queued work before the session and navigation
        // are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(Prefs(app).isLoggedIn())
        assertStarted(LoginActivity::class.java, main)
    }

    @Test
    fun signedOutUserSignsInThroughLoginActivity() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A signed-out MainActivity hands on to LoginActivity at once; that intent is reused to
        // build the login screen.
        val next = shadowOf(main).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)

        json(200, """{"status":true,"auth_token":"abc","expires_at":"${expiry(12)}","company_name":"Acme"}""")
        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        login.requireViewById<EditText>(R.id.etServerUrl).setText(baseUrl())
        login.requireViewById<EditText>(R.id.etEmail).setText(" user@example.com ")
        login.requireViewById<EditText>(R.id.etPassword).setText("secret")
        login.requireViewById<View>(R.id.btnLogin).performClick()
        // The login runs in a coroutine, so the test polls until the activity finishes instead of
        // asserting right after the click.
        waitUntil { login.isFinishing }

        val request = server.takeRequest()
        assertEquals("/public_html/api/scanner/login.php", request.path)
        // The e-mail arrives trimmed and form-encoded, with @ as %40, followed by a fixed
        // device_info field.
        assertEquals("email=user%40example.com&password=secret&device_info=wifi-scanner-android",
            request.body.readUtf8())
        val prefs = Prefs(app)
        assertTrue(prefs.isLoggedIn())
        assertEquals("abc", prefs.authToken)
        assertEquals(baseUrl(), prefs.serverUrl)
        assertStarted(MainActivity::class.java, login)
    }

    @Test
    fun loginFormRejectsBlankFieldsAndShowsServerErrors() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val error = login.requireViewById<TextView>(R.id.tvLoginError)
        // A blank URL fails first; neither validation error makes a request, which the
        // requestCount of 0 confirms below.
        login.requireViewById<EditText>(R.id.etServerUrl).setText(" ")
        login.requireViewById<View>(R.id.btnLogin).performClick()
        assertEquals(login.getString(R.string.server_url_required), error.text.toString())

        login.requireViewById<EditText>(R.id.etServerUrl).setText(baseUrl())
        login.requireViewById<EditText>(R.id.etEmail).setText("user@example.com")
        login.requireViewById<View>(R.id.btnLogin).performClick()
        assertEquals(login.getString(R.string.credentials_required), error.text.toString())
        assertEquals(0, server.requestCount)

        json(401, """{"status":false,"message":"Invalid e-mail or password"}""")
        login.requireViewById<EditText>(R.id.etPassword).setText("wrong")
        val button = login.requireViewById<View>(R.id.btnLogin)
        button.performClick()
        // The button comes back only in the failure branch, so its re-enabling marks the end of
        // the request; the server's message is placed into login_failed.
        waitUntil { button.isEnabled }
        assertEquals(login.getString(R.string.login_failed, "Invalid e-mail or password"), error.text.toString())
        assertFalse(Prefs(app).isLoggedIn())
    }

    @Test
    fun activeSubscriptionEnablesScanning() {
        signIn(baseUrl(), active = false)
        json(200, """{"status":true,"active":true,"company_name":"Acme","contact_name":"Ann",
            "subscription_end":"2030-01-01","days_remaining":30,"subscription_source":"tenant"}""")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val start = main.requireViewById<View>(R.id.btnStartScan)
        waitUntil { start.isEnabled }
        // The stored token travels as a Bearer Authorization header.
        assertEquals("Bearer token-1", server.takeRequest().getHeader("Authorization"))
        // With an active answer, the header joins company and contact with ' · ', and the
        // subscription line adds the source label after the end date and the days left.
        assertEquals("Acme · Ann", main.requireViewById<TextView>(R.id.tvAccount).text.toString())
        assertEquals(main.getString(R.string.subscription_active_until, "2030-01-01", 30) + " · " +
            main.getString(R.string.subscription_source_tenant),
            main.requireViewById<TextView>(R.id.tvSubscription).text.toString())
        start.performClick()
        assertStarted(ScanActivity::class.java, main)
    }

    @Test
    fun inactiveSubscriptionBlocksAndOffersSignOut() {
        signIn(baseUrl())
        // A 403 with status false blocks the app: scanning is disabled, the server message
        // replaces the subscription line and a dialog offers sign-out.
        json(403, """{"status":false,"message":"Subscription expired. Contact support.","company_name":"Acme"}""")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { ShadowDialog.getLatestDialog() != null }
        assertFalse(main.requireViewById<View>(R.id.btnStartScan).isEnabled)
        assertEquals("Subscription expired. Contact support.",
            main.requireViewById<TextView>(R.id.tvSubscription).text.toString())
        assertFalse(SubscriptionManager(app).canUseApp())
        signOutThroughDialog(main)
    }

    @Test
    fun refreshErrorsKeepStoredStateAndUnauthorizedSignsOut() {
        signIn(baseUrl(), active = true)
        // A 500 with an HTML body is neither a success nor a refusal, so the stored active state
        // stays and only a toast reports the failed check.
        server.enqueue(MockResponse().setResponseCode(500).setBody("<html>oops</html>"))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { main.requireViewById<View>(R.id.progressCheck).visibility == View.GONE }
        assertTrue(main.requireViewById<View>(R.id.btnStartScan).isEnabled)
        assertEquals("Subscription check failed (500). Check server URL uses http:// and /public_html.",
            ShadowToast.getTextOfLatestToast())

        // A 401 on the next start is treated as an ended session: the token is cleared and the
        // screen hands over to LoginActivity.
        json(401, "{}")
        Robolectric.buildActivity(MainActivity::class.java).setup().get().let { second ->
            waitUntil { second.isFinishing }
            assertStarted(LoginActivity::class.java, second)
        }
        assertNull(Prefs(app).authToken)
    }

    @Test
    fun signOutAsksThenClearsSession() {
        signIn(baseUrl())
        json(200, """{"status":true,"active":true}""")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.requireViewById<View>(R.id.btnLogout).performClick()
        // The logout button only opens a confirmation; the session survives until the dialog's
        // positive button is tapped.
        assertTrue(Prefs(app).isLoggedIn())
        signOutThroughDialog(main)
    }

    @Test
    fun checkSubscriptionMapsStatusCodes() = runBlocking {
        val base = baseUrl()
        // A 401 wins over the body, even one that claims an active subscription.
        json(401, """{"status":true,"active":true}""")
        assertTrue(AuthApi.checkSubscription(base, "t").exceptionOrNull() is AuthException.Unauthorized)

        json(403, """{"status":false,"subscription_end":"2024-01-01","days_remaining":0}""")
        val inactive = AuthApi.checkSubscription(base, "t").exceptionOrNull() as AuthException.SubscriptionInactive
        assertEquals("Subscription expired. Contact support.", inactive.message)
        assertEquals("2024-01-01", inactive.subscriptionEnd)

        // A 403 without status false is a plain error carrying the server's message, not an
        // AuthException.
        json(403, """{"message":"Forbidden"}""")
        val forbidden = AuthApi.checkSubscription(base, "t").exceptionOrNull()!!
        assertFalse(forbidden is AuthException)
        assertEquals("Forbidden", forbidden.message)

        // Status true without active still counts as inactive.
        json(200, """{"status":true}""")
        assertTrue(AuthApi.checkSubscription(base, "t").exceptionOrNull() is AuthException.SubscriptionInactive)

        // A body that cannot be parsed produces the URL hint with the HTTP code in it.
        json(200, "not json")
        assertEquals("Subscription check failed (200). Check server URL uses http:// and /public_html.",
            AuthApi.checkSubscription(base, "t").exceptionOrNull()!!.message)

        json(200, """{"status":true,"active":true,"days_remaining":5}""")
        assertEquals(5, AuthApi.checkSubscription(base, "t").getOrThrow().daysRemaining)

        // A login answer with no auth_token fails even with status true, and an address where
        // nothing listens gives the Cannot reach server. message.
        json(200, """{"status":true,"expires_at":"2030-01-01 00:00:00"}""")
        assertTrue(AuthApi.login(base, "a", "b").isFailure)
        val refused = AuthApi.login("127.0.0.1:1", "a", "b").exceptionOrNull()!!
        assertTrue(refused.message!!.startsWith("Cannot reach server."))
    }

    @Test
    fun tokenExpiryRule() {
        val prefs = Prefs(app)
        assertFalse(prefs.isLoggedIn())
        prefs.authToken = "t"
        prefs.tokenExpiresAt = expiry(1)
        assertTrue(prefs.isLoggedIn())
        prefs.tokenExpiresAt = expiry(-1)
        assertFalse(prefs.isLoggedIn())
        // Only the space-separated timestamp form is accepted; the form with T makes the session
        // count as not logged in.
        prefs.tokenExpiresAt = expiry(1).replace(' ', 'T')
        assertFalse(prefs.isLoggedIn())
        prefs.tokenExpiresAt = expiry(1)
        // A blank token fails the check even with a valid expiry.
        prefs.authToken = "  "
        assertFalse(prefs.isLoggedIn())
    }
}
