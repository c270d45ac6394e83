// Stand-in for the microphone (the device console's): MediaRecorder writes the sound file it was
// given (16-bit PCM WAV) to its output, its amplitude is read from that sound at the sound's own
// rate as time passes, and its maximum duration ends the recording through the info listener.
package app.velvovia.console;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class MicShadow extends ShadowMediaRecorder {
    /** The sound the microphone hears; null is a microphone that can't be opened. */
    public static volatile File sound;

    @RealObject
    private MediaRecorder recorder;
    private String output;
    private byte[] pcm = new byte[0];
    /** Samples (of all channels) per second, from the WAV header. */
    private long samplesPerSecond;
    private int readAt = 44;
    private long startedAt;

    @Override
    @Implementation
    protected void setOutputFile(String path) {
        super.setOutputFile(path);
        output = path;
    }

    @Override
    @Implementation
    protected void start() {
        File heard = sound;
        if (heard == null) {
            throw new IllegalStateException("microphone is busy");
        }
        super.start();
        try {
            pcm = Files.readAllBytes(heard.toPath());
            // The output always gets the WAV bytes as given, whatever output format was set;
            // Android encodes in that format.
            Files.copy(heard.toPath(), new File(output).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ByteBuffer header = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        samplesPerSecond = (long) header.getInt(24) * header.getShort(22);
        startedAt = SystemClock.uptimeMillis();
        if (getMaxDuration() > 0) {
            Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
            // Only notifies the listener; Android also stops the recording at the maximum
            // duration.
            new Handler(looper).postDelayed(() -> {
                if (getState() == STATE_RECORDING && getInfoListener() != null) {
                    getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
                }
            }, getMaxDuration());
        }
    }

    /** The largest 16-bit sample heard since the last call. */
    @Implementation
    protected int getMaxAmplitude() {
        long heardUpTo = 44 + 2 * ((SystemClock.uptimeMillis() - startedAt) * samplesPerSecond / 1000);
        int max = 0;
        for (; readAt < heardUpTo && readAt + 1 < pcm.length; readAt += 2) {
            int sample = (short) ((pcm[readAt] & 0xff) | (pcm[readAt + 1] << 8));
            max = Math.max(max, Math.abs(sample));
        }
        return Math.min(max, 32767);
    }
}
