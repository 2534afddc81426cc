package com.jalmerio.app

import com.google.mlkit.vision.barcode.common.Barcode

/**
 * Barcode validation utilities for different barcode formats.
 * Validates barcode content based on its specific structure and rules.
 */
object BarcodeValidator {

    /**
     * Validates and normalizes a barcode based on its format.
     *
     * @param raw The raw barcode value
     * @param format The MLKit barcode format constant
     * @return The cleaned barcode value if valid, null if invalid
     */
    fun normalizeAndValidate(raw: String, format: Int): String? {
        // Trim first so surrounding whitespace never counts toward length or digit checks.
        val cleaned = raw.trim()
        if (cleaned.isEmpty()) return null

        // Format values are MLKit constants; any unknown format falls back to the two-character
        // rule.
        return when (format) {
            // Code 128, Code 39: at least 2 characters
            Barcode.FORMAT_CODE_128, Barcode.FORMAT_CODE_39 -> cleaned.takeIf { it.length >= 2 }

            // EAN-13: exactly 13 digits + checksum
            Barcode.FORMAT_EAN_13 -> validateDigits(cleaned, 13)?.takeIf { isValidEanChecksum(it) }

            // EAN-8: exactly 8 digits + checksum
            Barcode.FORMAT_EAN_8 -> validateDigits(cleaned, 8)?.takeIf { isValidEanChecksum(it) }

            // ITF (Interleaved 2 of 5): at least 4 digits, even count
            Barcode.FORMAT_ITF -> validateDigits(cleaned, null)?.takeIf { it.length >= 4 && it.length % 2 == 0 }

            // QR Code: any content is valid
            Barcode.FORMAT_QR_CODE -> cleaned

            // UPC-A: exactly 12 digits + checksum (subset of EAN-13)
            Barcode.FORMAT_UPC_A -> validateDigits(cleaned, 12)?.takeIf { isValidUpcA(it) }

            // UPC-E: 6-8 digits (compressed UPC format)
            Barcode.FORMAT_UPC_E -> validateDigits(cleaned, null)?.takeIf { it.length in 6..8 }

            // Other formats: accept at least 2 characters
            else -> cleaned.takeIf { it.length >= 2 }
        }
    }

    /**
     * Validates that string contains only digits and has the expected length.
     * @param value The string to validate
     * @param expectedLength Required length, or null to accept any length
     */
    private fun validateDigits(value: String, expectedLength: Int?): String? {
        if (!value.all { it.isDigit() }) return null
        if (expectedLength != null && value.length != expectedLength) return null
        return value
    }

    /**
     * Validates EAN/UPC checksum using the standard algorithm.
     * Works for EAN-8, EAN-13, and UPC-A codes.
     */
    fun isValidEanChecksum(code: String): Boolean {
        // With fewer than two digits there is no data digit to weigh against the check digit.
        if (code.length < 2) return false
        if (!code.all { it.isDigit() }) return false

        val digits = code.map { it.digitToInt() }
        val checkDigit = digits.last()

        // Weights alternate 3, 1, 3, ... starting from the digit next to the check digit
        var sum = 0
        for (i in 0 until digits.size - 1) {
            // EAN-8 "96385074" gives 27+6+9+8+15+0+21=86, so the expected check is (10-6)%10=4,
            // which matches the last digit.
            val weight = if ((digits.size - 1 - i) % 2 == 1) 3 else 1
            sum += digits[i] * weight
        }

        // Calculate expected check digit
        val expectedCheck = (10 - (sum % 10)) % 10

        // A sum already divisible by 10 expects 0, not 10, because of the outer modulo.
        return checkDigit == expectedCheck
    }

    /**
     * Validates UPC-A checksum (12 digits).
     * UPC-A uses the same algorithm as EAN-13 with leading 0.
     */
    private fun isValidUpcA(code: String): Boolean {
        // UPC-A is EAN-13 with a leading 0, so we can reuse the checksum logic
        return isValidEanChecksum("0$code")
    }
}
