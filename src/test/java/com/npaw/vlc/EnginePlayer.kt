/*
 * Builds test fixtures. The main fixture is a libVLC MediaPlayer whose Media has its duration,
 * tracks and title preset through ShadowMedia. It comes paired with the ShadowMediaPlayer whose
 * send drives the player's events. Ready-made tracks are included, and reported lists an adapter's
 * events in the order it fires them.
 */
package com.npaw.vlc

import android.net.Uri
import com.npaw.analytics.video.player.PlayerAdapter
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.IMedia
import stubs.vlc.ShadowMedia
import stubs.vlc.ShadowMediaPlayer

/** A libVLC player on the engine stand-in playing one media, with the engine that drives it */
internal fun enginePlayer(
    uri: String = "https://example.com/video.mp4",
    title: String = "Video",
    durationMs: Long = 20_000,
    tracks: Array<IMedia.Track> = arrayOf(videoTrack(1_500_000)),
    parsed: Boolean = true
): Pair<MediaPlayer, ShadowMediaPlayer> {
    val libVLC = LibVLC(RuntimeEnvironment.getApplication())
    val media = Media(libVLC, Uri.parse(uri))
    Shadow.extract<ShadowMedia>(media).let {
        it.duration = durationMs
        it.tracks = tracks
        it.metas[IMedia.Meta.Title] = title
    }
    // With parsed false the Media is left unparsed, which readsOnlyWhatTheMediaGives relies on to
    // expect a null title.
    if (parsed) media.parse()
    val player = MediaPlayer(libVLC)
    player.media = media
    // The shadow of this very player is returned, so its send reaches whatever listener an adapter
    // later sets on the player.
    return player to Shadow.extract(player)
}

/**
 * Only the bitrate varies; the fixed 720 and 1280 give the 1280x720 size that the adapter tests
 * expect.
 */
internal fun videoTrack(bitrate: Int) =
    IMedia.VideoTrack("h264", "h264", 0, 0, 0, 0, bitrate, null, null, 720, 1280, 1, 1, 25, 1, 0, 0)

internal val audioTrack = IMedia.AudioTrack("aac", "aac", 0, 1, 0, 0, 128_000, null, null, 2, 44_100)

/** The events that the adapter reports from now on */
internal fun PlayerAdapter<*>.reported() = mutableListOf<String>().also { list -> addEventListener { list += it } }
