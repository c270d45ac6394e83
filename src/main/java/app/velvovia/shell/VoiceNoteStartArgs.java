/*
 * Invoke argument carrying the voice-note length ceiling in seconds; it keeps the plugin default
 * when the caller omits it.
 */
package app.velvovia.shell;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class VoiceNoteStartArgs {
  private int maxSeconds = VoxaShellPluginKt.VOICE_NOTE_MAX_SECS;

  public final int getMaxSeconds() {
    return this.maxSeconds;
  }

  public final void setMaxSeconds(int maxSeconds) {
    this.maxSeconds = maxSeconds;
  }
}
