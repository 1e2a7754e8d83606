/*
 * Reports content playback from a VLC MediaPlayer to the player analytics base class. Construction
 * calls registerListeners, which sets an anonymous listener on the player. That listener forwards
 * every event to the optional caller listener and maps VLC event types to start, pause, buffer,
 * join, seek, error and stop calls; unregisterListeners swaps it for a lambda that only forwards
 * events. The getters read playback data from the player and its current media, and fall back to
 * the base class when there is no player or no media. lastPlayhead is shared between the listener
 * and getPlayhead, while lastTimeChanged is kept only by the listener to infer seeks.
 */
package com.npaw.vlc

import com.npaw.analytics.utils.Log.analytics
import com.npaw.analytics.video.player.PlayerAdapter
import com.npaw.core.util.StringUtil
import com.npaw.shared.extensions.Log
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.IMedia

/**
 * Adapter to use with an instance of VlcMediaPlayer
 *
 * @param player VlcMediaPlayer instance to monitor for videos
 */
@Suppress("unused")
class VlcMediaPlayerAdapter(
    player: MediaPlayer,
    private val eventListener: MediaPlayer.EventListener? = null
) : PlayerAdapter<MediaPlayer>(player) {

    /**
     * A new anonymous listener is built on every call, and setEventListener replaces the previous
     * one, so only the latest listener is active.
     */
    override fun registerListeners() {
        super.registerListeners()

        val monitor = object : MediaPlayer.EventListener {
            override fun onEvent(event: MediaPlayer.Event) {
                //Pass event to flows
                eventListener?.onEvent(event)

                when (event.type) {
                    //Reset last playhead value
                    MediaPlayer.Event.MediaChanged -> {
                        // Cleared so getPlayhead cannot report a position from the previous media.
                        lastPlayhead = null
                    }

                    //Fire stop
                    MediaPlayer.Event.Stopped -> {
                        // Cleared so the first TimeChanged after playback resumes has no previous
                        // time and cannot be read as a seek.
                        lastTimeChanged = null

                        waitForPostRollAndFireStop()
                    }

                    //Fire stop
                    MediaPlayer.Event.EndReached -> {
                        lastTimeChanged = null

                        waitForPostRollAndFireStop()
                    }

                    //Fire error
                    MediaPlayer.Event.EncounteredError -> {
                        //fire error if any
                        this@VlcMediaPlayerAdapter.fireError()
                    }

                    //Fire buffer begin
                    MediaPlayer.Event.Buffering -> {
                        this@VlcMediaPlayerAdapter.fireBufferBegin()
                    }

                    //Fire start and resume
                    MediaPlayer.Event.Playing -> {
                        // Playing fires start and resume; Opening fires start only.
                        this@VlcMediaPlayerAdapter.fireStart()
                        this@VlcMediaPlayerAdapter.fireResume()
                    }

                    //Fire pause
                    MediaPlayer.Event.Paused -> {
                        this@VlcMediaPlayerAdapter.firePause()
                    }

                    //Fire start
                    MediaPlayer.Event.Opening -> {
                        this@VlcMediaPlayerAdapter.fireStart()
                    }

                    //Fire join & buffer end
                    MediaPlayer.Event.TimeChanged -> {
                        // Null on the first TimeChanged after construction or after a stop or end;
                        // otherwise this is the absolute gap in ms from the previous event.
                        val timeDiff = lastTimeChanged?.let { Math.abs(it - event.timeChanged) }

                        //fire join if any
                        this@VlcMediaPlayerAdapter.fireJoin()

                        //fire buffer end if any
                        this@VlcMediaPlayerAdapter.fireBufferEnd()

                        //Firing seek based on the time difference of the current and previous event time change
                        // In case the timechange has significantly changed, we assume it is a seek
                        //(but is not always true)
                        if (timeDiff != null && timeDiff > 4000) {
                            // If the previous time was 10000 and the new one is 16000, the gap is
                            // 6000, which is over 4000, so a seek begins. A gap of 250, or any
                            // null gap, takes the else branch, so fireSeekEnd is called on each
                            // ordinary update.
                            this@VlcMediaPlayerAdapter.fireSeekBegin()
                        } else {
                            this@VlcMediaPlayerAdapter.fireSeekEnd()
                        }
                        // Saved after the comparison so the next event is measured against this
                        // one.
                        lastTimeChanged = event.timeChanged
                    }
                }
            }
        }

        player?.setEventListener(monitor)
    }

    /**
     * Keeps the caller's listener fed while analytics stops; with no caller listener, events are
     * dropped.
     */
    override fun unregisterListeners() {
        super.unregisterListeners()

        // Keep passing events to the given listener only
        player?.setEventListener { eventListener?.onEvent(it) }
    }

    /**
     * Cached after the first use; if the reflective lookup of the static version() throws, the
     * code falls back to a direct call.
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

    override fun getAdapterVersion(): String {
        return "7.3.9"
    }

    override fun getPlayerVersion(): String? {
        return this.libVLCVersion
    }

    /**
     * Returns the first positive bitrate among the Video tracks, or the base value if none
     * qualifies.
     */
    override fun getBitrate(): Long? {
        return player?.let { player ->
            player.getMediaIfHasMedia()?.let { media ->
                for (i in 0 until media.trackCount) {
                    media.getTrack(i).apply {
                        if (type == IMedia.Track.Type.Video) {
                            bitrate.toLong().takeIf { it > 0 }?.let {
                                return@getBitrate it
                            }
                        }
                    }
                }
                return super.getBitrate()
            }
        } ?: super.getBitrate()
    }

    /**
     * Converts ms to seconds; the base value is used only with no player or no media.
     */
    override fun getDuration(): Double? {
        return player?.let { player ->
            player.getMediaIfHasMedia()?.let { media ->
                return (media.duration / 1000.0)
            }
        } ?: super.getDuration()
    }

    /**
     * A positive time such as 12500 ms becomes 12.5 and is saved. A time of 0 or less returns the
     * saved value, or the base value if nothing is saved.
     */
    override fun getPlayhead(): Double? {
        player?.let { player ->
            player.time.takeIf { it > 0 }?.let { time ->
                return (time / 1000.0).also { lastPlayhead = it }
            }
        }
        return lastPlayhead ?: super.getPlayhead()
    }

    /**
     * A player that is not playing reports 0.0 whatever its rate. Otherwise the VLC rate is
     * reported, which is 1.0 at normal speed. The base value is used only when there is no player.
     */
    override fun getPlayRate(): Double? {
        return player?.let {
            if (!it.isPlaying) {
                return 0.0
            }
            return player?.rate?.toDouble()
        } ?: super.getPlayRate()
    }

    /**
     * Uses the first track that is both of Video type and an IMedia.VideoTrack, without skipping
     * zero bitrates. A non-positive bitrate is passed to StringUtil.rendition as 0.0.
     */
    override fun getRendition(): String? {
        return player?.let { player ->
            player.getMediaIfHasMedia()?.let { media ->
                //Look for video tracks
                for (i in 0 until media.trackCount) {
                    media.getTrack(i).apply {
                        if (type == IMedia.Track.Type.Video && this is IMedia.VideoTrack) {
                            return StringUtil.rendition(
                                width,
                                height,
                                bitrate.takeIf { it > 0 }?.toDouble() ?: 0.0)
                        }
                    }
                }
                return super.getRendition()
            }
        } ?: super.getRendition()
    }

    /**
     * A player that is not seekable is reported as live. The return inside let means the base
     * value is used only when there is no player.
     */
    override fun isLive(): Boolean? {
        return player?.let { player ->
            return !player.isSeekable
        } ?: super.isLive()
    }

    override fun getResource(): String? {
        return player?.let { player ->
            player.getMediaIfHasMedia()?.let {
                it.uri?.toString()
            }
        } ?: super.getResource()
    }

    /**
     * A title is reported only for parsed media; unparsed media yields null, so the base title is
     * used.
     */
    override fun getTitle(): String? {
        return player?.let { player ->
            player.getMediaIfHasMedia()?.let {
                if (it.isParsed) it.getMeta(IMedia.Meta.Title) else null
            }
        } ?: super.getTitle()
    }

    /**
     * Last known playhead in seconds
     */
    private var lastPlayhead: Double? = null

    /**
     * Time of the previous time change event in ms
     */
    private var lastTimeChanged: Long? = null

    /**
     * This init is the last block, so lastPlayhead and lastTimeChanged are already initialized
     * before the listener is attached.
     */
    init {
        registerListeners()
    }
}
