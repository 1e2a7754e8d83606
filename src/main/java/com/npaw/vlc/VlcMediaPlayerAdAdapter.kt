/*
 * Feeds ad playback from a VLC MediaPlayer into the ad analytics base class. Construction calls
 * registerListeners, which creates an inner monitor; the monitor installs itself as the player's
 * listener, forwards each event to the optional caller listener, and maps VLC event types to
 * start, pause, buffer, join, quartile, error and stop calls. The getters read bitrate, duration,
 * playhead, resource and title from the player's current media, and fall back to the base class
 * when there is no player or no media. The monitor and the getters share lastPlayhead, and the
 * monitor also advances nextQuartileToFire, resetting it to 1 on stop or end.
 */
package com.npaw.vlc

import com.npaw.analytics.utils.Log.analytics
import com.npaw.analytics.video.ads.AdAdapter
import com.npaw.shared.extensions.Log
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.IMedia

/**
 * An Ad Adapter implementation class to use
 * with an instance of VLC MediaPlayer
 *
 * @param player VLC MediaPlayer instance to monitor for ads
 */
@Suppress("unused")
class VlcMediaPlayerAdAdapter(
    player: MediaPlayer,
    private val eventListener: MediaPlayer.EventListener? = null,
    private val adsInsertionType: AdAdapter.InsertionType? = null
) : AdAdapter<MediaPlayer>(player) {

    /**
     * The monitor is not kept in a field. Its init calls setEventListener, which replaces any
     * listener already on the player, so calling this again leaves only the newest monitor
     * attached.
     */
    override fun registerListeners() {
        super.registerListeners()

        // With a null player no monitor is created, so no ad events are reported.
        player?.let {
            VlcMediaPlayerAdMonitor(
                player = it,
                eventListener = eventListener
            )
        }
    }

    /**
     * Replaces the monitor with a lambda that only forwards events, so analytics stops while the
     * caller's listener keeps receiving events. With no caller listener, events are dropped.
     */
    override fun unregisterListeners() {
        super.unregisterListeners()

        // Keep passing events to the given listener only
        player?.setEventListener { eventListener?.onEvent(it) }
    }

    /**
     * Resolved once on first use and then cached. The static version() is looked up by reflection,
     * and if any step throws, the code falls back to a direct call.
     */
    private val libVLCVersion: String by lazy {
        try {
            val clazz = Class.forName("org.videolan.libvlc.LibVLC") //Get VLC class through reflection
            val method = clazz.getDeclaredMethod("version") //Get the version method
            method.invoke(null) as String //Call the version method
        } catch (e: Throwable) {
            Log.analytics.verbose("Failed to get VLC version through reflection")
            LibVLC.version()
        }
    }

    override fun getPlayerName(): String? {
        return "VLCMediaPlayer"
    }

    /**
     * Uses the insertion type given to the constructor; with null it reports
     * InsertionType.CLIENT_SIDE.value.
     */
    override fun getAdInsertionType(): String {
        return this.adsInsertionType?.value ?: InsertionType.CLIENT_SIDE.value
    }

    override fun getAdapterVersion(): String {
        return "7.3.9"
    }

    override fun getPlayerVersion(): String? {
        return this.libVLCVersion
    }

    /**
     * Returns the bitrate of the first Video track whose bitrate is above zero; other track types
     * and zero bitrates are skipped. The labeled return leaves getBitrate from inside the nested
     * lambdas.
     */
    override fun getBitrate(): Long? {
        return player?.let { player ->
            player.getAdMediaIfHasMedia()?.let { media ->
                for (i in 0 until media.trackCount) {
                    media.getTrack(i).apply {
                        if (type == IMedia.Track.Type.Video) {
                            bitrate.toLong().takeIf { it > 0 }?.let {
                                return@getBitrate it
                            }
                        }
                    }
                }
                // Reached when media exists but no video track had a positive bitrate.
                return super.getBitrate()
            }
        } ?: super.getBitrate()
    }

    /**
     * Duration is in ms and is converted to seconds, for example 30000 becomes 30.0. Because the
     * return sits inside let, whatever duration the media holds is returned; the base value is
     * used only with no player or no media.
     */
    override fun getDuration(): Double? {
        return player?.let { player ->
            player.getAdMediaIfHasMedia()?.let { media ->
                return (media.duration / 1000.0)
            }
        } ?: super.getDuration()
    }

    /**
     * Only a positive player.time is used: 12500 ms becomes 12.5 and is saved. A time of 0 or less
     * returns the saved value, and the base playhead is used only while nothing is saved.
     */
    override fun getPlayhead(): Double? {
        player?.let { player ->
            player.time.takeIf { it > 0 }?.let { time ->
                return (time / 1000.0).also { lastPlayhead = it }
            }
        }
        return lastPlayhead ?: super.getPlayhead()
    }

    override fun getResource(): String? {
        return player?.let { player ->
            player.getAdMediaIfHasMedia()?.let { media ->
                media.uri?.toString()
            }
        } ?: super.getResource()
    }

    /**
     * The title is read only once the media reports it is parsed. An unparsed media, or a null uri
     * in getResource, falls through to the base value.
     */
    override fun getTitle(): String? {
        return player?.let { player ->
            player.getAdMediaIfHasMedia()?.let { media ->
                if (media.isParsed) media.getMeta(IMedia.Meta.Title) else null
            }
        } ?: super.getTitle()
    }

    /**
     * Last known playhead in seconds
     */
    private var lastPlayhead: Double? = null

    /**
     * Next quartile to fire
     */
    private var nextQuartileToFire = 1

    /** VLC MediaPlayer event listener */
    private inner class VlcMediaPlayerAdMonitor(
        player: MediaPlayer,
        private val eventListener: MediaPlayer.EventListener? = null
    ) : MediaPlayer.EventListener {

        /** Registration of Player events */
        init {
            player.setEventListener(this)
        }

        /**
         * The caller's listener gets every event first, including types the when below does not
         * handle.
         */
        override fun onEvent(event: MediaPlayer.Event) {
            //Pass event to flows
            eventListener?.onEvent(event)

            when (event.type) {
                //Reset last playhead value
                MediaPlayer.Event.MediaChanged -> {
                    // Cleared so getPlayhead cannot report a position carried over from the
                    // previous media.
                    lastPlayhead = null
                }

                //Fire stop
                MediaPlayer.Event.Stopped,
                MediaPlayer.Event.EndReached -> {
                    fireStop()
                    fireAdBreakStop()

                    // Reset so the next ad starts again from the first quartile.
                    nextQuartileToFire = 1
                }

                //Fire error
                MediaPlayer.Event.EncounteredError -> {
                    //fire error if any
                    this@VlcMediaPlayerAdAdapter.fireError()
                }

                //Fire buffer begin
                MediaPlayer.Event.Buffering -> {
                    this@VlcMediaPlayerAdAdapter.fireBufferBegin()
                }

                //Fire ad break start, start and resume
                MediaPlayer.Event.Playing -> {
                    // Playing fires break start, start and resume each time it arrives; Opening
                    // fires only break start and start.
                    this@VlcMediaPlayerAdAdapter.fireAdBreakStart()
                    this@VlcMediaPlayerAdAdapter.fireStart()
                    this@VlcMediaPlayerAdAdapter.fireResume()
                }

                //Fire pause
                MediaPlayer.Event.Paused -> {
                    this@VlcMediaPlayerAdAdapter.firePause()
                }

                //Fire ad break start & start
                MediaPlayer.Event.Opening -> {
                    this@VlcMediaPlayerAdAdapter.fireAdBreakStart()
                    this@VlcMediaPlayerAdAdapter.fireStart()
                }

                //Fire join & buffer end
                MediaPlayer.Event.TimeChanged -> {
                    //fire join if any
                    this@VlcMediaPlayerAdAdapter.fireJoin()

                    //fire buffer end if any
                    this@VlcMediaPlayerAdAdapter.fireBufferEnd()

                    //fire quartiles
                    this@VlcMediaPlayerAdAdapter.player?.getAdMediaIfHasMedia()?.duration?.let { duration ->
                        val timeRelative: Double = event.timeChanged.toDouble() / duration.toDouble()
                        // With a duration of 20000 ms and a timeChanged of 5200, the ratio is
                        // 0.26, which is at least 0.25, so quartile 1 fires and the counter
                        // becomes 2. Only one quartile fires per event, so a jump past several
                        // thresholds is caught up over the following events.
                        val quartileRelative: Double = nextQuartileToFire / 4.0

                        if (timeRelative >= quartileRelative) {
                            this@VlcMediaPlayerAdAdapter.fireQuartile(nextQuartileToFire++)
                        }
                    }
                }
            }
        }
    }

    /**
     * This init comes after both field initializers, which run in textual order, so the shared
     * fields are set before the listener can run.
     */
    init {
        registerListeners()
    }
}
