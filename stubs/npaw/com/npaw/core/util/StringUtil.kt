// Stand-in for the analytics SDK's string helpers. It is not the SDK's own code.
package com.npaw.core.util

import java.util.Locale

object StringUtil {
    /** A readable rendition such as 1280x720@1.5Mbps; a bitrate of 0 is left out */
    fun rendition(width: Int, height: Int, bitrate: Double): String {
        val size = "${width}x$height"
        if (bitrate <= 0) return size
        val (value, unit) = when {
            bitrate >= 1e6 -> bitrate / 1e6 to "Mbps"
            bitrate >= 1e3 -> bitrate / 1e3 to "Kbps"
            else -> bitrate to "bps"
        }
        return "$size@${String.format(Locale.US, "%.1f", value)}$unit"
    }
}
