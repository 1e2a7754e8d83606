/*
 * Runs a content scenario and an ad scenario end to end. Each builds a player with enginePlayer,
 * wraps it in an adapter whose app listener prints raw event types, and adds a listener that
 * prints analytics events. It then sends a scripted sequence through the ShadowMediaPlayer and
 * prints the adapter's metrics. The shared end step sends EndReached, unregisters, then sends one
 * more event to show what still arrives.
 */
package com.npaw.vlc

import com.npaw.analytics.video.ads.AdAdapter
import com.npaw.analytics.video.player.PlayerAdapter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.MediaPlayer.Event
import stubs.vlc.ShadowMediaPlayer

/**
 * Example: the host's part. Builds a libVLC player on the engine stand-in, attaches both adapters,
 * plays events and prints what the analytics received. Run with `mvn -B -q test -Dtest=VlcExample`.
 */
@RunWith(RobolectricTestRunner::class)
class VlcExample {

    private fun attach(adapter: PlayerAdapter<MediaPlayer>) = adapter.addEventListener { println("  analytics received: $it") }

    /**
     * The Opening sent after unregisterListeners shows what still gets through: the adapter tests
     * expect the app listener to keep receiving events while no analytics event is reported.
     */
    private fun end(adapter: PlayerAdapter<MediaPlayer>, engine: ShadowMediaPlayer) {
        engine.send(Event.EndReached)
        adapter.unregisterListeners()
        println("after unregisterListeners:")
        engine.send(Event.Opening)
    }

    private val appListener = MediaPlayer.EventListener { println("app listener got event ${it.type}") }

    @Test
    fun content() {
        val (player, engine) = enginePlayer("https://example.com/movie.mp4", "Movie", 90_000)
        val adapter = VlcMediaPlayerAdapter(player, appListener)
        attach(adapter)
        engine.send(Event.Opening)
        engine.send(Event.Playing)
        engine.send(Event.TimeChanged, 1_000)
        engine.send(Event.TimeChanged, 1_250)
        // The jump from 1.25 s to 30 s is more than four seconds, so by the seek rule the adapter
        // tests check it begins a seek, which the small step to 30.25 s then ends.
        engine.send(Event.TimeChanged, 30_000)
        engine.send(Event.TimeChanged, 30_250)
        engine.send(Event.Buffering)
        engine.send(Event.TimeChanged, 30_500)
        engine.send(Event.Paused)
        // Asked while paused, so by reportsThePlayersMetrics the printed rate is 0.0.
        println("paused: play rate ${adapter.getPlayRate()}")
        engine.send(Event.Playing)
        with(adapter) {
            println("player ${getPlayerName()} ${getPlayerVersion()}, adapter ${getAdapterVersion()}")
            println("playhead ${getPlayhead()} s, duration ${getDuration()} s, bitrate ${getBitrate()}, rendition ${getRendition()}")
            println("play rate ${getPlayRate()}, live ${isLive()}, resource ${getResource()}, title ${getTitle()}")
        }
        end(adapter, engine)
    }

    @Test
    fun ad() {
        val (player, engine) = enginePlayer("https://example.com/ad.mp4", "Ad", 20_000)
        val adapter = VlcMediaPlayerAdAdapter(player, appListener, AdAdapter.InsertionType.SERVER_SIDE)
        attach(adapter)
        engine.send(Event.Opening)
        engine.send(Event.Playing)
        // Against the 20 s ad, 5, 10 and 15 s each cross the next quarter and give quartiles 1 to
        // 3; 20 s finds none left, as only 1 to 3 are reported.
        for (time in 5_000L..20_000L step 5_000) engine.send(Event.TimeChanged, time)
        with(adapter) {
            println("player ${getPlayerName()} ${getPlayerVersion()}, adapter ${getAdapterVersion()}, insertion ${getAdInsertionType()}")
            println("playhead ${getPlayhead()} s, duration ${getDuration()} s, bitrate ${getBitrate()}")
            println("resource ${getResource()}, title ${getTitle()}")
        }
        end(adapter, engine)
    }
}
