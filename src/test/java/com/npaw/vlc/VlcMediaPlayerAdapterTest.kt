/*
 * Checks the content adapter driven through ShadowMediaPlayer. It covers which analytics events
 * each engine event yields while the app listener still gets every one, and the metrics read from
 * player and media. It also covers the more-than-four-seconds seek rule, how the playhead survives
 * a zero time, and null metrics when the media lacks data. Events are recorded through reported,
 * which sees only events fired after it is called.
 */
package com.npaw.vlc

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.MediaPlayer.Event

@RunWith(RobolectricTestRunner::class)
class VlcMediaPlayerAdapterTest {

    @Test
    fun reportsPlaybackAndPassesEveryEventToTheApp() {
        val (player, engine) = enginePlayer()
        val appEvents = mutableListOf<Int>()
        val reported = VlcMediaPlayerAdapter(player) { appEvents += it.type }.reported()
        val events = listOf(Event.Opening, Event.Playing, Event.TimeChanged, Event.Buffering, Event.TimeChanged,
            Event.Paused, Event.Playing, Event.EncounteredError, Event.EndReached)
        // Every event carries 1000 as arg1, so each TimeChanged lands at the same 1 s and no jump
        // reads as a seek; the TimeChanged after Buffering ends the buffering.
        events.forEach { engine.send(it, 1_000) }
        assertEquals(events, appEvents)
        assertEquals(listOf("start", "join", "bufferBegin", "bufferEnd", "pause", "resume", "error", "stop"), reported)
        // After EndReached's stop, a new Playing starts a fresh view, and Stopped ends it just as
        // EndReached did.
        engine.send(Event.Playing)
        engine.send(Event.Stopped)
        assertEquals(listOf("start", "stop"), reported.takeLast(2))
    }

    @Test
    fun reportsThePlayersMetrics() {
        val (player, engine) = enginePlayer(uri = "https://example.com/movie.mp4", title = "Movie", durationMs = 90_000)
        // A media that cannot seek is expected to be reported as live.
        engine.isSeekable = false
        val adapter = VlcMediaPlayerAdapter(player)
        engine.send(Event.Playing)
        engine.send(Event.TimeChanged, 12_500)
        with(adapter) {
            assertEquals(12.5, getPlayhead())
            assertEquals(90.0, getDuration())
            assertEquals(1_500_000L, getBitrate())
            // The rendition joins the track's size to its 1,500,000 bps, written as 1.5 Mbps to
            // one decimal.
            assertEquals("1280x720@1.5Mbps", getRendition())
            assertEquals(1.0, getPlayRate())
            assertEquals(true, isLive())
            assertEquals("https://example.com/movie.mp4", getResource())
            assertEquals("Movie", getTitle())
            assertEquals("3.6.0", getPlayerVersion())
        }
        engine.send(Event.Paused)
        // Paused makes the expected play rate 0.0 even though the shadow's rate stays at 1.
        assertEquals(0.0, adapter.getPlayRate())
    }

    @Test
    fun seeksAreJumpsOfMoreThanFourSecondsBetweenTimeChanges() {
        val (player, engine) = enginePlayer()
        val reported = VlcMediaPlayerAdapter(player).reported()
        engine.send(Event.Playing)
        // 30 to 34 s is exactly four seconds and is no seek; 34 to 40 s is six, which begins one,
        // and the small step to 40.25 s ends it.
        engine.send(Event.TimeChanged, 30_000)
        engine.send(Event.TimeChanged, 34_000)
        engine.send(Event.TimeChanged, 40_000)
        engine.send(Event.TimeChanged, 40_250)
        engine.send(Event.Stopped)
        engine.send(Event.Playing)
        // The new view's 1 s time is 39 s behind the last one, yet the test expects only start and
        // join from it, no seek.
        engine.send(Event.TimeChanged, 1_000)
        assertEquals(listOf("start", "join", "seekBegin", "seekEnd", "stop", "start", "join"), reported)
    }

    @Test
    fun keepsThePlayheadWhileTheTimeIsZeroUntilTheMediaChanges() {
        val (player, engine) = enginePlayer()
        val adapter = VlcMediaPlayerAdapter(player)
        engine.send(Event.TimeChanged, 8_000)
        assertEquals(8.0, adapter.getPlayhead())
        // Setting time directly sends no event. A zero time keeps the last playhead of 8 s, and
        // only MediaChanged clears it to null.
        engine.time = 0
        assertEquals(8.0, adapter.getPlayhead())
        engine.send(Event.MediaChanged)
        assertNull(adapter.getPlayhead())
    }

    @Test
    fun readsOnlyWhatTheMediaGives() {
        // The expected bitrate skips the zero-bitrate track and gives 800000. The expected
        // rendition has no bitrate part, which is how StringUtil.rendition writes a bitrate of 0.
        val (player, _) = enginePlayer(tracks = arrayOf(audioTrack, videoTrack(0), videoTrack(800_000)), parsed = false)
        with(VlcMediaPlayerAdapter(player)) {
            assertEquals(800_000L, getBitrate())
            assertEquals("1280x720", getRendition())
            assertNull(getTitle())
        }
        // A player with no media at all: each media-based metric is expected to be null rather
        // than fail.
        with(VlcMediaPlayerAdapter(MediaPlayer(LibVLC(RuntimeEnvironment.getApplication())))) {
            assertNull(getBitrate())
            assertNull(getDuration())
            assertNull(getRendition())
            assertNull(getResource())
            assertNull(getTitle())
        }
    }
}
