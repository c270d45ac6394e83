// Stand-in for the microphone (the device console's): MediaRecorder writes the sound file it was
// given (16-bit PCM WAV) to its output, and its amplitude is read from that sound as time passes.
package app.velvovia.console;

import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class MicShadow extends ShadowMediaRecorder {
    /** The sound the microphone hears; null is a microphone that can't be opened. */
    public static volatile File sound;

    private String output;
    private byte[] pcm = new byte[0];
    private int readAt = 44;
    private long lastRead;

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
            Files.copy(heard.toPath(), new File(output).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        lastRead = SystemClock.uptimeMillis();
    }

    /** The largest 16-bit sample heard since the last call. */
    @Implementation
    protected int getMaxAmplitude() {
        long now = SystemClock.uptimeMillis();
        int samples = (int) Math.max(1, (now - lastRead) * 48);
        lastRead = now;
        int max = 0;
        for (int i = 0; i < samples && readAt + 1 < pcm.length; i++, readAt += 2) {
            int sample = (short) ((pcm[readAt] & 0xff) | (pcm[readAt + 1] << 8));
            max = Math.max(max, Math.abs(sample));
        }
        return Math.min(max, 32767);
    }
}
