package app.velvovia.shell;

import android.media.AudioManager;

/** Audio-focus listener that hands focus changes to {@link CallAudio}. */
public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    @Override
    public final void onAudioFocusChange(int focus) {
        // Forwards every focus change code unchanged; interpreting them is left to CallAudio.
        CallAudio.onFocusChange(focus);
    }
}
