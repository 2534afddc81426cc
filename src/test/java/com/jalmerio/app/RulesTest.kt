/*
 * Plain JUnit checks, with no Android runtime, of the rules that scanning and pairing rest on:
 * per-format barcode validation, confirmation by repeated equal reads, deduplication, the pairing
 * QR's JSON, and server URL cleanup with friendly error texts. The two timed tests use real
 * sleeps.
 */
package com.jalmerio.app

import java.io.IOException
import java.net.SocketTimeoutException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that scanning and pairing rest on. */
class RulesTest {

    @Test
    fun validatorAppliesEachFormatsRule() {
        // Each triple is a format number, a raw read and the expected normalized value, with null
        // meaning rejected. Check digits follow the EAN/UPC sum: the first twelve digits of
        // 4006381333931, weighted 1,3,1,3…, sum to 89, so the check digit is 1 and a final 2
        // fails. Format 4 gets the same two-character minimum as formats 1 and 2.
        val cases = listOf(
            Triple(1, " AB ", "AB"), Triple(1, "A", null), Triple(2, "A", null),
            Triple(32, "4006381333931", "4006381333931"), Triple(32, "4006381333932", null),
            Triple(32, "400638133393", null), Triple(32, "40063813339a1", null),
            Triple(64, "96385074", "96385074"), Triple(64, "96385075", null),
            Triple(128, "1234", "1234"), Triple(128, "12345", null), Triple(128, "12", null),
            Triple(256, " any text ", "any text"),
            Triple(512, "036000291452", "036000291452"), Triple(512, "036000291453", null),
            Triple(1024, "123456", "123456"), Triple(1024, "12345", null), Triple(1024, "123456789", null),
            Triple(4, "AB", "AB"), Triple(4, "A", null), Triple(256, "   ", null)
        )
        for ((format, raw, expected) in cases) {
            assertEquals("$format '$raw'", expected, BarcodeValidator.normalizeAndValidate(raw, format))
        }
        // Thirteen zeros sum to 0, so check digit 0 passes, while a single digit fails on length.
        assertTrue(BarcodeValidator.isValidEanChecksum("0000000000000"))
        assertFalse(BarcodeValidator.isValidEanChecksum("7"))
    }

    @Test
    fun confirmationNeedsEqualReadsWithinTheWindow() {
        // Two equal reads within 200 ms confirm. The third A starts a new count and B resets it.
        // After the 300 ms pause the earlier A no longer counts, so only the A after it confirms.
        val confirmation = ScanConfirmation(2, 200L)
        assertFalse(confirmation.onRead("A"))
        assertTrue(confirmation.onRead("A"))
        assertFalse(confirmation.onRead("A"))
        assertFalse(confirmation.onRead("B"))
        assertFalse(confirmation.onRead("A"))
        Thread.sleep(300)
        assertFalse(confirmation.onRead("A"))
        assertTrue(confirmation.onRead("A"))

        val three = ScanConfirmation()
        assertFalse(three.onRead("C"))
        assertFalse(three.onRead("C"))
        assertTrue(three.onRead("C"))
    }

    @Test
    fun deduperRejectsEmptyBurstsAndRepeatsWithinCooldown() {
        // The same code within 100 ms is a BURST and within 800 ms a DUPLICATE, while B2 passes at
        // once. The last A1 comes about 850 ms after A1 was accepted.
        val deduper = ScanDeduper(burstIntervalMs = 100L, sameCodeCooldownMs = 800L)
        assertEquals(DedupeResult.Rejected(DedupeReason.EMPTY), deduper.tryAccept("  "))
        assertEquals(DedupeResult.Accepted, deduper.tryAccept(" A1 "))
        assertEquals(DedupeResult.Rejected(DedupeReason.BURST), deduper.tryAccept("A1"))
        assertEquals(DedupeResult.Accepted, deduper.tryAccept("B2"))
        Thread.sleep(150)
        assertEquals(DedupeResult.Rejected(DedupeReason.DUPLICATE), deduper.tryAccept("A1"))
        Thread.sleep(700)
        assertEquals(DedupeResult.Accepted, deduper.tryAccept("A1"))
        deduper.clear()
        assertEquals(DedupeResult.Accepted, deduper.tryAccept("B2"))
    }

    @Test
    fun pairingConfigReadsTheQrJson() {
        // A missing port falls back to 8765, and a missing token or non-JSON text gives null.
        assertEquals(PairingConfig("pc.local", 9000, "t"),
            PairingConfig.fromJson(""" {"host":"pc.local","port":9000,"token":"t"} """))
        assertEquals(8765, PairingConfig.fromJson("""{"host":"pc.local","token":"t"}""")!!.port)
        assertNull(PairingConfig.fromJson("""{"host":"pc.local"}"""))
        assertNull(PairingConfig.fromJson("just some text"))
        val config = PairingConfig("pc.local", 9000, "t")
        assertEquals(config, PairingConfig.fromJson(config.toJson()))
        assertEquals("ws://pc.local:9000", config.toWsUrl())
    }

    @Test
    fun serverUrlIsNormalizedAndErrorsMadeFriendly() {
        assertEquals("http://example.com/public_html", ServerUrlHelper.normalize("  example.com/public_html "))
        assertEquals("HTTP://example.com", ServerUrlHelper.normalize("HTTP://example.com"))
        assertEquals("", ServerUrlHelper.normalize("   "))

        // An unmatched message passes through unchanged, and a null error gives the generic text.
        fun friendly(message: String?) = ServerUrlHelper.friendlyError(IOException(message))
        assertTrue(friendly("Failed to connect to /127.0.0.1:1").startsWith("Cannot reach server."))
        assertTrue(ServerUrlHelper.friendlyError(SocketTimeoutException("timeout")).startsWith("Server timeout."))
        assertTrue(friendly("Trust anchor for certification path not found").startsWith("Use http://"))
        assertTrue(friendly("Invalid request method").startsWith("Server rejected login."))
        assertEquals("Something else", friendly("Something else"))
        assertEquals("Login failed", ServerUrlHelper.friendlyError(null))
    }
}
