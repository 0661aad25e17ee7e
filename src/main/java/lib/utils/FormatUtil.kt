/*
 * Turns byte counts into readable size strings with 1024-based units, and formats integers with US
 * thousands separators.
 */
package lib.utils

import java.text.NumberFormat
import java.util.Locale

object FormatUtil {

    fun formatSize(bytes: Long): String {
        if (bytes < 1024) {
            return "$bytes bytes"
        } else if (bytes < 1024 * 1024) {
            // Kilobytes are cut to a whole number, so 1536 bytes gives 1 kb.
            val d = (1.0 * bytes / 1024).toInt()
            return "$d kb"
        } else if (bytes < 1024 * 1024 * 1024) {
            val d = (1.0 * bytes / (1024 * 1024))
            return "${d.format()} MB"
        } else if (bytes < 1024.toLong() * 1024.toLong() * 1024.toLong() * 1024.toLong()) {
            val d = (1.0 * bytes / (1024 * 1024 * 1024))
            return "" + d.format() + " GB"
        }
        return bytes.toString()
    }

    private fun Double.format(): String {
        // Cuts the text to at most two decimals instead of rounding, so 1.4567 gives 1.45; if
        // nothing matches, the full text is returned.
        val r = "\\d{0,4}\\.\\d{0,2}".toRegex().find(this.toString())
        if (r != null) {
            return r.value
        }
        return this.toString()
    }

    fun Int.toCommaString():String {
        return NumberFormat.getNumberInstance(Locale.US).format(this)
    }
}
