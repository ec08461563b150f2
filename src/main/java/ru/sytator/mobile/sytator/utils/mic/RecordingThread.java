package ru.sytator.mobile.sytator.utils.mic;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * Records the microphone with AudioRecord (PCM 16 bit, mono, SAMPLE_RATE Hz) on its own thread
 * while started, and hands every chunk read to the listener. Can be started again after a stop.
 */
public class RecordingThread {

    private static final int SAMPLE_RATE = 8000;

    private final AudioDataReceivedListener listener;
    // The thread that records now; null when stopped
    private volatile Thread thread;

    public RecordingThread(AudioDataReceivedListener listener) {
        this.listener = listener;
    }

    public synchronized void startRecording() {
        if (thread != null) {
            return;
        }
        thread = new Thread(this::record, "RecordingThread");
        thread.start();
    }

    public synchronized void stopRecording() {
        thread = null;
    }

    // RECORD_AUDIO is asked for by the screen before recording can start
    @SuppressLint("MissingPermission")
    private void record() {
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (bufferSize <= 0) {
            // 100 ms of sound
            bufferSize = SAMPLE_RATE / 5;
        }
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e("RecordingThread", "Microphone not available");
            audioRecord.release();
            return;
        }
        byte[] buffer = new byte[bufferSize];
        audioRecord.startRecording();
        while (thread == Thread.currentThread()) {
            int read = audioRecord.read(buffer, 0, buffer.length);
            if (read > 0) {
                byte[] data = buffer;
                if (read < buffer.length) {
                    data = new byte[read];
                    System.arraycopy(buffer, 0, data, 0, read);
                }
                listener.onAudioDataReceived(data);
            } else if (read < 0) {
                Log.e("RecordingThread", "Microphone read error " + read);
                break;
            }
        }
        audioRecord.stop();
        audioRecord.release();
        synchronized (this) {
            // After a read error the next startRecording starts a new thread
            if (thread == Thread.currentThread()) {
                thread = null;
            }
        }
    }
}
