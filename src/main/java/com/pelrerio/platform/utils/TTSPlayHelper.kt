package com.pelrerio.platform.utils

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import timber.log.Timber

/**
 * Plays one TTS audio URL at a time; a new play stops the one before it.
 */
class TTSPlayHelper private constructor(private val context: Context) {
    private var player: MediaPlayer? = null

    fun play(url: String, onComplete: (() -> Unit)? = null) {
        release()
        try {
            player = MediaPlayer().apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                setDataSource(url)
                setOnPreparedListener { it.start() }
                setOnCompletionListener {
                    release()
                    onComplete?.invoke()
                }
                setOnErrorListener { _, what, extra ->
                    Timber.tag("[TTS]").d("TTS 재생 오류: what=$what, extra=$extra")
                    release()
                    true
                }
                prepareAsync()
            }
        } catch (e: Exception) {
            Timber.tag("[TTS]").d("TTS 재생 실패: ${e.message}")
            release()
        }
    }

    fun stop() = release()

    fun release() {
        player?.release()
        player = null
    }

    companion object {
        @Volatile
        private var instance: TTSPlayHelper? = null

        fun getInstance(context: Context): TTSPlayHelper =
            instance ?: synchronized(this) {
                instance ?: TTSPlayHelper(context.applicationContext).also { instance = it }
            }
    }
}
