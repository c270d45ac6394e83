/*
 * Creates and starts the named worker thread whose looper backs the voice-note recorder's handler.
 */
package app.velvovia.shell;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import android.os.HandlerThread;

final class VoiceNoteThreadProvider extends Lambda<HandlerThread> implements Function0<HandlerThread> {
  public static final VoiceNoteThreadProvider INSTANCE = new VoiceNoteThreadProvider();

  @Override
  public final HandlerThread invoke() {
    HandlerThread thread = new HandlerThread("voxa-voice-note");
    // Started before returning, because a handler needs this thread's looper, which exists only
    // once the thread runs.
    thread.start();
    return thread;
  }

  public VoiceNoteThreadProvider() {
    super(0);
  }
}
