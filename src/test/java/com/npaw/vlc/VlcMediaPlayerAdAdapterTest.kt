/*
 * Checks the ad adapter driven through ShadowMediaPlayer. It covers the event mapping with ad
 * break and quartile events, how quartiles advance and restart, the ad metrics and insertion type,
 * and unregistering. After unregistering, analytics fall silent while the app listener keeps every
 * engine event. Each test builds its own players, so no adapter state carries from one test to the
 * next.
 */
package com.npaw.vlc

import com.npaw.analytics.video.ads.AdAdapter.InsertionType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.videolan.libvlc.MediaPlayer.Event

@RunWith(RobolectricTestRunner::class)
class VlcMediaPlayerAdAdapterTest {

    @Test
    fun reportsTheAdBreakTheAdAndItsQuartiles() {
        val (player, engine) = enginePlayer(durationMs = 20_000)
        val appEvents = mutableListOf<Int>()
        val reported = VlcMediaPlayerAdAdapter(player, { appEvents += it.type }).reported()
        engine.send(Event.Opening)
        engine.send(Event.Playing)
        listOf(5_000L, 10_000, 15_000).forEach { engine.send(Event.TimeChanged, it) }
        engine.send(Event.Buffering)
        engine.send(Event.Paused)
        engine.send(Event.Playing)
        engine.send(Event.EncounteredError)
        engine.send(Event.EndReached)
        assertEquals(listOf(Event.Opening, Event.Playing, Event.TimeChanged, Event.TimeChanged, Event.TimeChanged,
            Event.Buffering, Event.Paused, Event.Playing, Event.EncounteredError, Event.EndReached), appEvents)
        // The break opens before start and closes after stop. Pause follows bufferBegin with no
        // bufferEnd, since no TimeChanged comes between Buffering and Paused.
        assertEquals(listOf("adBreakStart", "start", "join", "quartile 1", "quartile 2", "quartile 3",
            "bufferBegin", "pause", "resume", "error", "stop", "adBreakStop"), reported)
    }

    @Test
    fun firesOneQuartileAnEventAndCountsFromOneForTheNextAd() {
        val (player, engine) = enginePlayer(durationMs = 20_000)
        val reported = VlcMediaPlayerAdAdapter(player).reported()
        engine.send(Event.Playing)
        // 16 s of a 20 s ad is already past three quarters (15 s), yet only quartile 1 is expected
        // here and quartile 2 on the next change: one quartile per event.
        engine.send(Event.TimeChanged, 16_000)
        engine.send(Event.TimeChanged, 16_250)
        // Stopped closes both the ad and the break. The next Playing opens a new break, and 5 s
        // fires quartile 1 again, so the count restarts for each ad.
        engine.send(Event.Stopped)
        engine.send(Event.Playing)
        engine.send(Event.TimeChanged, 5_000)
        assertEquals(listOf("adBreakStart", "start", "join", "quartile 1", "quartile 2", "stop", "adBreakStop",
            "adBreakStart", "start", "join", "quartile 1"), reported)
    }

    @Test
    fun reportsTheAdsMetrics() {
        val (player, engine) = enginePlayer("https://example.com/ad.mp4", "Ad", 15_000, arrayOf(audioTrack, videoTrack(1_500_000)))
        // The time is set before the adapter exists, so the playhead is read from the player, not
        // from events: 2500 ms gives 2.5 s, and 15000 ms gives a duration of 15.0.
        engine.send(Event.TimeChanged, 2_500)
        with(VlcMediaPlayerAdAdapter(player, null, InsertionType.SERVER_SIDE)) {
            assertEquals(2.5, getPlayhead())
            assertEquals(15.0, getDuration())
            assertEquals(1_500_000L, getBitrate())
            assertEquals("https://example.com/ad.mp4", getResource())
            assertEquals("Ad", getTitle())
            assertEquals("ssai", getAdInsertionType())
            assertEquals("3.6.0", getPlayerVersion())
        }
        // Without an insertion type the adapter is expected to report client side.
        assertEquals("csai", VlcMediaPlayerAdAdapter(player).getAdInsertionType())
    }

    @Test
    fun reportsNothingAfterUnregisteringAndStillPassesEventsToTheApp() {
        val (contentPlayer, contentEngine) = enginePlayer()
        val (adPlayer, adEngine) = enginePlayer()
        val appEvents = mutableListOf<Int>()
        val reported = mutableListOf<String>()
        listOf(VlcMediaPlayerAdapter(contentPlayer) { appEvents += it.type },
            VlcMediaPlayerAdAdapter(adPlayer, { appEvents += it.type })).forEach {
            it.addEventListener { event -> reported += event }
            // Unregistering right after adding the listener means the Playing sent to each engine
            // must reach only the app listeners, once per adapter, with nothing reported.
            it.unregisterListeners()
        }
        contentEngine.send(Event.Playing)
        adEngine.send(Event.Playing)
        assertEquals(listOf(Event.Playing, Event.Playing), appEvents)
        assertEquals(emptyList<String>(), reported)
    }
}
