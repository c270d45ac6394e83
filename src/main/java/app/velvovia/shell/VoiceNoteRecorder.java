package app.velvovia.shell;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

import dispatch.RecorderCall;

import app.velvovia.launcher.DeferredRunnable;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Голосовые заметки: запись в .ogg (Opus) через {@link MediaRecorder} на своём рабочем потоке.
 */
public final class VoiceNoteRecorder {
  private static final String TAG = "VoxaShell";

  /** Папка заметок в кэше приложения. */
  public static final String DIR = "voice-notes";

  /** Opus, 48 кГц. */
  private static final int SAMPLE_RATE = 48_000;

  private static final int BITRATE = 32_000;

  /** Ключи {@code halt}: почему запись остановлена не по «стоп» — для события фронту. */
  public static final String REASON_LIMIT = "limit";

  public static final String REASON_BACKGROUND = "background";
  public static final String REASON_CALL = "call";
  public static final String REASON_ERROR = "error";

  /** Как часто снимаем пик для волны во время записи. */
  private static final long PEAK_TICK_MS = 100;

  /** Файл не крупнее этого — одни заголовки OGG, звука в нём нет. */
  private static final long OGG_HEADERS_MAX_BYTES = 512;

  /** Осиротевшие голосовые заметки старше суток удаляются в {@link #cleanupStale}. */
  private static final long STALE_MS = 24 * 60 * 60 * 1000L;

  private static final String EMPTY_TEXT = "Микрофон не дал звука — проверьте его в настройках голоса";

  public static final Companion Companion = new Companion(null);

  private final ArrayList<Double> peaks = new ArrayList<>();
  /** Всё ниже — эстафета записи: пишет её рабочий поток, читает свой же {@code tick} на нём же. */
  private MediaRecorder recorder;
  private File file;
  private long startedAt;
  private long maxMs;
  private long nextTickAt;
  private String halted;
  private long haltedMs;
  private boolean haltedEmpty;
  private volatile boolean recording;

  private final Runnable tick;

  private volatile Events events;

  /**
   * События записи. Вызываются с рабочего потока.
   */
  public interface Events {
    /** Пик {@code level} (0…1) для волны, позиция {@code index}. */
    void onPeak(double level, int index);

    /** Запись самоостановилась сама (лимит, фоновый увод) — после этого `stop` вернёт готовое. */
    void onStopped(String reason, long durationMs);
  }

  public final Events getEvents() {
    return events;
  }

  public final void setEvents(Events events) {
    this.events = events;
  }

  public VoiceNoteRecorder(final Context context) {
    this.context = context;
    this.threadLazy = LazyKt.lazy(VoiceNoteThreadProvider.INSTANCE);
    final class HandlerProvider extends Lambda<Handler> implements Function0<Handler> {
      @Override
      public final Handler invoke() {
        return new Handler(VoiceNoteRecorder.this.getThread().getLooper());
      }

      public HandlerProvider() {
        super(0);
      }
    }
    this.handlerLazy = LazyKt.lazy(new HandlerProvider());

    this.tick = new Runnable() {
      @Override // java.lang.Runnable
      public void run() {
        MediaRecorder mediaRecorder = VoiceNoteRecorder.this.recorder;
        // Ticks that were already queued after a halt, stop or discard see this guard and die
        // quietly, so no peak is added once the relay has been reset.
        if (mediaRecorder == null || !VoiceNoteRecorder.this.recording || VoiceNoteRecorder.this.halted != null)
          return;
        double levelFrom = VoiceNoteRecorder.this.readPeak(mediaRecorder);
        VoiceNoteRecorder.this.peaks.add(Double.valueOf(levelFrom));
        Events events = VoiceNoteRecorder.this.getEvents();
        if (events != null)
          events.onPeak(levelFrom, VoiceNoteRecorder.this.peaks.size() - 1);
        // Расписание ведём от прошлого тика, а не от «сейчас», чтобы тики не съезжали.
        VoiceNoteRecorder.this.nextTickAt += PEAK_TICK_MS;
        VoiceNoteRecorder.this.getHandler().postAtTime(this, VoiceNoteRecorder.this.nextTickAt);
      }
    };
  }

  /**
   * Старт: {@code done(null)} когда {@code MediaRecorder} успешно запущен, иначе {@code done}
   * с причиной. Микрофон уже открыт, когда зовётся колбэк.
   */
  public final void start(final int maxSeconds, final Function1<? super Failure, Unit> done) {
    Log.i(TAG, "voiceNote: старт запрошен, потолок " + maxSeconds + "с");
    getHandler().post(new DeferredRunnable(this, done, maxSeconds, 1));
  }

  /** Стоп. Отдаёт путь к файлу и формы волны либо причину, почему вместо файла ошибка. */
  public final void stop(final Function2<? super Result, ? super Failure, Unit> done) {
    getHandler().post(new RecorderCall(3, this, done));
  }

  /** Отмена: остановить и выбросить файл. */
  public final void cancel(final Function0<Unit> done) {
    getHandler().post(new RecorderCall(4, this, done));
  }

  /**
   * Остановить запись, если она идёт, не выбрасывая файл: его потом заберёт {@code stop}.
   */
  public final void halt(final String reason) {
    // Reads the volatile flag from the caller's thread. haltNow checks the state again on the
    // worker thread.
    if (!this.recording) {
      return;
    }
    getHandler().post(new RecorderCall(2, this, reason));
  }

  public final void release() {
    // Like halt, this only posts when recording is true. An idle recorder posts nothing.
    if (!this.recording) {
      return;
    }
    getHandler().post(new VoiceNoteStopTask(this, 1));
  }

  /**
   * Удаляет в фоне осиротевшие заметки старше {@link #STALE_MS} из папки {@code voice-notes/}
   * в кэше.
   */
  public final void cleanupStale() {
    Thread thread = new Thread((Runnable) new VoiceNoteStopTask(this, 0));
    thread.setDaemon(true);
    thread.start();
  }

  /** For Kotlin callers, which see the Companion class rather than the field. */
  public static boolean supported() {
    return Companion.supported();
  }

  public static void dispatchCancel(VoiceNoteRecorder self, Function0<Unit> done) {
    cancelOnWorker(self, done);
  }

  public static void dispatchStart(VoiceNoteRecorder self, Function1<? super Failure, Unit> done, int maxSeconds) {
    startRecording(self, done, maxSeconds);
  }

  public static void dispatchErrorHalt(VoiceNoteRecorder self, MediaRecorder mediaRecorder) {
    haltOnError(self, mediaRecorder);
  }

  public static void dispatchLimitHalt(VoiceNoteRecorder self, MediaRecorder mediaRecorder) {
    haltAtLimit(self, mediaRecorder);
  }

  public static void dispatchCleanupStale(VoiceNoteRecorder self) {
    deleteStale(self);
  }

  public static void dispatchStop(VoiceNoteRecorder self, Function2<? super Result, ? super Failure, Unit> done) {
    stopNow(self, done);
  }

  public static void dispatchRelease(VoiceNoteRecorder self) {
    releaseOnWorker(self);
  }

  public static void dispatchHalt(VoiceNoteRecorder self, String reason) {
    haltOnWorker(self, reason);
  }

  private static void cancelOnWorker(VoiceNoteRecorder self, Function0<Unit> done) {
    self.discard();
    done.invoke();
  }

  private static void deleteStale(VoiceNoteRecorder self) {
    try {
      File[] files = new File(self.context.getCacheDir(), DIR).listFiles();
      if (files != null) {
        long cutoff = System.currentTimeMillis() - STALE_MS;
        int removed = 0;
        for (File stale : files) {
          // Only plain files whose last change is past the cutoff are deleted. A directory listing
          // of null, for example a missing folder, is skipped.
          if (stale.isFile() && stale.lastModified() < cutoff && stale.delete()) {
            removed++;
          }
        }
        if (removed > 0) {
          Log.i(TAG, "voiceNote: убрано хвостов: " + removed);
        }
      }
    } catch (Throwable th) {
    }
  }

  private static void haltOnWorker(VoiceNoteRecorder self, String reason) {
    self.haltNow(reason, false);
  }

  private static void releaseOnWorker(VoiceNoteRecorder self) {
    self.discard();
  }

  private static void haltAtLimit(VoiceNoteRecorder self, MediaRecorder mediaRecorder) {
    // The listener posts with the recorder it was attached to. If a new recording has already
    // replaced it, a late limit event from the old one is ignored.
    if (self.recorder == mediaRecorder) {
      self.haltNow(REASON_LIMIT, true);
    }
  }

  private static void haltOnError(VoiceNoteRecorder self, MediaRecorder mediaRecorder) {
    // Same guard as for the limit: an error from a recorder that was already replaced must not
    // halt the current recording.
    if (self.recorder == mediaRecorder) {
      self.haltNow(REASON_ERROR, true);
    }
  }

  /** Handler рабочего потока. */
  private Handler getHandler() {
    return this.handlerLazy.getValue();
  }

  private HandlerThread getThread() {
    return this.threadLazy.getValue();
  }

  private static void startRecording(final VoiceNoteRecorder self, final Function1<? super Failure, Unit> done, final int maxSeconds) {
    Log.i(TAG, "voiceNote: старт на рабочем потоке");
    // A recording that is running and not halted rejects a new start. A halted one that was never
    // collected is discarded and gives way.
    if (self.recording && self.halted == null) {
      done.invoke(new Failure("busy", "Запись уже идёт"));
      return;
    }
    if (self.recording) {
      Log.i(TAG, "voiceNote: незабранная запись (" + self.halted + ") уступает новой");
      // Остановленную, но не забранную запись выбрасываем.
      self.discard();
    }
    File cacheDir = self.context.getCacheDir();
    java.io.File dir = new java.io.File(cacheDir, DIR);
    dir.mkdirs();
    java.lang.String uuid = java.util.UUID.randomUUID().toString();
    java.io.File file = new java.io.File(dir, uuid + ".ogg");
    // С Android 12 рекордер строится от контекста.
    MediaRecorder mediaRecorder;
    try {
      if (android.os.Build.VERSION.SDK_INT >= 31) {
        mediaRecorder = new MediaRecorder(self.context);
      } else {
        mediaRecorder = new MediaRecorder();
      }
    } catch (Throwable th) {
      file.delete();
      Log.i(TAG, "voiceNote: рекордер не создался: " + th);
      done.invoke(self.failureFor(th));
      return;
    }
    Log.i(TAG, "voiceNote: рекордер создан");
    // Multiplied as long, so large second counts do not overflow before the cast to int in
    // setMaxDuration.
    long maxDurationMs = maxSeconds * 1000L;
    try {
      final MediaRecorder mediaRecorder2 = mediaRecorder;
      mediaRecorder2.setAudioSource(MediaRecorder.AudioSource.MIC);
      mediaRecorder2.setOutputFormat(MediaRecorder.OutputFormat.OGG);
      mediaRecorder2.setAudioEncoder(MediaRecorder.AudioEncoder.OPUS);
      mediaRecorder2.setAudioChannels(1);
      mediaRecorder2.setAudioSamplingRate(SAMPLE_RATE);
      mediaRecorder2.setAudioEncodingBitRate(BITRATE);
      mediaRecorder2.setOutputFile(file.getAbsolutePath());
      // The recorder's own limit raises MAX_DURATION_REACHED, which leads to haltOnWorker with
      // REASON_LIMIT on the worker thread.
      mediaRecorder2.setMaxDuration((int) maxDurationMs);
      mediaRecorder2.setOnInfoListener((mr, what, extra) -> {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
          self.getHandler().post(new VoiceNoteRecorderTask(self, mediaRecorder2, 1));
        }
      });
      mediaRecorder2.setOnErrorListener((mr, what, extra) -> {
        Log.i(TAG, "voiceNote: ошибка рекордера what=" + what + " extra=" + extra);
        self.getHandler().post(new VoiceNoteRecorderTask(self, mediaRecorder2, 0));
      });
      mediaRecorder2.prepare();
      Log.i(TAG, "voiceNote: prepare() прошёл");
      mediaRecorder2.start();
      Log.i(TAG, "voiceNote: start() прошёл");
    } catch (Throwable th) {
      try {
        mediaRecorder.release();
      } catch (Throwable unused) {
      }
      file.delete();
      Log.i(TAG, "voiceNote: старт не удался: " + th);
      done.invoke(self.failureFor(th));
      return;
    }
    // The relay fields are filled only after prepare and start both succeed. On any failure they
    // stay as they were, and the file is deleted.
    self.recorder = mediaRecorder;
    self.file = file;
    self.maxMs = maxDurationMs;
    self.startedAt = android.os.SystemClock.elapsedRealtime();
    self.halted = null;
    self.haltedMs = 0L;
    self.haltedEmpty = false;
    self.recording = true;
    self.peaks.clear();
    // Первое чтение пика только сбрасывает счётчик рекордера, в волну не идёт.
    self.readPeak(mediaRecorder);
    // Ticks are scheduled on the uptime clock that postAtTime uses. Durations are measured on
    // elapsedRealtime.
    self.nextTickAt = android.os.SystemClock.uptimeMillis() + PEAK_TICK_MS;
    self.getHandler().postAtTime(self.tick, self.nextTickAt);
    Log.i(TAG, "voiceNote: пишем " + file.getName() + ", потолок " + maxSeconds + "с");
    done.invoke(null);
  }

  /** Рабочий поток: стоп и выдача результата. */
  private static void stopNow(final VoiceNoteRecorder self, final Function2<? super Result, ? super Failure, Unit> done) {
    File file = self.file;
    if (!self.recording || file == null) {
      done.invoke(null, new Failure("idle", "Запись не шла"));
      return;
    }
    self.getHandler().removeCallbacks(self.tick);
    MediaRecorder mediaRecorder = self.recorder;
    long durationMs;
    boolean closeRecorder;
    if (self.halted != null || mediaRecorder == null) {
      durationMs = self.haltedMs;
      // If the halt found no sound, haltedEmpty makes this false, so the empty branch below
      // deletes the file.
      closeRecorder = !self.haltedEmpty;
    } else {
      long elapsed = android.os.SystemClock.elapsedRealtime() - self.startedAt;
      durationMs = elapsed;
      closeRecorder = self.closeRecorder(mediaRecorder, file, false, elapsed);
    }
    // Эстафету сбрасываем до ответа.
    self.recorder = null;
    self.file = null;
    self.recording = false;
    self.halted = null;
    long length = file.length();
    // A missing file, a failed close or a zero-length file all count as "empty". The file is
    // deleted, so the caller never gets a path to a file with no audio.
    if (!(closeRecorder && file.exists()) || length == 0) {
      file.delete();
      done.invoke(null, new Failure("empty", EMPTY_TEXT));
      return;
    }
    Log.i(TAG, "voiceNote: готово " + file.getName() + ", " + durationMs + "мс, " + length + " байт, пиков " + self.peaks.size());
    String absolutePath = file.getAbsolutePath();
    ArrayList arrayList = self.peaks;
    // The caller gets a copy of the peaks, because the live list is cleared at the next start.
    ArrayList arrayList2 = new ArrayList(arrayList);
    done.invoke(new Result(absolutePath, durationMs, arrayList2, length), null);
  }

  /** Рабочий поток: остановить рекордер, если он есть, и выбросить файл. */
  private void discard() {
    MediaRecorder recorder = this.recorder;
    File file = this.file;
    this.recorder = null;
    this.file = null;
    this.recording = false;
    this.halted = null;
    getHandler().removeCallbacks(tick);
    if (recorder != null) {
      try {
        recorder.stop();
      } catch (Throwable th) {
      }
      try {
        recorder.release();
      } catch (Throwable th) {
      }
    }
    if (file != null) {
      file.delete();
    }
  }

  /**
   * Код и текст отказа по типу исключения.
   */
  private Failure failureFor(Throwable error) {
    // SecurityException is checked before RuntimeException because it is a subclass of it, so it
    // would otherwise be reported as "in-use".
    if (error instanceof SecurityException) {
      return new Failure("no-mic", "Android не пускает Voxa к микрофону");
    }
    if (error instanceof IOException) {
      return new Failure("io", "Не удалось завести файл записи");
    }
    if (error instanceof RuntimeException) {
      return new Failure("in-use", "Микрофон занят другим приложением");
    }
    return new Failure("failed", "Не удалось начать запись");
  }

  /**
   * Рабочий поток. Останавливает и отпускает рекордер; возвращает, есть ли в файле звук.
   *
   * @param hasData {@code true}, если рекордер уже остановился сам (лимит, ошибка): тогда
   *     последний пик и {@code stop} пропускаются.
   */
  private boolean closeRecorder(final MediaRecorder recorder, final File audioFile, final boolean hasData, final long elapsedMs) {
    boolean hasSound = true;
    if (!hasData) {
      // Хвост короче тика тоже получает свой пик.
      if (elapsedMs > peaks.size() * PEAK_TICK_MS) {
        peaks.add(Double.valueOf(readPeak(recorder)));
      }
      try {
        recorder.stop();
      } catch (RuntimeException e) {
        // Если stop бросил, успех перепроверяем по длине файла.
        if (!audioFile.exists() || audioFile.length() <= OGG_HEADERS_MAX_BYTES) {
          hasSound = false;
        }
        Log.i(TAG, "voiceNote: stop бросил (" + e + "), файл " + audioFile.length() + " байт — " + (hasSound ? "звук есть" : "данных нет"));
      }
    }
    try {
      recorder.release();
    } catch (Throwable th) {
    }
    return hasSound;
  }

  /**
   * Рабочий поток. Зовётся и из самих обратных вызовов {@code recorder} — поэтому ничего не
   * бросает.
   */
  private void haltNow(final String reason, final boolean stoppedItself) {
    final MediaRecorder recorder = this.recorder;
    if (recorder == null)
      return;
    File file = this.file;
    // If the recording is already halted or idle, this returns, so a second halt cannot overwrite
    // the first reason or duration.
    if (file == null || !this.recording || this.halted != null)
      return;
    this.getHandler().removeCallbacks(this.tick);
    // При лимите длительность не выходит за верхнюю рамку.
    long elapsed = SystemClock.elapsedRealtime() - this.startedAt;
    // Only the limit reason clamps the duration. Example: maxMs 600000 and elapsed 600040 give
    // 600000. Error and background halts keep the raw elapsed time.
    long coerced = REASON_LIMIT.equals(reason) ? Math.min(elapsed, this.maxMs) : elapsed;
    boolean closeRecorder = this.closeRecorder(recorder, file, stoppedItself, coerced);
    // Сброс эстафеты — раньше, чем что-то уходит наружу.
    this.recorder = null;
    this.halted = reason;
    this.haltedMs = coerced;
    this.haltedEmpty = !closeRecorder;
    Log.i(TAG, "voiceNote: остановлено (" + reason + ") на " + coerced + "мс, ждёт фронта");
    Events events = this.events;
    if (events != null) {
      events.onStopped(reason, coerced);
    }
  }

  /**
   * Рабочий поток. Пик с прошлого вызова, приведённый к 0…1.
   */
  private double readPeak(MediaRecorder recorder) {
    int maxAmplitude = 0;
    try {
      maxAmplitude = recorder.getMaxAmplitude();
    } catch (Throwable th) {
    }
    // Divides by 32767, the top of a 16-bit amplitude. Example: 16384 gives about 0.5. The result
    // is then clamped to 0…1.
    double value = ((double) maxAmplitude) / MAX_AMPLITUDE;
    if (value < 0.0d) {
      value = 0.0d;
    }
    return value > 1.0d ? 1.0d : value;
  }

  public static final class Result {
    private final String path;
    private final long durationMs;
    private final List<Double> peaks;
    private final long bytes;

    public Result(String path, long durationMs, List<Double> peaks, long bytes) {
      this.path = path;
      this.durationMs = durationMs;
      this.peaks = peaks;
      this.bytes = bytes;
    }

    public final long getBytes() {
      return bytes;
    }

    public final long getDurationMs() {
      return durationMs;
    }

    public final String getPath() {
      return path;
    }

    public final List<Double> getPeaks() {
      return peaks;
    }
  }

  public static final class Companion {
    public Companion(kotlin.jvm.internal.DefaultConstructorMarker defaultConstructorMarker) {
      this();
    }

    private Companion() {
    }

    public final boolean supported() {
      // Available from API 29 and up.
      return android.os.Build.VERSION.SDK_INT >= 29;
    }
  }

  public static final class Failure extends Exception {
    private final String code;

    public Failure(String code, String message) {
      super(message);
      this.code = code;
    }

    public final String getCode() {
      return this.code;
    }
  }

  private static final double MAX_AMPLITUDE = 32767.0;
  /** Свой рабочий поток: старт, стоп и пики идут на нём. */
  private final Lazy<HandlerThread> threadLazy;
  private final Lazy<Handler> handlerLazy;

  private final Context context;
}
