/*
 * Maps an integer barcode format code to a symbology name, and any unlisted code to "UNKNOWN".
 */
package com.jalmerio.app

object SymbologyMapper {
    fun fromBarcode(format: Int): String = when (format) {
        1 -> "CODE_128"
        2 -> "CODE_39"
        32 -> ""
        64 -> ""
        128 -> ""
        256 -> "QR_CODE"
        512 -> ""
        1024 -> ""
        else -> "UNKNOWN"
    }
}
