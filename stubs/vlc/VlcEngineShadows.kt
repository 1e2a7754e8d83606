// Stand-in for libVLC's native engine, which no JVM here can load: Robolectric shadows that answer
// the engine's native calls from values their caller sets, and send player events the way the
// engine does. libVLC's own Java classes run unchanged on top of them.
package stubs.vlc

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.IMedia

@Implements(LibVLC::class)
class ShadowLibVLC {
    companion object {
        /** What the engine reports as its version */
        var engineVersion = "3.6.0"

        @JvmStatic
        @Implementation
        fun version(): String = engineVersion
    }
}

@Implements(MediaPlayer::class)
class ShadowMediaPlayer {
    @RealObject
    private lateinit var player: MediaPlayer

    /**
     * The time moves only when the test sets it or sends TimeChanged, unlike libVLC, where it
     * advances as the media plays.
     */
    @get:Implementation
    var time = 0L

    @get:Implementation
    var isPlaying = false

    @get:Implementation
    var rate = 1f

    @get:Implementation
    var isSeekable = true

    /** Sends a player event as the engine does, arg1 being its number (the time for TimeChanged) */
    fun send(type: Int, arg1: Long = 0) {
        when (type) {
            MediaPlayer.Event.Playing -> isPlaying = true
            MediaPlayer.Event.Paused, MediaPlayer.Event.Stopped, MediaPlayer.Event.EndReached -> isPlaying = false
            MediaPlayer.Event.TimeChanged -> time = arg1
        }
        ReflectionHelpers.callInstanceMethod<Unit>(
            MediaPlayer::class.java.superclass, player, "dispatchEventFromNative",
            ClassParameter.from(Int::class.java, type),
            ClassParameter.from(Long::class.java, arg1),
            ClassParameter.from(Long::class.java, 0L),
            ClassParameter.from(Float::class.java, 0f),
            ClassParameter.from(String::class.java, null)
        )
        shadowOf(Looper.getMainLooper()).idle()
    }
}

@Implements(Media::class)
class ShadowMedia {
    var duration = -1L
    var tracks = arrayOf<IMedia.Track>()
    val metas = mutableMapOf<Int, String>()

    /**
     * Parsing always succeeds at once and ignores the flags, unlike libVLC, which opens the media
     * to read it.
     */
    @Implementation
    protected fun nativeParse(flags: Int) = true

    @Implementation
    protected fun nativeGetDuration() = duration

    @Implementation
    protected fun nativeGetTracks() = tracks

    @Implementation
    protected fun nativeGetMeta(id: Int) = metas[id]
}
