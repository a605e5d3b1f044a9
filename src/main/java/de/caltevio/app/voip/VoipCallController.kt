/*
 * Runs voice calls as a process-wide singleton, and init must come first because credentials()
 * reads the lateinit appContext. Incoming calls arrive either from the 2-second idle poll or from
 * the inbox bridge through setIncoming. Each call gets one callJob running runCall, which polls
 * the call state every second and starts sending and playing audio once the state is "active".
 * finish is the single way back to IDLE: it records the id in closedCallIds, cancels callJob with
 * its audio children and resets state, and it only acts for the current call's id.
 */
package de.caltevio.app.voip

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import androidx.core.content.ContextCompat
import de.caltevio.app.api.CallService
import de.caltevio.app.data.chat.VoipInboxBridge
import de.caltevio.app.prefs.SessionPrefs
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Sprachanrufe: Polling auf eingehende Anrufe (nur mit gespeicherten Anmeldedaten), Anruf starten,
 * annehmen/ablehnen, Audio in beide Richtungen ueber den Server und Auflegen.
 * [state] ist der beobachtbare Anrufzustand fuer die Overlays.
 */
object VoipCallController : VoipInboxBridge {
    /**
     * Transitions: IDLE goes to OUTGOING (startCall) or INCOMING (setIncoming), then to ACTIVE
     * (handleAccepted), and finish returns to IDLE from any phase.
     */
    enum class Phase { IDLE, OUTGOING, INCOMING, ACTIVE }

    data class CallState(val phase: Phase = Phase.IDLE, val callId: String? = null, val peer: String? = null)

    private const val POLL_INTERVAL_MS = 2_000L
    private const val STATE_INTERVAL_MS = 1_000L
    /**
     * At 16 000 Hz with 2 bytes per mono sample, CHUNK_BYTES = 8 000 bytes = 4 000 samples = 0.25
     * s.
     */
    private const val SAMPLE_RATE = 16_000
    // 250 ms PCM 16 bit mono pro Upload
    private const val CHUNK_BYTES = SAMPLE_RATE / 2

    private val _state = MutableStateFlow(CallState())
    val state: StateFlow<CallState> = _state

    /**
     * SupervisorJob keeps one failing child, such as a call job hit by a network exception, from
     * cancelling the scope and the idle poller; IO suits the blocking network and audio reads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val service = CallService()
    private lateinit var appContext: Context
    private var pollJob: Job? = null
    // Statusabfrage und Audio des laufenden Anrufs
    private var callJob: Job? = null
    // Beendete Anrufe; eine spaete call_incoming-Nachricht aus dem Posteingang klingelt nicht mehr.
    private val closedCallIds = mutableSetOf<String>()

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * Both a saved username and a saved code are required; with a session-only login this returns
     * null, so polling stops and accept, decline and hangUp do nothing.
     */
    private fun credentials(): Pair<String, String>? {
        val prefs = SessionPrefs(appContext)
        val u = prefs.savedUsername ?: return null
        val c = prefs.savedCode ?: return null
        return u to c
    }

    /** Startet das Polling auf eingehende Anrufe, falls es nicht laeuft; es endet ohne Anmeldung. */
    fun ensureIdlePolling() {
        // Prevents a second poller; a finished poller (after logout) is replaced on the next call.
        if (pollJob?.isActive == true) return
        pollJob = scope.launch {
            while (isActive) {
                // The loop ends as soon as credentials disappear, so ensureIdlePolling must be
                // called again after the next login.
                val (u, c) = credentials() ?: break
                // The server is not polled during a call, but the delay still runs, so the loop
                // keeps its 2-second rhythm.
                if (_state.value.phase == Phase.IDLE) {
                    val r = service.poll(u, c)
                    if (r.callId != null && r.from != null) setIncoming(r.from, r.callId)
                }
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    /** Beendet den Anruf und das Polling des abgemeldeten Benutzers (vor dem Loeschen der Prefs aufrufen). */
    fun resetForLogout() {
        // Polling is cancelled first, and the credentials are read before the prefs are cleared,
        // so the server still gets the end request.
        pollJob?.cancel()
        pollJob = null
        val callId = _state.value.callId
        val cred = credentials()
        if (callId != null && cred != null) {
            scope.launch { service.end(cred.first, cred.second, callId) }
        }
        finish(callId)
    }

    /** Anruf-Button im Messenger. */
    @Synchronized
    fun startCall(username: String, code: String, to: String) {
        // @Synchronized together with setIncoming, handleAccepted and finish keeps phase checks
        // and state writes from interleaving, so an outgoing and an incoming call cannot both
        // claim IDLE.
        if (_state.value.phase != Phase.IDLE) return
        val callId = UUID.randomUUID().toString()
        _state.value = CallState(Phase.OUTGOING, callId, to)
        callJob = scope.launch {
            // If the server refuses the start, finish resets to IDLE and marks the id closed.
            if (!service.start(username, code, to, callId).ok) {
                finish(callId)
                return@launch
            }
            runCall(callId, username, code)
        }
    }

    fun accept() {
        val callId = _state.value.callId ?: return
        val (u, c) = credentials() ?: return
        scope.launch {
            // On success the state goes ACTIVE at once instead of waiting for runCall's next poll,
            // which is already running since setIncoming; on failure the call ends locally.
            if (service.respond(u, c, callId, true)) handleAccepted(callId) else finish(callId)
        }
    }

    fun decline() {
        val callId = _state.value.callId ?: return
        val (u, c) = credentials() ?: return
        // The local state is reset first so the overlay closes immediately; the server request
        // runs afterwards and its result is not checked.
        finish(callId)
        scope.launch { service.respond(u, c, callId, false) }
    }

    fun hangUp() {
        val callId = _state.value.callId ?: return
        val (u, c) = credentials() ?: return
        finish(callId)
        scope.launch { service.end(u, c, callId) }
    }

    @Synchronized
    override fun setIncoming(from: String, callId: String) {
        // A second report of the same call is ignored, by phase while it is ringing and by
        // closedCallIds after it has ended.
        if (_state.value.phase != Phase.IDLE || callId in closedCallIds) return
        val (u, c) = credentials() ?: return
        _state.value = CallState(Phase.INCOMING, callId, from)
        callJob = scope.launch { runCall(callId, u, c) }
    }

    @Synchronized
    override fun handleAccepted(callId: String) {
        val s = _state.value
        // Idempotent: accept and every "active" poll call this, and only the first call changes
        // state.
        if (s.callId == callId && s.phase != Phase.ACTIVE) _state.value = s.copy(phase = Phase.ACTIVE)
    }

    override fun handleRejected(callId: String) {
        finish(callId)
    }

    @Synchronized
    private fun finish(callId: String?) {
        // Stale or null ids do nothing, so a late finish from an old call's coroutine cannot end a
        // newer call.
        if (callId == null || _state.value.callId != callId) return
        closedCallIds.add(callId)
        // The audio coroutines are launched inside runCall's coroutineScope, so cancelling callJob
        // stops them too, even when finish is called from within that job.
        callJob?.cancel()
        callJob = null
        _state.value = CallState()
    }

    /** Fragt den Anrufstatus ab, bis der Anruf endet; ab "active" laeuft das Audio. */
    private suspend fun runCall(callId: String, u: String, c: String) = coroutineScope {
        // Ensures audio is launched once, although "active" is seen on every poll.
        var audioStarted = false
        while (isActive) {
            // Any other state string leaves everything unchanged and polling continues.
            when (service.state(u, c, callId)) {
                "active" -> {
                    handleAccepted(callId)
                    if (!audioStarted) {
                        audioStarted = true
                        launch { sendAudio(callId, u, c) }
                        launch { playAudio(callId, u, c) }
                    }
                }
                "rejected", "ended", "missed" -> finish(callId)
            }
            delay(STATE_INTERVAL_MS)
        }
    }

    /** Mikrofon -> Server; ohne RECORD_AUDIO-Berechtigung wird nur zugehoert. */
    private suspend fun sendAudio(callId: String, u: String, c: String) = coroutineScope {
        // Without permission only this coroutine returns; playAudio keeps running, so the call
        // becomes listen-only.
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) return@coroutineScope
        val minBuf = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
        )
        // The buffer holds at least one full chunk even when the minimum size is smaller.
        val rec = AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuf, CHUNK_BYTES),
        )
        try {
            rec.startRecording()
            val buf = ByteArray(CHUNK_BYTES)
            while (isActive) {
                val n = rec.read(buf, 0, buf.size)
                // Only positive reads are uploaded, and copyOf(n) sends just the bytes actually
                // read.
                if (n > 0) service.uploadAudio(u, c, callId, buf.copyOf(n))
            }
        } finally {
            // Runs on cancellation as well, so the recorder is freed when finish cancels the call.
            rec.release()
        }
    }

    /** Server -> Lautsprecher: holt die Chunks der Gegenseite ab [seq]. */
    private suspend fun playAudio(callId: String, u: String, c: String) = coroutineScope {
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build()
            )
            .setBufferSizeInBytes(CHUNK_BYTES * 2)
            .build()
        try {
            track.play()
            var seq = 0
            while (isActive) {
                val r = service.fetchAudio(u, c, callId, seq)
                r.chunks.forEach { track.write(it, 0, it.size) }
                // The server's seq becomes the cursor for the next fetch, starting from 0.
                seq = r.seq
                // finish cancels callJob, so this loop ends at its next suspension point and the
                // track is released in finally.
                if (r.ended) finish(callId)
                // It waits only when nothing arrived, so a backlog of chunks is drained without
                // pauses.
                if (r.chunks.isEmpty()) delay(200)
            }
        } finally {
            track.release()
        }
    }
}
