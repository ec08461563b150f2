package ru.sytator.mobile.sytator.utils.sockets;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Queue;

/**
 * Sends the microphone to the camera through the cloud server (two-way audio).
 * Protocol: one TCP connection to cloudIp (the text of v1/camera/get_cloud_server; "host" or
 * "host:port", DEFAULT_PORT when no port is given) per talk; first the line cloudId + "\n" (UTF-8),
 * then the recorded PCM as it comes (16 bit little-endian, mono, 8000 Hz, see RecordingThread),
 * each sample multiplied by the volume. The connection is closed when recording has stopped and
 * the queue is empty; the thread then reports itself stopped.
 * The queue is filled by the recording side, which offers to it inside synchronized (queue).
 */
public class CameraSocketThread {

    private static final int DEFAULT_PORT = 9000;
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final long WAIT_FOR_SOUND_MS = 20;

    private final Queue<byte[]> queue;
    private final double volume;
    private final String cloudId;
    private final String cloudIp;
    private Thread thread;
    private boolean isRecorded;
    private boolean isStopped;

    public CameraSocketThread(Queue<byte[]> queue, double volume, String cloudId, String cloudIp) {
        this.queue = queue;
        this.volume = volume;
        this.cloudId = cloudId;
        this.cloudIp = cloudIp;
    }

    public synchronized void setRecordedState(boolean isRecorded) {
        this.isRecorded = isRecorded;
    }

    public synchronized boolean isThreadStopped() {
        return isStopped;
    }

    // Starts sending once; later calls while it runs do nothing
    public synchronized void startThread() {
        if (thread == null) {
            thread = new Thread(this::send, "CameraSocketThread");
            thread.start();
        }
    }

    private void send() {
        try (Socket socket = new Socket()) {
            String host = cloudIp.trim();
            int port = DEFAULT_PORT;
            int colon = host.lastIndexOf(':');
            if (colon > 0) {
                port = Integer.parseInt(host.substring(colon + 1));
                host = host.substring(0, colon);
            }
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            out.write((cloudId + "\n").getBytes(StandardCharsets.UTF_8));
            while (true) {
                byte[] data;
                synchronized (queue) {
                    data = queue.poll();
                }
                if (data != null) {
                    out.write(applyVolume(data));
                    continue;
                }
                out.flush();
                synchronized (this) {
                    // Decided together with isThreadStopped, so a new talk never finds this
                    // thread ending without being told
                    if (!isRecorded) {
                        isStopped = true;
                        break;
                    }
                }
                Thread.sleep(WAIT_FOR_SOUND_MS);
            }
        } catch (Exception e) {
            Log.e("CameraSocketThread", "Error sending sound to " + cloudIp, e);
            // What could not be sent is dropped, so a later talk does not start with it
            synchronized (queue) {
                queue.clear();
            }
            synchronized (this) {
                isStopped = true;
            }
        }
    }

    private byte[] applyVolume(byte[] data) {
        byte[] result = new byte[data.length];
        for (int i = 0; i + 1 < data.length; i += 2) {
            int sample = (short) ((data[i] & 0xff) | (data[i + 1] << 8));
            sample = (int) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample * volume));
            result[i] = (byte) sample;
            result[i + 1] = (byte) (sample >> 8);
        }
        return result;
    }
}
