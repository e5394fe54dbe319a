package com.tellarex.app.platform.round

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import com.tellarex.app.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The round-end sound and vibration, played on the alarm stream.
 *
 * The chime is played twice and the vibration follows a waveform;
 * other audio is asked to duck while the bell rings.
 */
object RoundAlarmPlayer {

    /**
     * Alarm usage routes the chime to the alarm stream and is passed to the vibration as well.
     */
    internal val alarmAudio = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()

    /**
     * The vibration rhythm in milliseconds, alternating off and on:
     * two 60 ms pulses 240 ms apart, then a rest — four times.
     */
    internal val pulses = longArrayOf(
        0,                                 // start at once
        60, 240, 60,                       // pulse · pulse
        1340,                              // rest
        60, 240, 60, 1940,
        60, 240, 60, 1340,
        60, 240, 60,
    )

    private var player: MediaPlayer? = null
    private var vibrator: Vibrator? = null
    private var audio: AudioManager? = null
    private var focus: AudioFocusRequest? = null

    private val ringing = MutableStateFlow(false)

    /** Whether the bell is ringing right now. */
    val isRinging: StateFlow<Boolean> = ringing.asStateFlow()

    /**
     * Bound to the main looper, so autoStop always runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /** Stops the bell once the sound is over, at least after 3 s. */
    private val autoStop = Runnable { stop() }

    /** Rings the bell and vibrates. */
    fun play(context: Context) {
        // Only one bell at a time: a previous one is stopped first.
        stop()
        val app = context.applicationContext

        val soundDuration = playSound(app)
        vibrate(app)
        ringing.value = true
        // The bell rings for at least 3 s: a 1 200 ms chime gives 2 400, raised to 3 000; no sound
        // gives 0, also raised to 3 000.
        handler.postDelayed(autoStop, soundDuration.coerceAtLeast(3000L))
    }

    /** Silences the bell and releases sound, vibration and audio focus. */
    fun stop() {
        // Removed first, so an auto-stop left over from an earlier bell cannot cut a newer one
        // short.
        handler.removeCallbacks(autoStop)
        player?.run {
            release()
        }
        player = null
        vibrator?.cancel()
        vibrator = null
        focus?.let { audio?.abandonAudioFocusRequest(it) }
        focus = null
        ringing.value = false
    }

    private fun playSound(context: Context): Long {
        val manager =
            context.getSystemService(AudioManager::class.java) ?: return 0
        // create returns null when the player cannot be built; returning 0 leaves the 3 s floor to
        // time the bell.
        val mediaPlayer = MediaPlayer.create(
            context,
            R.raw.round_end_chime,
            alarmAudio,
            manager.generateAudioSessionId(),
        ) ?: return 0 // no player — the vibration stands in

        // The counter starts at 1: the first completion restarts the chime and leaves 0, the
        // second stops, so the chime plays twice, matching duration × 2 below.
        var rounds = 1 // one repeat
        mediaPlayer.setOnCompletionListener {
            if (rounds-- > 0) it.start()
        }

        val request = AudioFocusRequest.Builder(
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
        ).setAudioAttributes(alarmAudio).build()
        // The result is not checked: the chime plays either way.
        manager.requestAudioFocus(request)

        mediaPlayer.start()
        player = mediaPlayer
        audio = manager
        focus = request
        // MediaPlayer reports -1 when the duration is unknown; that yields -2 here, which the 3 s
        // floor in play absorbs.
        return mediaPlayer.duration * 2L
    }

    private fun vibrate(context: Context) {
        val motor = when {
            Build.VERSION.SDK_INT >= 31 ->
                context.getSystemService(VibratorManager::class.java)
                    ?.defaultVibrator
            else ->
                @Suppress("DEPRECATION")
                context.getSystemService(Vibrator::class.java)
        }
        if (motor == null || !motor.hasVibrator()) return

        motor.vibrate(
            VibrationEffect.createWaveform(pulses, -1), // without a repeat
            alarmAudio,
        )
        vibrator = motor
    }
}
