// Stand-in for the analytics SDK's player adapter: it keeps the SDK's event rules and hands each
// event it lets through to the listeners that the app adds. It is not the SDK's own code.
package com.npaw.analytics.video.player

/**
 * Base adapter of the analytics SDK
 *
 * @param player player instance to monitor
 */
open class PlayerAdapter<PlayerT>(player: PlayerT) {

    /** Receives each event that the adapter reports, as the SDK's collector would */
    fun interface EventListener {
        fun onEvent(event: String)
    }

    var player: PlayerT? = player

    private val eventListeners = mutableListOf<EventListener>()

    private var isStarted = false
    /** Whether the view has joined, which the ad quartiles wait for */
    protected var isJoined = false
        private set
    private var isPaused = false
    private var isBuffering = false
    private var isSeeking = false

    fun addEventListener(listener: EventListener) {
        eventListeners += listener
    }

    protected fun report(event: String) {
        eventListeners.forEach { it.onEvent(event) }
    }

    open fun registerListeners() {}

    open fun unregisterListeners() {}

    open fun getPlayerName(): String? = null
    open fun getPlayerVersion(): String? = null
    open fun getAdapterVersion(): String? = null
    open fun getPlayhead(): Double? = null
    open fun getDuration(): Double? = null
    open fun getBitrate(): Long? = null
    open fun getRendition(): String? = null
    open fun getPlayRate(): Double? = null
    open fun isLive(): Boolean? = null
    open fun getResource(): String? = null
    open fun getTitle(): String? = null

    fun fireStart() {
        if (!isStarted) {
            isStarted = true
            report("start")
        }
    }

    fun fireJoin() {
        if (isStarted && !isJoined) {
            isJoined = true
            report("join")
        }
    }

    fun firePause() {
        if (isJoined && !isPaused) {
            isPaused = true
            report("pause")
        }
    }

    fun fireResume() {
        if (isPaused) {
            isPaused = false
            report("resume")
        }
    }

    fun fireBufferBegin() {
        if (isJoined && !isBuffering) {
            isBuffering = true
            report("bufferBegin")
        }
    }

    fun fireBufferEnd() {
        if (isBuffering) {
            isBuffering = false
            report("bufferEnd")
        }
    }

    fun fireSeekBegin() {
        if (isJoined && !isSeeking) {
            isSeeking = true
            report("seekBegin")
        }
    }

    fun fireSeekEnd() {
        if (isSeeking) {
            isSeeking = false
            report("seekEnd")
        }
    }

    fun fireError() {
        report("error")
    }

    fun fireStop() {
        if (isStarted) {
            isStarted = false
            isJoined = false
            isPaused = false
            isBuffering = false
            isSeeking = false
            report("stop")
        }
    }

    /** No ad adapter is linked to wait for a post-roll, so the view stops at once */
    fun waitForPostRollAndFireStop() {
        fireStop()
    }
}
