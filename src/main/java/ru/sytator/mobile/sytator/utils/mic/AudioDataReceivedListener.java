package ru.sytator.mobile.sytator.utils.mic;

/**
 * Gets each chunk of microphone PCM on the recording thread. The array may be written again by
 * the next read, so keep a copy.
 */
public interface AudioDataReceivedListener {

    void onAudioDataReceived(byte[] data);
}
