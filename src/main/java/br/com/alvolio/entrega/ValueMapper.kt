/*
 * Packs several one-argument functions into one class and picks the behaviour by kind. The
 * companion holds one shared instance per kind, and OriginWhitelist.classify uses percentDecode as
 * its regex replacement.
 */
package br.com.alvolio.entrega

import java.net.HttpURLConnection

/** Funções de um argumento, escolhidas por [kind]. */
class ValueMapper(val kind: Int) : (Any?) -> Any? {
    override fun invoke(arg: Any?): Any? = when (kind) {
        0 -> {
            val match = arg as MatchResult
            // Turns the two hex digits of a %XX match into one char, so "%2F" gives "/".
            match.groupValues[1].toInt(16).toChar().toString()
        }

        1 -> (arg as TileTarget).offset

        2 -> (arg as TileTarget).tileZ

        3 -> (arg as TileTarget).tileX

        4 -> (arg as TileTarget).tileY

        5 -> {
            arg as HttpURLConnection
            Unit
        }

        // Wraps the number to a byte and prints it as two lowercase hex digits, so 255 and -1 both
        // give "ff".
        6 -> String.format("%02x", (arg as Number).toByte())

        7 -> String.format("%02x", (arg as Number).toByte())

        8 -> (arg as SortedTileTarget).offset

        9 -> (arg as SortedTileTarget).tileZ

        10 -> (arg as SortedTileTarget).tileX

        11 -> (arg as SortedTileTarget).tileY

        else -> {
            // Every other kind, including the 12 used by toQuestionMark, returns "?" once arg
            // casts to String.
            arg as String
            "?"
        }
    }

    companion object {
        val percentDecode = ValueMapper(0)
        val tileOffset = ValueMapper(1)
        val tileZ = ValueMapper(2)
        val tileX = ValueMapper(3)
        val tileY = ValueMapper(4)
        val ignoreConnection = ValueMapper(5)
        val hexByte = ValueMapper(6)
        val hexOctet = ValueMapper(7)
        val sortedTileOffset = ValueMapper(8)
        val sortedTileZ = ValueMapper(9)
        val sortedTileX = ValueMapper(10)
        val sortedTileY = ValueMapper(11)
        val toQuestionMark = ValueMapper(12)
    }
}
