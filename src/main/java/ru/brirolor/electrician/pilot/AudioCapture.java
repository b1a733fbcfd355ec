/*
 * Records one voice message at a time from the microphone into a temporary AAC file in the cache
 * and reports progress to the Events sink as JSON objects that carry the request id and a state. A
 * caller starts with start(), may poll level() while recording, and ends with finish(true) to
 * receive the audio as Base64 or finish(false) to cancel. Reaching 120 seconds or 3 MiB ends the
 * recording as if it were sent. Each ending goes through release(), which deletes the file and
 * clears the id.
 */
package ru.brirolor.electrician.pilot;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;

// Записывает короткий голос напрямую в компактный контейнер AAC MP4.
final class AudioCapture {

    interface Events { void send(JSONObject event); }

    private final Context context;
    private final Events events;
    private MediaRecorder recorder;
    private File file;
    private long began;
    private String id = "";

    AudioCapture(Context context, Events events) {
        this.context = context;
        this.events = events;
    }

    boolean active() { return recorder != null; }
    String current() { return id; }

    /**
     * Empty error or data strings are left out of the event.
     */
    private void emit(String state, String error, String base64) {
        try {
            JSONObject event = new JSONObject().put("id", id).put("state", state);
            if (!error.isEmpty()) event.put("error", error);
            if (!base64.isEmpty()) event.put("data", base64);
            events.send(event);
        } catch (Exception ignored) {}
    }

    void start(String requestId) {
        // A second start() during a recording is ignored, so the first request id stays current.
        if (active()) return;
        id = requestId;
        try {
            file = File.createTempFile("chat-voice-", ".m4a", context.getCacheDir());
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioChannels(1);
            recorder.setAudioSamplingRate(44_100);
            recorder.setAudioEncodingBitRate(64_000);
            recorder.setMaxDuration(120_000);
            recorder.setMaxFileSize(3L * 1024 * 1024);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.setOnInfoListener((source, code, extra) -> {
                if (code == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED ||
                    code == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) finish(true);
            });
            recorder.setOnErrorListener((source, code, extra) -> {
                emit("error", "Запись прервалась. Попробуйте ещё раз.", "");
                release();
            });
            recorder.prepare();
            recorder.start();
            began = SystemClock.elapsedRealtime();
            emit("started", "", "");
        } catch (Exception ignored) {
            // The event is sent before release(), because release() clears the id, so the event
            // still carries the request id.
            emit("error", "Не удалось включить микрофон. Проверьте доступ к микрофону в настройках телефона и завершите другой звонок или запись.", "");
            release();
        }
    }

    void level() {
        if (!active()) return;
        try {
            // getMaxAmplitude() gives the peak since the previous call, scaled so that 12,000 or
            // more maps to 1.0; for example, 6,000 gives 0.5.
            events.send(new JSONObject().put("id", id).put("state", "level")
                .put("level", Math.min(1d, recorder.getMaxAmplitude() / 12_000d)));
        } catch (Exception ignored) {}
    }

    void finish(boolean send) {
        if (!active()) return;
        try {
            recorder.stop();
            recorder.release();
            recorder = null;
            if (!send) {
                emit("cancelled", "", "");
                return;
            }
            // Recordings shorter than 450 ms are rejected as too short.
            if (SystemClock.elapsedRealtime() - began < 450) {
                emit("error", "Запись слишком короткая. Запишите хотя бы секунду.", "");
                return;
            }
            byte[] data = Files.readAllBytes(file.toPath());
            if (data.length == 0 || data.length > 3 * 1024 * 1024) throw new IllegalStateException();
            emit("complete", "", Base64.encodeToString(data, Base64.NO_WRAP));
        } catch (Exception ignored) {
            // If a cancelled recording fails to stop, nothing is reported.
            if (send) emit("error", "Не удалось сохранить звук. Запишите сообщение ещё раз.", "");
        } finally {
            release();
        }
    }

    private void release() {
        if (recorder != null) {
            try { recorder.release(); } catch (Exception ignored) {}
            recorder = null;
        }
        if (file != null) {
            file.delete();
            file = null;
        }
        id = "";
    }
}
