/*
 * Feeds a fake microphone through RecordingThread into a queue, which CameraSocketThread drains to
 * a loopback server socket. The server reads the cloud id line, then 200 samples scaled by the 0.5
 * volume. After the user lets go it reads to end of stream, then waits for the socket thread to
 * report that it has stopped.
 */
package ru.sytator.mobile.sytator.utils.sockets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;
import java.util.Queue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import ru.sytator.mobile.sytator.utils.mic.RecordingThread;

/**
 * Talking to the camera: the microphone's PCM reaches the cloud server's socket after the cloud id
 * line, scaled by the mic volume, and the connection ends when the user lets go.
 */
@RunWith(RobolectricTestRunner.class)
public class TwoWayAudioTest {

    @After
    public void tearDown() {
        // The audio source is static in ShadowAudioRecord; clearing it keeps it from reaching
        // other tests.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordedSoundIsSentWithVolumeUntilReleased() throws Exception {
        // The microphone hears a constant sample of 1000 (16 bit little-endian)
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // Each byte pair becomes 0xE8, 0x03, the little-endian bytes of 1000; the i + 1
                // bound leaves an odd last byte unwritten.
                for (int i = offsetInBytes; i + 1 < offsetInBytes + sizeInBytes; i += 2) {
                    audioData[i] = (byte) 0xE8;
                    audioData[i + 1] = 0x03;
                }
                try {
                    // The short sleep paces reads like a real microphone instead of spinning.
                    Thread.sleep(5);
                } catch (InterruptedException ignored) {
                }
                return sizeInBytes;
            }
        });
        // As the camera screen hands the chunks over
        Queue<byte[]> queue = new LinkedList<>();
        RecordingThread recording = new RecordingThread(data -> {
            synchronized (queue) {
                // The chunk is cloned so a later fill of the same array cannot change a queued
                // one, and the queue is locked because the socket thread reads it too.
                queue.offer(data.clone());
            }
        });
        // Port 0 lets the system pick a free port, and a backlog of one suits the single
        // connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The last argument is the server's host:port ended by a newline, "cloud-7" is the id
            // line sent first, and 0.5 is the volume.
            CameraSocketThread socketThread = new CameraSocketThread(queue, 0.5, "cloud-7",
                    server.getInetAddress().getHostAddress() + ":" + server.getLocalPort() + "\n");
            socketThread.setRecordedState(true);
            socketThread.startThread();
            // startThread runs twice in a row, yet the accepted connection must still carry one id
            // line followed by scaled sound.
            socketThread.startThread();
            recording.startRecording();

            // The timeouts turn a thread that never connects or never sends into a failure after
            // five seconds instead of a hung test.
            server.setSoTimeout(5000);
            try (Socket camera = server.accept()) {
                camera.setSoTimeout(5000);
                DataInputStream in = new DataInputStream(camera.getInputStream());
                StringBuilder header = new StringBuilder();
                // The id line is read one byte at a time up to its newline, which is not kept.
                for (int c = in.read(); c != '\n'; c = in.read()) {
                    header.append((char) c);
                }
                assertEquals("cloud-7", header.toString());
                byte[] sound = new byte[400];
                in.readFully(sound);
                for (int i = 0; i < sound.length; i += 2) {
                    // Each sample is rebuilt little-endian: 1000 at volume 0.5 gives 500.
                    assertEquals(500, (short) ((sound[i] & 0xff) | (sound[i + 1] << 8)));
                }

                // Letting go: the socket thread ends the connection, so the read loop below
                // reaches -1.
                socketThread.setRecordedState(false);
                recording.stopRecording();
                while (in.read() != -1) {
                    // the rest of the talk, up to the end of the connection
                }
            }
            // The thread does not stop at once, so isThreadStopped is polled for up to five
            // seconds.
            long deadline = System.currentTimeMillis() + 5000;
            while (!socketThread.isThreadStopped() && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
            }
            assertTrue(socketThread.isThreadStopped());
        }
    }
}
