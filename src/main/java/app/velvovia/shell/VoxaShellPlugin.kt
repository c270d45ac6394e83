/*
 * Connects a Tauri web page to the Android activity that hosts it. System-bar, cutout and keyboard
 * insets are converted to CSS pixels and written into the page as custom properties and events.
 * The back gesture goes either to the page or sends the task to the background. @Command methods
 * cover calls, voice notes, file saving, sharing, haptics and system settings. load wires up the
 * listeners, back callback, lifecycle callbacks, call bridge and recorder events, and onDestroy
 * unwinds them. The shared flags onScreen, inCall, presenceWanted, presenceRunning and overLock
 * are re-evaluated by applyProximity, applyPresence and keepWebViewAwake whenever the lifecycle or
 * a command changes one of them.
 */
package app.velvovia.shell

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.UiModeManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.PowerManager
import android.provider.MediaStore
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import android.webkit.MimeTypeMap
import android.webkit.WebView

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import app.tauri.PermissionState
import app.tauri.annotation.Command
import app.tauri.annotation.Permission
import app.tauri.annotation.PermissionCallback
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSArray
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin
import app.velvovia.launcher.WebViewActionRunnable
import app.velvovia.shell.VoxaShellPluginKt.isIme

import java.net.URL
import java.util.Locale

import javax.net.ssl.HttpsURLConnection

// Нативная часть оболочки: вставки и клавиатура (--voxa-inset-*, --voxa-ime), «назад»,
// звонок, голосовые, сохранение файлов и системные настройки.
@TauriPlugin(
  permissions = [
    Permission(alias = "microphone", strings = [Manifest.permission.RECORD_AUDIO])
  ]
)
/**
 * The lifecycle callbacks below are registered application-wide, so each one compares the reported
 * activity with this constructor's activity and ignores every other one.
 */
class VoxaShellPlugin(private val activity: Activity) : Plugin(activity) {

  /**
   * Set in load and cleared when the host activity is destroyed. Each helper that touches the page
   * returns early while it is null, so nothing is posted to a WebView that is gone.
   */
  private var webView: WebView? = null
  /**
   * These are system-bar plus cutout insets in CSS pixels, meaning physical pixels divided by
   * display density: a 72 px status bar at density 3.0 is stored as 24.0. They are overwritten on
   * every insets dispatch and read by push and the insets command.
   */
  private var top =
    0.0
  private var bottom = 0.0
  private var left = 0.0
  private var right = 0.0
  /**
   * Keyboard height in CSS pixels, taken from the insets listener. The animation callback reports
   * per-frame heights without changing this field, and onEnd uses it as the settled final height.
   */
  private var ime = 0.0
  /**
   * Kept so onDestroy can remove the same listener instance from AccessibilityManager.
   */
  private var a11yListener: AccessibilityManager.TouchExplorationStateChangeListener? =
    null

  // Данные запуска по звонку, пока страница не подписалась на call-launch.
  private var pendingCallLaunch: JSObject? = null
  /**
   * Last target keyboard height, rounded to hundredths, that pushIme wrote into --voxa-ime.
   * Because it starts at -1.0, the first animated frame with any non-negative target always
   * writes.
   */
  private var imeWritten = -1.0

  // Сколько анимаций клавиатуры сейчас идёт.
  private var imeFlights = 0

  // Есть ли во фронте история, куда можно вернуться. Пишется командой, читается в колбэке «назад».
  @Volatile
  private var frontCanGoBack: Boolean = false

  // Видна ли сейчас активити.
  private var onScreen: Boolean = true

  // Фоновое соединение для присутствия: запущено ли и просила ли его страница.
  private var presenceRunning: Boolean = false
  /**
   * presenceRunning becomes true only when startForegroundService returned without throwing.
   * presenceWanted is set solely by the setPresence command.
   */
  private var presenceWanted: Boolean = false

  // Идёт ли звонок.
  private var inCall: Boolean = false

  // Гасит экран у уха во время звонка.
  private var proximity: PowerManager.WakeLock? = null

  // Показано ли окно поверх блокировки.
  private var overLock: Boolean = false

  /**
   * onChange is attached in load and cleared in onDestroy. start and stop follow startCall and
   * endCall.
   */
  private val audio = CallAudio(activity)
  /**
   * Built on the application context rather than the activity. Its events handler is assigned in
   * load and nulled in onDestroy.
   */
  private val voiceNote = VoiceNoteRecorder(activity.applicationContext)

  /**
   * Enabled from construction, so it intercepts every back press while the activity is started.
   * The page decides where back goes through setCanGoBack.
   */
  private val backCallback =
    object : OnBackPressedCallback(true) {
      override fun handleOnBackPressed() {
        // Read once into a local because setCanGoBack can change the volatile field at any moment.
        // The log line and the branch then see the same value.
        val canGoBack = frontCanGoBack
        Log.i("VoxaShell", if (canGoBack) "back → фронт" else "back на корне → в фон")
        // moveTaskToBack(true) sends the whole task to the background instead of finishing the
        // activity, so the page and its state survive until the user returns.
        if (canGoBack) trigger("back", JSObject()) else activity.moveTaskToBack(true)
      }
    }

  private val lifecycle =
    object : Application.ActivityLifecycleCallbacks {
      override fun onActivityCreated(activity: Activity, bundle: Bundle?) {}

      override fun onActivityStarted(activity: Activity) {}

      // Order matters: onScreen is set first because pushOnScreen, applyProximity and
      // applyPresence all read it. Returning to the foreground re-arms the proximity lock during a
      // call and stops the background presence service.
      override fun onActivityResumed(activity: Activity) {
        if (activity != this@VoxaShellPlugin.activity) return
        onScreen = true
        pushOnScreen()
        tellPage(true)
        applyProximity()
        applyPresence()
      }

      // applyPresence runs before keepWebViewAwake, so presenceRunning already reflects the
      // background state when deciding whether to keep the WebView resumed.
      override fun onActivityPaused(activity: Activity) {
        if (activity != this@VoxaShellPlugin.activity) return
        onScreen = false
        applyProximity()
        applyPresence()
        keepWebViewAwake()
        pushOnScreen()
      }

      override fun onActivityStopped(activity: Activity) {
        if (activity != this@VoxaShellPlugin.activity) return
        // Any voice note in progress is cut with reason "background" once the activity is no
        // longer visible.
        voiceNote.halt("background")
      }

      override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}

      // Dropping the reference turns later posts into no-ops, and the stored page_alive flag and
      // broadcast announce that the page is gone.
      override fun onActivityDestroyed(activity: Activity) {
        if (activity != this@VoxaShellPlugin.activity) return
        webView = null
        tellPage(false)
      }
    }

  /**
   * Runs when Tauri attaches the plugin to the WebView. It marks the page alive first, then
   * configures the view and registers every listener that onDestroy later removes.
   */
  override fun load(webView: WebView) {
    super.load(webView)
    this.webView = webView
    tellPage(true)

    // On API 29+ the system otherwise draws a contrast scrim behind a transparent navigation bar.
    // Disabling it lets the page paint under the bar and pad itself with --voxa-inset-bottom.
    if (Build.VERSION.SDK_INT >= 29) activity.window.isNavigationBarContrastEnforced = false

    // Pinch zoom and zoom controls are turned off so page layout and the CSS-pixel insets stay on
    // one fixed scale.
    webView.settings.setSupportZoom(false)
    webView.settings.setBuiltInZoomControls(false)
    webView.settings.setDisplayZoomControls(false)

    if (Build.VERSION.SDK_INT >= 26) {
      app.velvovia.push.NotificationSupport.setAutofillNotExcluded(webView)
    }

    // Системные бары с вырезом и клавиатура — в CSS-пикселях.
    ViewCompat.setOnApplyWindowInsetsListener(webView) { v, windowInsets ->
      val bars =
        windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
      // Keyboard inset is read separately from bars because only its bottom edge is used, as the
      // keyboard height.
      val keyboard = windowInsets.getInsets(WindowInsetsCompat.Type.ime())
      // Density converts physical pixels to CSS pixels. For example, a keyboard bottom of 840 px
      // at density 2.625 gives ime = 320.0.
      val density = v.resources.displayMetrics.density.toDouble()
      top = bars.top / density
      bottom = bars.bottom / density
      left = bars.left / density
      right = bars.right / density
      ime = keyboard.bottom / density
      // This push writes --voxa-ime only when no keyboard animation is running, so frames from the
      // animation callback are not overwritten by the final insets mid-flight.
      push()
      // The insets are returned unconsumed, so child views still receive them.
      windowInsets
    }

    // Покадрово передаём высоту клавиатуры, пока она выезжает или уезжает.
    ViewCompat.setWindowInsetsAnimationCallback(
      webView,
      object : WindowInsetsAnimationCompat.Callback(DISPATCH_MODE_CONTINUE_ON_SUBTREE) {
        // DISPATCH_MODE_CONTINUE_ON_SUBTREE keeps dispatching animation events to the WebView's
        // children as well. Non-keyboard animations are filtered out here and in onEnd so they do
        // not touch the counter.
        override fun onPrepare(ad: WindowInsetsAnimationCompat) {
          if (!isIme(ad)) return
          // A counter rather than a flag, because a hide animation can start before the show
          // animation has ended.
          imeFlights++
        }

        override fun onProgress(
          insets: WindowInsetsCompat,
          running: List<WindowInsetsAnimationCompat>,
        ): WindowInsetsCompat {
          // Only frames with at least one running animation are processed. Insets are always
          // passed through unchanged.
          if (running.isEmpty()) return insets
          if (running.any { isIme(it) }) {
            val density = webView.resources.displayMetrics.density.toDouble()
            // Each frame sends the current keyboard height with animating=true and the value in
            // ime at that moment as the target. pushIme then decides whether CSS must be
            // rewritten.
            pushIme(insets.getInsets(WindowInsetsCompat.Type.ime()).bottom / density, true, ime)
          }
          return insets
        }

        override fun onEnd(animation: WindowInsetsAnimationCompat) {
          if (!isIme(animation)) return
          // coerceAtLeast(0) keeps the counter from going negative if an end arrives without a
          // matching prepare.
          imeFlights = (imeFlights - 1).coerceAtLeast(0)
          // When animations overlap, only the last one to end settles the height.
          if (imeFlights > 0) return
          val h = ime
          // The final frame passes animating=false with both height and target equal to ime, so
          // --voxa-ime is written unconditionally to the settled value.
          pushIme(h, false, h)
        }
      },
    )
    // Remote WebView debugging is switched on only for builds flagged debuggable in their
    // ApplicationInfo.
    if ((activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      WebView.setWebContentsDebuggingEnabled(true)
    }
    Log.i("VoxaShell", "load: плагин поднят")
    // Forces an immediate insets dispatch, so the listener above fills top/bottom/left/right/ime
    // right away instead of waiting for the next change.
    ViewCompat.requestApplyInsets(webView)
    val componentActivity = activity as? ComponentActivity
    // The callback is added with the activity as lifecycle owner, so the dispatcher drops it when
    // that activity is destroyed. A non-ComponentActivity host gets no back handling here.
    if (componentActivity != null) {
      componentActivity.onBackPressedDispatcher.addCallback(componentActivity, backCallback)
    }
    // Registered on the Application, which reports every activity; hence the identity checks
    // inside each callback.
    activity.application.registerActivityLifecycleCallbacks(lifecycle)
    // The attached handler returns whether the action reached the page. With no call-action
    // listener it returns false, and takeCallAction lets the page ask CallBridge for an action
    // itself.
    CallBridge.INSTANCE.attach { action: String ->
      // Без слушателя сообщаем, что событие не доставлено.
      if (!hasListener("call-action")) return@attach false
      trigger("call-action", JSObject().put("action", action))
      true
    }
    // Every route change reaches the page as an "audio-route" event with the same shape that
    // audioRoute and setAudioRoute return.
    audio.onChange = { state -> trigger("audio-route", routeJson(state)) }
    voiceNote.events =
      object : VoiceNoteRecorder.Events {
        // Both recorder events are wrapped in a task and handed to runOnUiThread, rather than
        // triggered directly from the recorder callback.
        override fun onPeak(peak: Double, index: Int) {
          val payload = JSObject().put("peak", peak).put("index", index)
          activity.runOnUiThread(PluginObjectTask(this@VoxaShellPlugin, payload, 0))
        }

        override fun onStopped(reason: String, durationMs: Long) {
          val payload = JSObject().put("reason", reason).put("durationMs", durationMs)
          activity.runOnUiThread(PluginObjectTask(this@VoxaShellPlugin, payload, 1))
        }
      }
    voiceNote.cleanupStale()
    // Failure to register is only logged; a11yState can still answer touch-exploration queries on
    // demand.
    try {
      val mgr = activity.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
      if (mgr != null) {
        val l =
          AccessibilityManager.TouchExplorationStateChangeListener { enabled ->
            trigger("a11y", JSObject().put("touchExploration", enabled))
          }
        mgr.addTouchExplorationStateChangeListener(l)
        a11yListener = l
      }
    } catch (e: Throwable) {
      Log.i("VoxaShell", "слушатель диктора не встал: $e")
    }
    // The launch intent is checked here, and later intents arrive through onNewIntent. Both run
    // the notification-open check before the call-launch extraction.
    openFromNotification(activity.intent)
    takeCallIntent(activity.intent)
  }

  /**
   * Handles intents delivered to the already running activity in the same order as load.
   */
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    openFromNotification(intent)
    takeCallIntent(intent)
  }

  // Тап по уведомлению звонка: передаём «open» через CallBridge.
  private fun openFromNotification(intent: Intent?) {
    if (intent == null) return
    if (!intent.getBooleanExtra("voxa_call_open", false)) return
    // Removing the extra means the same intent, if read again later through activity.intent, does
    // not post "open" a second time.
    intent.removeExtra("voxa_call_open")
    CallBridge.INSTANCE.post("open")
  }

  // Данные входящего звонка из интента; экстры после чтения убираются.
  private fun callLaunchOf(intent: Intent?): JSObject? {
    if (intent == null) return null
    // A missing or empty channel id means this intent is not a call launch, and no extras are
    // touched.
    val channelId = intent.getStringExtra("voxa_call_channel_id") ?: return null
    if (channelId.isEmpty()) return null
    val fromId = intent.getStringExtra("voxa_call_from_id") ?: ""
    val fromName = intent.getStringExtra("voxa_call_from_name") ?: ""
    val fromAvatar = intent.getStringExtra("voxa_call_from_avatar") ?: ""
    // Only "accept" and "decline" pass through as-is. Any other value, including a missing extra,
    // becomes "open".
    val action =
      when (intent.getStringExtra("voxa_call_action")) {
        "accept" -> "accept"
        "decline" -> "decline"
        else -> "open"
      }
    // 0 is the "no notification" default, and cancelling is skipped for it.
    val notificationId = intent.getIntExtra("voxa_call_notification", 0)
    // All call extras are stripped after reading, so one intent produces at most one launch
    // object.
    intent.removeExtra("voxa_call_channel_id")
    intent.removeExtra("voxa_call_from_id")
    intent.removeExtra("voxa_call_from_name")
    intent.removeExtra("voxa_call_from_avatar")
    intent.removeExtra("voxa_call_action")
    intent.removeExtra("voxa_call_notification")
    // Убираем уведомление о звонке.
    if (notificationId != 0) {
      // A failed cancel is ignored; the launch still goes ahead.
      try {
        NotificationManagerCompat.from(activity).cancel(notificationId)
      } catch (e: Throwable) {
      }
    }
    val km = activity.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
    // Reported to the page so it knows the device was locked. It is false when KeyguardManager is
    // unavailable.
    val locked = km?.isKeyguardLocked == true
    val obj = JSObject()
    obj.put("channelId", channelId)
    obj.put("fromId", fromId)
    obj.put("fromName", fromName)
    obj.put("fromAvatar", fromAvatar)
    obj.put("action", action)
    obj.put("locked", locked)
    return obj
  }

  // Запуск по звонку: окно поверх блокировки, данные — странице сразу или по запросу.
  private fun takeCallIntent(intent: Intent?) {
    val o = callLaunchOf(intent) ?: return
    // Window work for the call launch is queued on the UI thread before the data is handed to the
    // page.
    activity.runOnUiThread(PluginTask(this, 1))
    // With a listener present, the data is delivered now. Otherwise only the latest launch is
    // kept, replacing any earlier one, until takeCallLaunch drains it.
    if (hasListener("call-launch")) {
      trigger("call-launch", o)
      return
    }
    pendingCallLaunch = o
  }

  private fun pushOnScreen() {
    val wv = webView ?: return
    // Captured at call time, so the posted script reflects the state at this lifecycle event even
    // if onScreen changes before the post runs.
    val on = onScreen
    wv.post(
      WebViewActionRunnable(
        wv,
        "document.documentElement.dataset.voxaOnScreen='${if (on) "1" else "0"}';" +
          "window.dispatchEvent(new CustomEvent('voxa-onscreen',{detail:{onScreen:$on}}))",
        1,
      ),
    )
  }

  // Датчик приближения держим, только пока идёт звонок и активити на экране.
  private fun applyProximity() {
    // The lock is released as soon as either condition fails. The WakeLock object is kept for
    // reuse on the next call.
    if (!inCall || !onScreen) {
      proximity?.let { if (it.isHeld) it.release() }
      return
    }
    if (proximity == null) {
      val pm = activity.getSystemService(Context.POWER_SERVICE) as? PowerManager
      // On devices without proximity wake-lock support, proximity stays null and every later use
      // is a no-op.
      if (pm?.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK) == true) {
        proximity = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "voxa:call")
      }
    }
    // Checking isHeld prevents stacked acquisitions, since a default wake lock needs one release
    // per acquire. The timeout of 4 × 60 × 60 000 = 14 400 000 ms, four hours, bounds how long the
    // lock can stay held.
    proximity?.let { if (!it.isHeld) it.acquire(4 * 60 * 60_000L) }
  }

  // Будит экран и показывает окно поверх блокировки.
  private fun armOverLock() {
    // Set before the window changes so disarmOverLock knows there is something to undo.
    overLock = true
    // On API 27+ the change goes through ActivityScreenFlags. Older versions set the deprecated
    // window flags directly.
    if (Build.VERSION.SDK_INT >= 27) {
      ActivityScreenFlags.turnScreenOn(activity)
      ActivityScreenFlags.showWhenLocked(activity)
    } else {
      @Suppress("DEPRECATION")
      activity.window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
    }
  }

  private fun disarmOverLock() {
    // Returns immediately when the window was never armed, so repeated or unrelated calls do not
    // touch window flags.
    if (!overLock) return
    overLock = false
    if (Build.VERSION.SDK_INT >= 27) {
      ActivityScreenFlags.hideWhenLocked(activity)
      ActivityScreenFlags.turnScreenOff(activity)
    } else {
      @Suppress("DEPRECATION")
      activity.window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
    }
  }

  /**
   * Shared reply shape for audioRoute, setAudioRoute and "audio-route" events: current route,
   * requested route and the list of available routes.
   */
  private fun routeJson(state: RouteState): JSObject =
    JSObject()
      .put("route", state.route)
      .put("requested", state.requested)
      .put("available", JSArray(state.available))

  // --voxa-ime не трогаем, пока идёт анимация клавиатуры.
  private fun push(): Unit = push(writeIme = imeFlights == 0)

  /**
   * Builds one self-invoking script that sets four or five properties on the root element's style.
   * Doubles are appended as written, for example 24.0px. The "insets" event always carries all
   * five values, including ime, even when --voxa-ime is not written.
   */
  private fun push(writeIme: Boolean) {
    val wv = webView ?: return
    val sb = StringBuilder("(function(s){")
    sb.append("s.setProperty('--voxa-inset-top','").append(top).append("px');")
    sb.append("s.setProperty('--voxa-inset-bottom','").append(bottom).append("px');")
    sb.append("s.setProperty('--voxa-inset-left','").append(left).append("px');")
    sb.append("s.setProperty('--voxa-inset-right','").append(right).append("px');")
    if (writeIme) sb.append("s.setProperty('--voxa-ime','").append(ime).append("px');")
    sb.append("})(document.documentElement.style)")
    // Posted to the WebView's queue rather than evaluated inline, so it runs on the view's thread
    // after the current work.
    wv.post(WebViewActionRunnable(wv, sb.toString(), 2))
    val d =
      JSObject()
        .put("top", top)
        .put("bottom", bottom)
        .put("left", left)
        .put("right", right)
        .put("ime", ime)
    trigger("insets", d)
  }

  // Кадр клавиатуры: текущая высота h и целевая target. Во время анимации CSS пишем,
  // только когда меняется целевая высота.
  private fun pushIme(
    h: Double,
    animating: Boolean,
    target: Double,
  ) {
    // Rounds to hundredths, for example 320.3809 → 32038.09 → 32038 → 320.38, so tiny float
    // differences do not count as a new target.
    val wv = webView ?: return
    val round = { x: Double -> Math.round(x * 100.0) / 100.0 }
    val a = round(h)
    val t = round(target)
    // Outside animation, CSS is always written. During animation it is written only when the
    // rounded target differs from the last written one, so a run of frames with a fixed target
    // writes once.
    val writeCss = !animating || imeWritten != t
    if (writeCss) imeWritten = t
    // If the page defines window.__voxaImeFrame, that function gets the frame height while moving
    // ("move") and the target at the end ("end"), and CSS is set only at the end. Otherwise CSS
    // follows writeCss and a "voxa-ime" event with height, animating and target is dispatched.
    wv.evaluateJavascript(
      "(function(h,a,t){var f=window.__voxaImeFrame;" +
        "if(typeof f==='function'){" +
        "if(!a)document.documentElement.style.setProperty('--voxa-ime',t+'px');" +
        "try{f(a?h:t,a?'move':'end')}catch(e){}" +
        "return}" +
        (if (writeCss) "document.documentElement.style.setProperty('--voxa-ime',t+'px');" else "") +
        "window.dispatchEvent(new CustomEvent('voxa-ime',{detail:{height:h,animating:a,target:t}}))})(" +
        a +
        "," +
        animating +
        "," +
        t +
        ")",
      null,
    )
  }

  // Фоновое соединение нужно, только когда страница его просила, активити не видна и звонка нет.
  private fun applyPresence() {
    // The service is wanted only when the page asked, the activity is in the background and no
    // call runs. For example, requested + off screen + in call gives false.
    val want = presenceWanted && !onScreen && !inCall
    // Nothing is wanted and nothing runs, so stopService is skipped.
    if (!want && !presenceRunning) return
    if (want) {
      presenceRunning =
        try {
          // If starting throws, presenceRunning stays false, and keepWebViewAwake will not keep
          // the WebView resumed for presence.
          ContextCompat.startForegroundService(activity, socketIntent("app.velvovia.push.SOCKET_START"))
          true
        } catch (e: Throwable) {
          false
        }
      Log.i("VoxaShell", "presence=$presenceRunning")
    } else {
      presenceRunning = false
      try {
        // Stopping needs only the component name, so the intent carries no action.
        activity.stopService(socketIntent(null))
      } catch (e: Throwable) {
      }
      Log.i("VoxaShell", "presence=off")
    }
  }

  private fun socketIntent(action: String?): Intent {
    val intent = Intent().setClassName(activity, "app.velvovia.push.VoxaSocketService")
    if (action != null) intent.setAction(action)
    return intent
  }

  // В фоне во время звонка или присутствия WebView не должен засыпать.
  private fun keepWebViewAwake() {
    // The WebView is held awake only for a call or a running presence service, and the actual
    // resume is posted to the WebView's queue.
    if (!inCall && !presenceRunning) return
    val wv = webView ?: return
    wv.post(WebViewTask(this, wv, 2))
  }

  private fun keepAwakeNow(wv: WebView) {
    // Re-checked because the state may have changed between posting and running. onResume and
    // resumeTimers undo the pause the WebView may apply in the background.
    if (!inCall && !presenceRunning) return
    wv.onResume()
    wv.resumeTimers()
  }

  private fun endCall() {
    // The previous value is passed on so window teardown, such as leaving the lock screen, happens
    // only when a call was actually active.
    val wasInCall = inCall
    // Cleared before applyPresence, so a requested presence service can start as the call ends in
    // the background.
    inCall = false
    applyPresence()
    try {
      activity.stopService(Intent(activity, VoxaCallService::class.java))
    } catch (e: Throwable) {
    }
    audio.stop()
    activity.runOnUiThread(PluginFlagTask(this, wasInCall))
    val wv = webView
    // In the background, a post follows so the WebView can be paused once nothing needs it.
    if (!onScreen && wv != null) {
      wv.post(WebViewTask(this, wv, 1))
    }
  }

  private fun finishEndCall(wasInCall: Boolean) {
    // With inCall now false, applyProximity releases the proximity wake lock.
    applyProximity()
    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    if (wasInCall) disarmOverLock()
  }

  private fun pauseIfIdle(wv: WebView) {
    // The WebView is paused only when no call, no presence service and no visible activity need it
    // to keep running.
    if (!inCall && !presenceRunning && !onScreen) wv.onPause()
  }

  private fun tellPage(alive: Boolean) {
    try {
      // commit() writes synchronously, so the flag and the current process id are on disk before
      // the broadcast below is sent.
      activity.getSharedPreferences("voxa-push", Context.MODE_PRIVATE).edit()
        .putBoolean("page_alive", alive)
        .putInt("page_pid", android.os.Process.myPid())
        .commit()
    } catch (e: Throwable) {
    }
    try {
      // setPackage limits the broadcast to this app's own package.
      activity.sendBroadcast(
        Intent("app.velvovia.push.PAGE_STATE").setPackage(activity.packageName).putExtra("alive", alive),
      )
    } catch (e: Throwable) {
    }
  }

  // Запоминаем тему для сплэша; на 31+ заодно ставим ночной режим приложения.
  private fun rememberTheme(light: Boolean) {
    try {
      val prefs = activity.getSharedPreferences("voxa-shell", Context.MODE_PRIVATE)
      // Writes only when the key is missing or its value differs. The default true is never
      // decisive because contains is checked first.
      if (!prefs.contains("theme_light") || prefs.getBoolean("theme_light", true) != light) {
        prefs.edit().putBoolean("theme_light", light).apply()
        if (Build.VERSION.SDK_INT >= 31) {
          val ui = activity.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
          // The application night mode is updated only when the stored theme changes, so repeated
          // calls with the same value do nothing.
          ui?.setApplicationNightMode(if (light) UiModeManager.MODE_NIGHT_NO else UiModeManager.MODE_NIGHT_YES)
        }
      }
    } catch (e: Throwable) {
      Log.i("VoxaShell", "тема для сплэша не запомнилась: $e")
    }
  }

  private fun guessMime(name: String): String {
    // For example, "Photo.JPG" gives extension "jpg", and MimeTypeMap returns "image/jpeg". A name
    // without a dot gives "", which falls back to application/octet-stream.
    val ext = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"
  }

  /**
   * Meant for use right after a permission request: not granted and no rationale means Android
   * will not show the prompt again, so the page should send the user to settings.
   */
  private fun micBlocked(): Boolean =
    getPermissionState("microphone") != PermissionState.GRANTED &&
      !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)

  private fun beginVoiceNote(invoke: Invoke) {
    val maxSeconds =
      try {
        invoke.parseArgs(VoiceNoteStartArgs::class.java).maxSeconds
      } catch (e: Throwable) {
        Log.i("VoxaShell", "voiceNote: аргументы не разобраны ($e) — потолок по умолчанию")
        VoxaShellPluginKt.VOICE_NOTE_MAX_SECS
      }
    Log.i("VoxaShell", "voiceNote: begin, потолок ${maxSeconds}с")
    // The limit is clamped to 1..VOICE_NOTE_MAX_SECS, so 0 becomes 1 and anything above the
    // constant becomes the constant. The callback resolves on success or rejects with the
    // recorder's message and code.
    voiceNote.start(maxSeconds.coerceIn(1, VoxaShellPluginKt.VOICE_NOTE_MAX_SECS)) { failure: VoiceNoteRecorder.Failure? ->
      if (failure == null) {
        invoke.resolve()
      } else {
        invoke.reject(failure.message, failure.code)
      }
    }
  }

  // Скачивание по https в MediaStore; запись остаётся pending, пока файл не докачан.
  private fun saveInBackground(
    invoke: Invoke,
    args: SaveArgs,
    mime: String,
    where: () -> Pair<Uri, String>,
  ) {
    // Before API 29 MediaStore has no RELATIVE_PATH or IS_PENDING, and only https URLs are
    // fetched. Both cases resolve saved:false rather than rejecting.
    if (Build.VERSION.SDK_INT < 29 || !args.url.startsWith("https://")) {
      invoke.resolve(JSObject().put("saved", false))
      return
    }
    // Keeps only the last path segment for either separator, strips control characters, then
    // trims. For example, "../a/b\\c.png\n" becomes "c.png", and an empty result becomes
    // "voxa-file".
    val safeName =
      args.name
        .substringAfterLast('/')
        .substringAfterLast('\\')
        .replace(Regex("[\\u0000-\\u001f]"), "")
        .trim()
        .ifEmpty { "voxa-file" }
    // The network and disk work runs on a plain new thread. The invoke is always resolved from
    // that thread, never rejected.
    Thread {
      val resolver = activity.contentResolver
      var uri: Uri? = null
      try {
        val (collection, relativePath) = where()
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, safeName)
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime)
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
        // IS_PENDING = 1 keeps the entry hidden from other apps until the download completes and
        // the flag is cleared.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1)
        val target = resolver.insert(collection, values) ?: throw IllegalStateException("MediaStore")
        // Remembered before the download, so the failure path can delete the half-written entry.
        uri = target
        val conn = URL(args.url).openConnection() as HttpsURLConnection
        conn.connectTimeout = 15000
        conn.readTimeout = 30000
        conn.instanceFollowRedirects = true
        try {
          // Any status other than 200, including other 2xx codes, is treated as failure.
          if (conn.responseCode != 200) throw IllegalStateException("HTTP ${conn.responseCode}")
          // Copies in 64 KiB chunks straight from the connection into the MediaStore stream; both
          // streams close through use.
          resolver.openOutputStream(target)!!.use { out ->
            conn.inputStream.use { input -> input.copyTo(out, 65536) }
          }
        } finally {
          conn.disconnect()
        }
        val done = ContentValues()
        done.put(MediaStore.MediaColumns.IS_PENDING, 0)
        // Clearing the pending flag publishes the finished file.
        resolver.update(target, done, null, null)
        invoke.resolve(JSObject().put("saved", true))
      } catch (e: Throwable) {
        Log.i("VoxaShell", "сохранение не вышло: $e")
        // The partial entry is deleted, ignoring errors, and the page receives saved:false instead
        // of an exception.
        val failed = uri
        if (failed != null) {
          try {
            resolver.delete(failed, null, null)
          } catch (e2: Throwable) {
          }
        }
        invoke.resolve(JSObject().put("saved", false))
      }
    }.start()
  }

  @Command
  fun a11yState(invoke: Invoke) {
    val am = activity.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
    // The value is read fresh on each call, complementing the "a11y" events sent on change.
    invoke.resolve(JSObject().put("touchExploration", am?.isTouchExplorationEnabled == true))
  }

  @Command
  fun askFullScreenCalls(invoke: Invoke) {
    Log.i("VoxaShell", "cmd:askFullScreenCalls")
    // Below API 34 there is no such settings screen, so the command reports opened:false without
    // trying.
    if (Build.VERSION.SDK_INT < 34) {
      invoke.resolve(JSObject().put("opened", false))
      return
    }
    // The invoke travels to the UI thread inside a task and is resolved there after startActivity.
    activity.runOnUiThread(PluginInvokeTask(this, invoke, 0))
  }

  private fun openFullScreenSettingsNow(invoke: Invoke) {
    val opened =
      try {
        val intent = Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT")
        intent.setData(Uri.fromParts("package", activity.packageName, null))
        activity.startActivity(intent)
        true
      } catch (e: Exception) {
        Log.i("VoxaShell", "настройка полноэкранных звонков не открылась: $e")
        false
      }
    invoke.resolve(JSObject().put("opened", opened))
  }

  @Command
  fun audioRoute(invoke: Invoke) {
    Log.i("VoxaShell", "cmd:audioRoute")
    invoke.resolve(routeJson(audio.state()))
  }

  @Command
  fun callLaunchDone(invoke: Invoke) {
    Log.i("VoxaShell", "cmd:callLaunchDone")
    // Resolves immediately; the window work queued on the UI thread may run after the page has its
    // answer.
    activity.runOnUiThread(PluginTask(this, 0))
    invoke.resolve()
  }

  @Command
  fun caps(invoke: Invoke) {
    val caps = JSArray()
    caps.put("share")
    caps.put("net_state")
    caps.put("gesture_exclusion")
    caps.put("a11y_state")
    caps.put("notify_settings")
    // The save capabilities are listed only on API 29+, matching the guard in saveInBackground.
    if (Build.VERSION.SDK_INT >= 29) {
      caps.put("save_to_gallery")
      caps.put("save_to_downloads")
    }
    invoke.resolve(JSObject().put("caps", caps))
  }

  @Command
  fun ensureMic(invoke: Invoke) {
    Log.i("VoxaShell", "cmd:ensureMic")
    // Already granted resolves at once without a prompt. Otherwise micDecided receives the invoke
    // after the system dialog.
    if (getPermissionState("microphone") == PermissionState.GRANTED) {
      val result = JSObject()
      result.put("granted", true)
      result.put("blocked", false)
      invoke.resolve(result)
      return
    }
    requestPermissionForAlias("microphone", invoke, "micDecided")
  }

  @Command
  fun fullScreenCalls(invoke: Invoke) {
    Log.i("VoxaShell", "cmd:fullScreenCalls")
    val result = JSObject()
    // Before API 34 full-screen call intents need no user grant, so they are reported as allowed
    // and not askable.
    if (Build.VERSION.SDK_INT < 34) {
      result.put("allowed", true)
      result.put("askable", false)
    } else {
      val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
      // A missing NotificationManager counts as allowed, and askable is always the opposite of
      // allowed.
      val allowed = nm?.canUseFullScreenIntent() ?: true
      result.put("allowed", allowed)
      result.put("askable", !allowed)
    }
    invoke.resolve(result)
  }

  @Command
  fun haptic(invoke: Invoke) {
    Log.i("VoxaShell", "cmd:haptic")
    // Unknown kinds fall back to KEYBOARD_TAP. On older APIs "reject" uses LONG_PRESS, "tick" uses
    // CLOCK_TICK and "confirm" uses VIRTUAL_KEY. The command resolves even without a WebView.
    val kind = invoke.parseArgs(HapticArgs::class.java).kind
    val wv = webView
    if (wv != null) {
      val sdk = Build.VERSION.SDK_INT
      val constant =
        when (kind) {
          "reject" -> if (sdk >= 30) HapticFeedbackConstants.REJECT else HapticFeedbackConstants.LONG_PRESS
          "tick" -> if (sdk >= 34) HapticFeedbackConstants.SEGMENT_FREQUENT_TICK else HapticFeedbackConstants.CLOCK_TICK
          "press" -> HapticFeedbackConstants.LONG_PRESS
          "confirm" -> if (sdk >= 30) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.VIRTUAL_KEY
          else -> HapticFeedbackConstants.KEYBOARD_TAP
        }
      wv.post { wv.performHapticFeedback(constant) }
    }
    invoke.resolve()
  }

  @Command
  fun insets(invoke: Invoke) {
    Log.i("VoxaShell", "cmd:insets")
    // Returns the cached values, which are all 0.0 until the first insets dispatch after load.
    val result = JSObject()
    result.put("ime", ime)
    result.put("top", top)
    result.put("bottom", bottom)
    result.put("left", left)
    result.put("right", right)
    invoke.resolve(result)
  }

  @PermissionCallback
  fun micDecided(invoke: Invoke) {
    val result = JSObject()
    // Called by Tauri after the microphone dialog closes. The reply has the same shape as the fast
    // path in ensureMic.
    result.put("granted", getPermissionState("microphone") == PermissionState.GRANTED)
    result.put("blocked", micBlocked())
    invoke.resolve(result)
  }

  @Command
  fun netState(invoke: Invoke) {
    val result = JSObject()
    try {
      val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      val network = cm.activeNetwork
      val caps = if (network != null) cm.getNetworkCapabilities(network) else null
      // Online requires the active network to report the INTERNET capability. Roaming is computed
      // only on API 28+, otherwise false.
      result.put("online", caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
      result.put("metered", cm.isActiveNetworkMetered)
      result.put(
        "roaming",
        caps != null && Build.VERSION.SDK_INT >= 28 && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING),
      )
    } catch (e: Throwable) {
      // On any failure the reply is conservative: offline, metered, not roaming.
      result.put("online", false)
      result.put("metered", true)
      result.put("roaming", false)
    }
    invoke.resolve(result)
  }

  @Command
  fun notificationsEnabled(invoke: Invoke) {
    val enabled = NotificationManagerCompat.from(activity).areNotificationsEnabled()
    invoke.resolve(JSObject().put("enabled", enabled))
  }

  @Command
  fun openAppSettings(invoke: Invoke) {
    // The invoke is resolved on the UI thread after the settings screen is or is not opened.
    activity.runOnUiThread(PluginInvokeTask(this, invoke, 2))
  }

  private fun openAppDetailsNow(invoke: Invoke) {
    run {
      var opened = false
      // opened stays false if startActivity throws, for example when no activity handles the
      // settings action.
      try {
        activity.startActivity(
          Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
            .setData(Uri.fromParts("package", activity.packageName, null)),
        )
        opened = true
      } catch (e: Throwable) {
      }
      invoke.resolve(JSObject().put("opened", opened))
    }
  }

  @Command
  fun openNotificationSettings(invoke: Invoke) {
    activity.runOnUiThread(PluginInvokeTask(this, invoke, 1))
  }

  private fun openNotificationSettingsNow(invoke: Invoke) {
    run {
      var opened = false
      try {
        val intent =
          if (Build.VERSION.SDK_INT >= 26) {
            Intent("android.settings.APP_NOTIFICATION_SETTINGS")
              .putExtra("android.provider.extra.APP_PACKAGE", activity.packageName)
          } else {
            Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
              .setData(Uri.fromParts("package", activity.packageName, null))
          }
        activity.startActivity(intent)
        opened = true
      } catch (e: Throwable) {
      }
      invoke.resolve(JSObject().put("opened", opened))
    }
  }

  @Command
  fun saveToDownloads(invoke: Invoke) {
    val args = invoke.parseArgs(SaveArgs::class.java)
    val mime = args.mime
    // An empty mime is guessed from the file name. Files go to Downloads/Voxa in the Downloads
    // collection.
    saveInBackground(invoke, args, if (mime.isEmpty()) guessMime(args.name) else mime) {
      Pair(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "${Environment.DIRECTORY_DOWNLOADS}/Voxa")
    }
  }

  @Command
  fun saveToGallery(invoke: Invoke) {
    val args = invoke.parseArgs(SaveArgs::class.java)
    var mime = args.mime
    if (mime.isEmpty()) mime = guessMime(args.name)
    // Video types go to Movies/Voxa. Every other type, not just images, goes into the Images
    // collection under Pictures/Voxa.
    val video = mime.startsWith("video/")
    saveInBackground(invoke, args, mime) {
      if (video) {
        Pair(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "${Environment.DIRECTORY_MOVIES}/Voxa")
      } else {
        Pair(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "${Environment.DIRECTORY_PICTURES}/Voxa")
      }
    }
  }

  @Command
  fun setAudioRoute(invoke: Invoke) {
    Log.i("VoxaShell", "cmd:setAudioRoute")
    // The reply is read right after the request. Its requested field holds the ask, and route
    // holds what the audio side currently reports.
    audio.request(invoke.parseArgs(RouteArgs::class.java).route)
    invoke.resolve(routeJson(audio.state()))
  }

  @Command
  fun setBarsLight(invoke: Invoke) {
    Log.i("VoxaShell", "cmd:setBarsLight")
    val light = invoke.parseArgs(BarsLightArgs::class.java).light
    val wv = webView
    // The WebView reference is captured now. When it is null, the window's decor view is used for
    // the insets controller. The light flag is also stored for the splash.
    activity.runOnUiThread(NotificationProxyTask(this, wv, light))
    rememberTheme(light)
    invoke.resolve()
  }

  private fun applyBarsLightNow(wv: WebView?, light: Boolean) {
    val window = activity.window
    val controller = WindowInsetsControllerCompat(window, wv ?: activity.window.decorView)
    // light=true asks for dark status-bar and navigation-bar icons, suited to a light page
    // background.
    controller.isAppearanceLightStatusBars = light
    controller.isAppearanceLightNavigationBars = light
  }

  @Command
  fun setCanGoBack(invoke: Invoke) {
    Log.i("VoxaShell", "cmd:setCanGoBack")
    val args = invoke.parseArgs(CanGoBackArgs::class.java)
    Log.i("VoxaShell", "canGoBack=${args.value}")
    // Read by backCallback on the next back press. It stays false until the page reports history.
    frontCanGoBack = args.value
    invoke.resolve()
  }

  @Command
  fun setGestureExclusion(invoke: Invoke) {
    // Rects arrive in CSS pixels and are scaled by density: x=0, y=100, width=24, height=200 at
    // density 3 becomes Rect(0, 300, 72, 900). Without a WebView or below API 29 the command
    // resolves with no effect.
    val args = invoke.parseArgs(ExclusionArgs::class.java)
    val wv = webView
    if (wv != null && Build.VERSION.SDK_INT >= 29) {
      val density = wv.resources.displayMetrics.density.toDouble()
      val rects =
        args.rects.map {
          Rect(
            (it.x * density).toInt(),
            (it.y * density).toInt(),
            ((it.x + it.width) * density).toInt(),
            ((it.y + it.height) * density).toInt(),
          )
        }
      // Each call replaces the whole exclusion list on the view.
      wv.post { ViewCompat.setSystemGestureExclusionRects(wv, rects) }
      invoke.resolve()
      return
    }
    invoke.resolve()
  }

  @Command
  fun setNotifyPrefs(invoke: Invoke) {
    val args = invoke.parseArgs(NotifyPrefsArgs::class.java)
    try {
      // Stored asynchronously with apply(). A failure is ignored and the command still resolves.
      activity.getSharedPreferences("voxa-notify", Context.MODE_PRIVATE).edit()
        .putBoolean("dm", args.dm)
        .putBoolean("groups", args.groups)
        .putBoolean("servers", args.servers)
        .putBoolean("call_ring", args.callRing)
        .putBoolean("call_vibrate", args.callVibrate)
        .apply()
    } catch (e: Throwable) {
    }
    invoke.resolve()
  }

  @Command
  fun setPresence(invoke: Invoke) {
    Log.i("VoxaShell", "cmd:setPresence")
    // applyPresence starts or stops the service according to the new wish and the current screen
    // and call state.
    presenceWanted = invoke.parseArgs(PresenceArgs::class.java).on
    applyPresence()
    // When the page withdraws presence while in the background with no call, a post follows so the
    // WebView can be paused.
    if (!presenceWanted) {
      val wv = webView
      if (!onScreen && !inCall && wv != null) {
        wv.post(WebViewTask(this, wv, 0))
      }
    }
    invoke.resolve()
  }

  @Command
  fun setScreenAwake(invoke: Invoke) {
    Log.i("VoxaShell", "cmd:setScreenAwake")
    val value = invoke.parseArgs(ScreenAwakeArgs::class.java).value
    // The window flag is changed on the UI thread, and the page is answered without waiting for
    // it.
    activity.runOnUiThread(PluginFlagTask(value, this))
    invoke.resolve()
  }

  private fun setScreenAwakeNow(value: Boolean) {
    if (value) {
      activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    } else {
      activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
  }

  @Command
  fun share(invoke: Invoke) {
    val args = invoke.parseArgs(ShareArgs::class.java)
    activity.runOnUiThread {
      try {
        val send =
          Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, args.text)
        val title = args.title
        // An empty title becomes null, so the system chooser uses its own heading.
        activity.startActivity(Intent.createChooser(send, if (title.isEmpty()) null else title))
        invoke.resolve()
      } catch (e: Throwable) {
        // Any failure to open the chooser rejects with a user-facing message and no error code.
        invoke.reject("Не получилось открыть «Поделиться»", null as String?)
      }
    }
  }

  @Command
  fun startCall(invoke: Invoke) {
    Log.i("VoxaShell", "cmd:startCall")
    val args = invoke.parseArgs(CallArgs::class.java)
    // Set first, so applyPresence stops a background presence service and voiceNoteStart refuses
    // while the call runs. Any recording in progress is halted with reason "call".
    inCall = true
    voiceNote.halt("call")
    applyPresence()
    audio.start()
    activity.runOnUiThread(PluginTask(this, 2))
    val result = JSObject()
    var running = false
    var reason: String
    // Without microphone permission, the call service is not started and the reply says
    // running:false with reason "no-mic". inCall and audio remain started.
    if (getPermissionState("microphone") != PermissionState.GRANTED) {
      reason = "no-mic"
    } else {
      reason = ""
      running = true
      // Если служба уже работает, ей достаточно обновить текст.
      if (!VoxaCallService.update(args.text, args.muted)) {
        try {
          val intent =
            Intent(activity, VoxaCallService::class.java)
              .setAction("app.velvovia.shell.CALL_START")
              .putExtra("text", args.text)
              .putExtra("muted", args.muted)
          ContextCompat.startForegroundService(activity, intent)
        } catch (e: Throwable) {
          // A refused foreground-service start is reported as reason "blocked".
          reason = "blocked"
          running = false
        }
      }
    }
    result.put("running", running)
    // Notification permission is reported alongside so the page can warn when the call
    // notification will not show.
    result.put("notification", NotificationManagerCompat.from(activity).areNotificationsEnabled())
    result.put("reason", reason)
    invoke.resolve(result)
  }

  @Command
  fun stopCall(invoke: Invoke) {
    Log.i("VoxaShell", "cmd:stopCall")
    // Runs the same teardown as onDestroy: presence re-check, call service stop, audio stop and
    // window cleanup.
    endCall()
    invoke.resolve()
  }

  @Command
  fun takeCallAction(invoke: Invoke) {
    Log.i("VoxaShell", "cmd:takeCallAction")
    // Pulls whatever action CallBridge currently holds, for pages that were not listening when it
    // was posted.
    invoke.resolve(JSObject().put("action", CallBridge.INSTANCE.take()))
  }

  @Command
  fun takeCallLaunch(invoke: Invoke) {
    Log.i("VoxaShell", "cmd:takeCallLaunch")
    // One-shot: the pending launch is cleared on read. When nothing is pending, the reply has the
    // same keys with empty strings, so an empty channelId means no launch.
    var launch = pendingCallLaunch
    pendingCallLaunch = null
    if (launch == null) {
      launch = JSObject()
      launch.put("channelId", "")
      launch.put("fromId", "")
      launch.put("fromName", "")
      launch.put("fromAvatar", "")
      launch.put("action", "")
      launch.put("locked", false)
    }
    invoke.resolve(launch)
  }

  @Command
  fun voiceNoteCancel(invoke: Invoke) {
    Log.i("VoxaShell", "cmd:voiceNoteCancel")
    // The invoke is resolved only once the recorder reports the cancel as done.
    voiceNote.cancel { invoke.resolve() }
  }

  @PermissionCallback
  fun voiceNoteMicDecided(invoke: Invoke) {
    Log.i("VoxaShell", "voiceNote: ответ на запрос микрофона = ${getPermissionState("microphone")}")
    // A refusal rejects with code "no-mic". A grant continues straight into recording with the
    // original invoke.
    if (getPermissionState("microphone") != PermissionState.GRANTED) {
      invoke.reject("Android не пускает Voxa к микрофону", "no-mic")
      return
    }
    beginVoiceNote(invoke)
  }

  @Command
  fun voiceNoteStart(invoke: Invoke) {
    Log.i("VoxaShell", "cmd:voiceNoteStart")
    // Checks run in order: platform support, an active call, then permission, which may defer the
    // start to voiceNoteMicDecided.
    if (!VoiceNoteRecorder.supported()) {
      Log.i("VoxaShell", "voiceNote: отказ — API ${Build.VERSION.SDK_INT} < 29")
      invoke.reject("Эта версия Android не умеет так записывать", "unsupported")
      return
    }
    if (inCall) {
      Log.i("VoxaShell", "voiceNote: отказ — идёт разговор")
      invoke.reject("Во время разговора голосовое не записать — выйдите из канала", "busy")
      return
    }
    val permissionState = getPermissionState("microphone")
    Log.i("VoxaShell", "voiceNote: разрешение микрофона = $permissionState")
    if (permissionState != PermissionState.GRANTED) {
      requestPermissionForAlias("microphone", invoke, "voiceNoteMicDecided")
      return
    }
    beginVoiceNote(invoke)
  }

  @Command
  fun voiceNoteStop(invoke: Invoke) {
    Log.i("VoxaShell", "cmd:voiceNoteStop")
    voiceNote.stop { result: VoiceNoteRecorder.Result?, failure: VoiceNoteRecorder.Failure? ->
      if (result == null) {
        invoke.reject(
          failure?.message ?: "Не удалось записать голосовое",
          failure?.code ?: "failed",
        )
        return@stop
      }
      // The reply carries the file path, duration in ms, the peak list and the size in bytes.
      invoke.resolve(
        JSObject()
          .put("path", result.path)
          .put("durationMs", result.durationMs)
          .put("peaks", JSArray(result.peaks))
          .put("bytes", result.bytes),
      )
    }
  }

  @Command
  fun voiceNoteSupported(invoke: Invoke) {
    Log.i("VoxaShell", "cmd:voiceNoteSupported")
    invoke.resolve(JSObject().put("supported", VoiceNoteRecorder.supported()))
  }

  @Command
  fun webReady(invoke: Invoke) {
    // Resolves at once after setting the flag; the command carries no arguments.
    VoxaSplash.setWebReady(true)
    invoke.resolve()
  }

  override fun onDestroy() {
    super.onDestroy()
    // The bridge and event handlers are detached before endCall, so teardown steps cannot send
    // events into a page that is going away.
    CallBridge.INSTANCE.detach()
    audio.onChange = null
    voiceNote.events = null
    voiceNote.release()
    // endCall stops services and audio and queues window cleanup, even when no call was active.
    endCall()
    try {
      activity.application.unregisterActivityLifecycleCallbacks(lifecycle)
    } catch (e: Throwable) {
    }
    // Removes the same listener instance that load registered. Errors are ignored, and the field
    // is cleared either way.
    a11yListener?.let {
      try {
        (activity.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager)
          ?.removeTouchExplorationStateChangeListener(it)
      } catch (e: Throwable) {
      }
    }
    a11yListener = null
  }

  // Entry points of the Java runnables that carry this plugin's posted work.
  companion object {
    /**
     * Each entry forwards to a private member, so Java code can reach it as a static call with the
     * plugin passed in.
     */
    @JvmStatic fun openFullScreenSettings(p: VoxaShellPlugin, invoke: Invoke) = p.openFullScreenSettingsNow(invoke)

    @JvmStatic fun openNotificationSettingsPage(p: VoxaShellPlugin, invoke: Invoke) = p.openNotificationSettingsNow(invoke)

    @JvmStatic fun openAppDetailsSettings(p: VoxaShellPlugin, invoke: Invoke) = p.openAppDetailsNow(invoke)

    @JvmStatic fun postPeak(p: VoxaShellPlugin, payload: JSObject) = p.trigger("voice-note-peak", payload)

    @JvmStatic fun postStopped(p: VoxaShellPlugin, payload: JSObject) = p.trigger("voice-note-stopped", payload)

    @JvmStatic fun finishEndCall(p: VoxaShellPlugin, wasInCall: Boolean) = p.finishEndCall(wasInCall)

    @JvmStatic fun setScreenAwakeFlag(p: VoxaShellPlugin, value: Boolean) = p.setScreenAwakeNow(value)

    /**
     * The over-lock window is undone only when no call is active, so a call keeps its window above
     * the lock screen.
     */
    @JvmStatic fun disarmOverLockIfIdle(p: VoxaShellPlugin) { if (!p.inCall) p.disarmOverLock() }

    @JvmStatic fun armOverLockOnCall(p: VoxaShellPlugin) = p.armOverLock()

    @JvmStatic fun applyProximityOnCall(p: VoxaShellPlugin) = p.applyProximity()

    /**
     * Both entries share pauseIfIdle, which pauses the WebView only when nothing needs it running.
     */
    @JvmStatic fun pauseWebViewAfterPresence(p: VoxaShellPlugin, wv: WebView) = p.pauseIfIdle(wv)

    @JvmStatic fun pauseWebViewAfterEnd(p: VoxaShellPlugin, wv: WebView) = p.pauseIfIdle(wv)

    @JvmStatic fun keepAwakeOnResume(p: VoxaShellPlugin, wv: WebView) = p.keepAwakeNow(wv)

    @JvmStatic fun applyBarsLight(p: VoxaShellPlugin, wv: WebView?, light: Boolean) = p.applyBarsLightNow(wv, light)

    /**
     * Both evaluate the script with no result callback; they differ only in name.
     */
    @JvmStatic fun evaluateJsOnScreen(wv: WebView, script: String) = wv.evaluateJavascript(script, null)

    @JvmStatic fun evaluateJs(wv: WebView, script: String) = wv.evaluateJavascript(script, null)
  }

}
