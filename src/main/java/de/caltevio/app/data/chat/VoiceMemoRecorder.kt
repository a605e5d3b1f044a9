/*
 * Records microphone audio into a new AAC/MPEG-4 file per start() and tracks the active recorder
 * and its file. start() discards any earlier take, stop() hands the file to the caller, and
 * cancel() deletes it. isRecording() is true only between a successful start() and the next stop()
 * or cancel().
 */
package de.caltevio.app.data.chat

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File
import java.util.UUID

/**
 * Sprachnotiz in filesDir/chat/voice_draft/.
 */
class VoiceMemoRecorder(private val context: Context) {
    /**
     * Created on every access, so the directory always exists before a file is placed in it.
     */
    private val draftDir: File
        get() = File(context.filesDir, "chat/voice_draft").apply { mkdirs() }

    private var recorder: MediaRecorder? = null
    private var outFile: File? = null

    fun isRecording(): Boolean = recorder != null

    fun start(): File? {
        cancel()
        val f = File(draftDir, "losturbex_vm_${UUID.randomUUID()}.m4a")
        outFile = f
        var mr: MediaRecorder? = null
        return try {
            mr = createMediaRecorder()
            // Follows MediaRecorder's required order: source, format, encoder, settings, prepare,
            // start; 128 kbit/s at 44.1 kHz.
            mr.setAudioSource(MediaRecorder.AudioSource.MIC)
            mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mr.setAudioEncodingBitRate(128000)
            mr.setAudioSamplingRate(44100)
            mr.setOutputFile(f.absolutePath)
            mr.prepare()
            mr.start()
            // Assigned only after start succeeds, so a failed attempt never counts as recording.
            recorder = mr
            f
        } catch (_: Throwable) {
            // Releases the new recorder and deletes the partial file; caller gets null.
            try {
                mr?.release()
            } catch (_: Throwable) {
            }
            cancel()
            null
        }
    }

    fun stop(): File? {
        val f = outFile
        try {
            recorder?.let {
                try {
                    // stop throws when too little audio was captured; the error is ignored and the
                    // size check below returns null.
                    it.stop()
                } catch (_: Throwable) {
                }
                it.release()
            }
        } catch (_: Throwable) {
        }
        recorder = null
        outFile = null
        // The file is not deleted here and now belongs to the caller.
        return f?.takeIf { it.exists() && it.length() > 0L }
    }

    fun cancel() {
        try {
            recorder?.let {
                try {
                    it.stop()
                } catch (_: Throwable) {
                }
                it.release()
            }
        } catch (_: Throwable) {
        }
        recorder = null
        outFile?.delete()
        outFile = null
    }

    private fun createMediaRecorder(): MediaRecorder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }

    companion object {
        private const val CHAT_DIR = "chat"
    }
}
