package app.velvovia.shell;

import Y2.i;

import X2.a_2;

import android.os.HandlerThread;

final class VoiceNoteThreadProvider extends i implements a_2 {
  public static final VoiceNoteThreadProvider INSTANCE = new VoiceNoteThreadProvider();

  @Override
  public final HandlerThread invoke() {
    // One thread, started at creation. All recorder calls are serialized on its looper.
    HandlerThread thread = new HandlerThread("voxa-voice-note");
    thread.start();
    return thread;
  }

  public VoiceNoteThreadProvider() {
    super(0);
  }
}
