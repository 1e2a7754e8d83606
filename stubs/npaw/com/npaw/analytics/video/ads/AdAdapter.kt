// Stand-in for the analytics SDK's ad adapter: the player adapter's rules plus ad breaks and
// quartiles. It is not the SDK's own code.
package com.npaw.analytics.video.ads

import com.npaw.analytics.video.player.PlayerAdapter

/**
 * Base ad adapter of the analytics SDK
 *
 * @param player player instance to monitor for ads
 */
open class AdAdapter<PlayerT>(player: PlayerT) : PlayerAdapter<PlayerT>(player) {

    enum class InsertionType(val value: String) {
        CLIENT_SIDE("csai"),
        SERVER_SIDE("ssai")
    }

    private var isBreakStarted = false

    open fun getAdInsertionType(): String? = null

    fun fireAdBreakStart() {
        if (!isBreakStarted) {
            isBreakStarted = true
            report("adBreakStart")
        }
    }

    fun fireAdBreakStop() {
        if (isBreakStarted) {
            isBreakStarted = false
            report("adBreakStop")
        }
    }

    /** Quartiles 1 to 3, at a quarter, half and three quarters of the ad */
    fun fireQuartile(quartile: Int) {
        if (isJoined && quartile in 1..3) report("quartile $quartile")
    }
}
