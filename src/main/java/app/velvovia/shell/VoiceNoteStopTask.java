/*
 * Runnable that calls a VoiceNoteRecorder dispatcher. Mode 0 cleans up stale state, and any other
 * mode releases the recorder.
 */
package app.velvovia.shell;

public final class VoiceNoteStopTask implements Runnable {
    public final int mode;
    public final VoiceNoteRecorder recorder;

    public VoiceNoteStopTask(VoiceNoteRecorder recorder, int mode) {
        this.mode = mode;
        this.recorder = recorder;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
            	VoiceNoteRecorder.dispatchCleanupStale(recorder);
            	break;
            }
            default: {
            	VoiceNoteRecorder.dispatchRelease(recorder);
            	break;
            }
        }
    }
}
