/*
 * Voice input: records 16 kHz mono PCM from the microphone on a background thread while the
 * screen polls the level, then packs the audio as WAV and sends it to the ASR service that
 * AgentConfig's asr* fields configure, as an OpenAI-style transcription request
 * (POST {asrBaseUrl}/audio/transcriptions, multipart file + model, Bearer asrApiKey).
 */
package com.callenia.flomo.agent.core

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 语音听写：录音 + 上传识别。 */
object AsrClient {

    /**
     * One sample rate is used both to open the recorder and to write the WAV header, so the two
     * always agree.
     */
    private const val RATE = 16000
    /**
     * A single client is shared by every transcription. The 60 s read timeout leaves room for the
     * server to transcribe the upload.
     */
    private val http = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build()

    /**
     * A non-null recorder means a recording is in progress. The reader thread keeps running only
     * while this field still points at its own recorder.
     */
    @Volatile private var recorder: AudioRecord? = null
    @Volatile private var thread: Thread? = null
    /**
     * The reader thread writes the peak of the last buffer here, and amplitude() reads it from the
     * UI.
     */
    @Volatile private var level = 0
    /**
     * Holds the captured audio across all reads until the next startRecording resets it. Every
     * access locks on pcm, because the reader thread writes to it while stopAndTranscribe copies
     * it.
     */
    private val pcm = ByteArrayOutputStream()

    /** 开始录音；无权限或麦克风不可用返回 false。 */
    @SuppressLint("MissingPermission")
    @Synchronized
    fun startRecording(context: Context): Boolean {
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return false
        // A second start while already recording returns true and leaves the running recorder
        // untouched.
        if (recorder != null) return true
        val min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val rec = runCatching {
            // maxOf keeps the buffer at no less than 4096 bytes whatever minimum is reported, and
            // the recorder gets twice that. Construction failures and uninitialised recorders both
            // end in false.
            AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(min, 4096) * 2)
        }.getOrNull()?.takeIf { it.state == AudioRecord.STATE_INITIALIZED } ?: return false
        // Clears audio left over from an earlier recording so it is not sent with this one.
        synchronized(pcm) { pcm.reset() }
        rec.startRecording()
        recorder = rec
        // The loop ends once stop() sets recorder to null or a new recorder replaces it, because
        // the identity check then fails.
        thread = Thread({
            val buf = ByteArray(maxOf(min, 4096))
            while (recorder === rec) {
                val n = rec.read(buf, 0, buf.size)
                // Reads that return nothing or an error code wait 20 ms and retry instead of
                // spinning.
                if (n <= 0) { Thread.sleep(20); continue }
                synchronized(pcm) { pcm.write(buf, 0, n) }
                // The samples are read as little-endian 16-bit values to find the largest
                // magnitude. For example, samples 100 and -3000 give a level of 3000.
                val bb = ByteBuffer.wrap(buf, 0, n).order(ByteOrder.LITTLE_ENDIAN)
                var peak = 0
                while (bb.remaining() >= 2) peak = maxOf(peak, abs(bb.short.toInt()))
                level = peak
            }
        }, "asr-record").apply { isDaemon = true; start() }
        return true
    }

    /** 当前音量峰值（0..32767），供波形显示。 */
    fun amplitude(): Int = level

    /** 停止录音并丢弃音频（离开页面时）。 */
    @Synchronized
    fun stop() {
        val rec = recorder ?: return
        recorder = null
        // Waits up to 500 ms so the reader loop can see the null recorder and leave before the
        // recorder is released.
        thread?.join(500); thread = null
        // stop() can throw when the recorder never really started. The throw is swallowed so that
        // release and the level reset still run.
        runCatching { rec.stop() }; rec.release()
        level = 0
    }

    /** 停止录音并识别；无语音/识别失败返回 null。 */
    suspend fun stopAndTranscribe(context: Context): String? {
        // This uses the same lock as the @Synchronized methods, so stopping and taking the audio
        // snapshot happen as one step. When nothing is recording it returns null at once.
        val audio = synchronized(this) {
            if (recorder == null) return null
            stop()
            synchronized(pcm) { pcm.toByteArray() }
        }
        if (audio.isEmpty()) return null
        // Any failure (network, HTTP status, JSON) becomes null, and so does a transcript that is
        // blank after trimming.
        return runCatching { transcribe(AgentConfig.attach(context), wav(audio)) }.getOrNull()?.trim()?.ifBlank { null }
    }

    /** OpenAI 风格转写请求。 */
    suspend fun transcribe(cfg: AgentConfig, wav: ByteArray): String = withContext(Dispatchers.IO) {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("model", cfg.asrModel)
            .addFormDataPart("file", "audio.wav", wav.toRequestBody("audio/wav".toMediaType()))
            .build()
        val req = Request.Builder().url(cfg.asrBaseUrl.trim().trimEnd('/') + "/audio/transcriptions")
            .header("Authorization", "Bearer ${cfg.asrApiKey}").post(body).build()
        http.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // A non-2xx reply throws and includes the first 200 characters of the body.
            // stopAndTranscribe turns this into null.
            if (!resp.isSuccessful) throw ModelChatException("asr HTTP ${resp.code}: ${text.take(200)}")
            // A reply with no text field yields "".
            JSONObject(text).optString("text")
        }
    }

    /** PCM16 mono → WAV。 */
    fun wav(pcm: ByteArray): ByteArray = ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN).apply {
        // Standard 44-byte RIFF/WAVE header. The RIFF size is 36 plus the data length, the fmt
        // chunk is 16 bytes, format 1 means PCM, then mono, the sample rate, and a byte rate of
        // RATE*2. Block align is 2 and samples are 16 bits, matching the recorder's mono 16-bit
        // format.
        put("RIFF".toByteArray()); putInt(36 + pcm.size); put("WAVE".toByteArray())
        put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1); putInt(RATE); putInt(RATE * 2); putShort(2); putShort(16)
        put("data".toByteArray()); putInt(pcm.size); put(pcm)
    }.array()
}
