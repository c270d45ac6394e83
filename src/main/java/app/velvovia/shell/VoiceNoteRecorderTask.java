/*
 * Runnable that passes a VoiceNoteRecorder and its MediaRecorder to a static halt dispatcher. Mode
 * 0 takes the error halt path, and any other mode takes the limit halt path.
 */
package app.velvovia.shell;

import android.media.MediaRecorder;

public final class VoiceNoteRecorderTask implements Runnable {
    public final int mode;
    public final VoiceNoteRecorder recorder;
    public final MediaRecorder mediaRecorder;

    public VoiceNoteRecorderTask(VoiceNoteRecorder recorder, MediaRecorder mediaRecorder, int mode) {
        this.mode = mode;
        this.recorder = recorder;
        this.mediaRecorder = mediaRecorder;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
            	VoiceNoteRecorder.dispatchErrorHalt(recorder, mediaRecorder);
            	break;
            }
            // Any mode other than 0, not only 1, reaches the limit halt.
            default: {
            	VoiceNoteRecorder.dispatchLimitHalt(recorder, mediaRecorder);
            	break;
            }
        }
    }
}
