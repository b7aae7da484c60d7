// Stands in for the host's sound playback (audio.SoundManager, audio.SoundHandle): no audio device here, so a sound is a
// handle that plays for the host clock's time (loops until stopped); every play is logged when the trace is on.
package audio

import rs.core.LogSink
import rs.core.Trace
import time.Clock

class SoundHandle(val name: String, val loop: Boolean = false) {
    var isPlaying: Boolean = false
        private set
    var startTime: Long = 0L
        private set

    fun play() {
        isPlaying = true
        startTime = Clock.currentTimeMillis()
        if (Trace.enabled) LogSink.write("sound: $name")
    }

    fun stop() {
        isPlaying = false
    }
}

class SoundManager {
    val played = ArrayList<String>()

    fun createSound(name: String): SoundHandle = SoundHandle(name)

    fun play(sound: SoundHandle) {
        played.add(sound.name)
        sound.play()
    }

    fun play(name: String, loop: Boolean = false): SoundHandle {
        val sound = SoundHandle(name, loop)
        play(sound)
        return sound
    }

    /** Plays the sound after delayMs of host time. */
    fun playDelayed(delayMs: Long, name: String): SoundHandle {
        val sound = SoundHandle(name)
        val due = Clock.currentTimeMillis() + delayMs
        lateinit var onFrame: (Long) -> Unit
        onFrame = {
            if (Clock.currentTimeMillis() >= due) {
                Clock.onFrame.remove(onFrame)
                play(sound)
            }
        }
        Clock.onFrame.add(onFrame)
        return sound
    }

    /** A one-shot sound stops when its length has passed; the stand-in gives every sound 1 s. */
    fun update(sound: SoundHandle) {
        if (sound.isPlaying && !sound.loop && Clock.currentTimeMillis() - sound.startTime >= 1000L) sound.stop()
    }
}
