/*
 * Downloads an update package or a short text body over HTTPS on background threads. It then
 * streams the APK into a PackageInstaller session, checks its SHA-256 and commits it, reporting
 * progress to JS through a Channel. The install thread waits on a latch that a broadcast receiver
 * releases on a final installer status; a pending-user-action status instead stores a
 * PendingConfirm in the shared pendingConfirm reference and tries to start the system dialog.
 * onResume retries that start, onPause after an attempt marks the dialog shown, and an attempt
 * never marked shown for CONFIRM_WAIT_MS abandons the session. File paths must resolve inside the
 * app cache directory.
 */
package app.velvovia.apkinstall

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.core.content.ContextCompat

import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Channel
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException

import org.json.JSONObject

/**
 * Скачивает APK самообновления, ставит его через сессию [PackageInstaller] и отдаёт
 * результат обратно в JS.
 */
@TauriPlugin
class ApkInstallPlugin(private val activity: Activity) : Plugin(activity) {

    /** Неподтверждённый запрос установки: окно системы, которое нужно показать пользователю. */
    class PendingConfirm(
        val intent: Intent,
        val onStep: Channel,
        val fail: (String) -> Unit,
    ) {
        /** Окно подтверждения уже показано. */
        val shown = AtomicBoolean(false)

        /** Окно хотя бы раз пытались открыть. */
        val tried = AtomicBoolean(false)
    }

    /**
     * Shared by the install thread, the result receiver and the lifecycle callbacks, and holds at
     * most one confirmation. It is set on STATUS_PENDING_USER_ACTION and cleared on a final status
     * and in installApk's finally block; the atomic reference makes each side's writes visible to
     * the others.
     */
    private val pendingConfirm = AtomicReference<PendingConfirm?>(null)

    /**
     * Открывает окно подтверждения установки, если оно ждёт и ещё не было показано.
     */
    private fun raiseConfirm() {
        val confirm = pendingConfirm.get() ?: return
        if (confirm.shown.get()) return
        // runOnUiThread runs the action at once when already on the UI thread and otherwise posts
        // it, so raiseConfirm can be called from any thread.
        activity.runOnUiThread(DeferredAction(confirm, this))
    }

    /**
     * The return inside run leaves showConfirm itself, because run is inline.
     */
    private fun showConfirm(confirm: PendingConfirm) {
        run {
            // уже показанное окно повторно не открываем
            if (confirm.shown.get()) return
            try {
                // tried is set before the start so that onPause, which follows when the system
                // dialog covers the activity, can count that pause as the dialog being shown.
                confirm.tried.set(true)
                activity.startActivity(confirm.intent)
            } catch (e: Exception) {
                // окно не открылось — завершаем установку ошибкой
                Log.w(TAG, "окно установки не открылось", e)
                // fail is installApk's local fail: it records this text unless a failure was
                // already recorded and counts down the latch, so installApk rejects with the first
                // recorded message.
                confirm.fail("Android не открыл окно установки — обновление отменено")
            }
        }
    }

    /**
     * Returning to the app tries the dialog again while a confirmation is pending and not yet
     * shown; raiseConfirm does nothing when none is pending.
     */
    override fun onResume() = raiseConfirm()

    /**
     * Уход с экрана после попытки открыть окно означает, что окно показано: сообщаем шаг «awaiting-user».
     */
    override fun onPause() {
        val confirm = pendingConfirm.get() ?: return
        if (!confirm.tried.get()) return
        // compareAndSet sends "awaiting-user" once per confirmation even if the activity pauses
        // again; both byte counters are 0 for this step.
        if (confirm.shown.compareAndSet(false, true)) {
            sendStep(confirm.onStep, "awaiting-user", 0, 0)
        }
    }

    /**
     * Скачивает `url` (только https) в указанный файл, стримя тело на диск без держания всего в памяти.
     * Отчитывается о прогрессе через `onStep` (`kind: "download"`, `downloaded`/`total` в байтах).
     * Файл обязан лежать в cacheDir приложения. Возвращает `{ "written": <итоговый размер> }`.
     */
    @Command
    fun downloadToFile(invoke: Invoke) {
        // Arguments are parsed on the calling thread; the network work below runs on a fresh
        // thread so the request does not block the caller.
        val args = invoke.parseArgs(DownloadArgs::class.java)
        Thread {
            val file = File(args.path)
            val connection: HttpURLConnection
            var inside = false
            try {
                requireInsideCache(file)
                inside = true
                connection = openHttps(args.url)
            } catch (e: Exception) {
                // Only a file inside the cache is removed; a path that failed the check is left alone.
                if (inside) file.delete()
                invoke.reject(netMessage(e), null)
                return@Thread
            }

            try {
                // responseCode sends the request and reads the status line, following redirects as
                // set in openHttps. Any exception from here on deletes the file and is mapped by
                // netMessage; a non-200 status is rejected before the file is opened.
                val status = connection.responseCode
                if (status != HttpURLConnection.HTTP_OK) {
                    invoke.reject("сервер обновлений ответил $status", null)
                    return@Thread
                }
                // contentLengthLong is -1 when the length is unknown; that and 0 both become total
                // 0, meaning unknown, which also skips the completeness check below. Example: an
                // announced 400 MiB exceeds the 300 MiB cap and fails before any byte is written.
                val total = connection.contentLengthLong.takeIf { it > 0 } ?: 0L
                if (total > APK_MAX_BYTES) {
                    throw TooBig("файл обновления неправдоподобно велик — загрузка отменена")
                }
                file.parentFile?.mkdirs()
                var written = 0L
                connection.inputStream.use { input ->
                    FileOutputStream(file).use { output ->
                        val buffer = ByteArray(READ_CHUNK)
                        var read: Int
                        var lastReport = 0L
                        // read returns -1 at end of stream, which ends the loop.
                        while (input.read(buffer).also { read = it } > 0) {
                            output.write(buffer, 0, read)
                            written += read
                            // The cap is checked after each write, so at most one 64 KiB chunk
                            // beyond 300 MiB reaches disk before TooBig ends the copy and the
                            // outer catch deletes the file.
                            if (written > APK_MAX_BYTES) {
                                throw TooBig("файл обновления неправдоподобно велик — загрузка отменена")
                            }
                            val now = System.currentTimeMillis()
                            // lastReport starts at 0, so the first chunk always reports; after
                            // that a step goes out at most once per 100 ms, and the final call
                            // after the loop always reports the full count.
                            if (now - lastReport >= PROGRESS_MIN_GAP_MS) {
                                sendStep(args.onStep, "download", written, total)
                                lastReport = now
                            }
                        }
                        output.flush()
                    }
                    // итоговый отчёт о прогрессе
                    sendStep(args.onStep, "download", written, total)
                }
                // 1048576 is the number of bytes in a MiB. Example: total 52428800 and written
                // 31457280 give "получено 30.0 из 50.0 МБ". A 200 response with unknown length is
                // accepted at whatever size arrived.
                if (total > 0 && written != total) {
                    // получено меньше, чем объявил сервер — неполный файл удаляем
                    file.delete()
                    invoke.reject(
                        String.format(
                            "загрузка оборвалась: получено %.1f из %.1f МБ — попробуйте ещё раз",
                            written / 1048576.0,
                            total / 1048576.0
                        ),
                        null
                    )
                    return@Thread
                }
                // written equals the size of the file on disk, since every read chunk was written
                // before the streams closed.
                invoke.resolve(JSObject().apply { put("written", written) })
            } catch (e: Exception) {
                file.delete()
                invoke.reject(netMessage(e), null)
            } finally {
                // Runs on every exit after the connection opened, including the early non-200
                // return.
                connection.disconnect()
            }
        }.start()
    }

    /**
     * Понятный пользователю текст для сетевой ошибки; сама ошибка уходит в лог.
     */
    private fun netMessage(e: Exception): String {
        // Order matters: UnknownHostException, SocketTimeoutException and SSLException are all
        // IOException subclasses and must precede the generic IOException branch.
        // IllegalArgumentException comes from require in openHttps and requireInsideCache, whose
        // messages are already meant for the user.
        Log.w(TAG, "сеть обновления", e)
        return when (e) {
            is TooBig -> e.human
            is UnknownHostException -> "сервер обновлений не найден — проверьте интернет"
            is SocketTimeoutException -> "сервер обновлений не отвечает — попробуйте ещё раз"
            is SSLException ->
                "защищённое соединение с сервером обновлений не установилось"
            is IllegalArgumentException -> e.message ?: "загрузка обновления отменена"
            is IOException ->
                "оборвалась связь с сервером обновлений — попробуйте ещё раз"
            else -> "не удалось получить обновление — попробуйте ещё раз"
        }
    }

    /**
     * Короткий GET через то же защищённое соединение, что [downloadToFile], но тело возвращается
     * строкой (не больше [MANIFEST_MAX_BYTES]) вместо потока на диск.
     */
    @Command
    fun httpGetText(invoke: Invoke) {
        val args = invoke.parseArgs(UrlArgs::class.java)
        Thread {
            // Nullable so the finally block disconnects only when openHttps returned a connection.
            var connection: HttpURLConnection? = null
            try {
                val conn = openHttps(args.url).also { connection = it }
                val status = conn.responseCode
                if (status != HttpURLConnection.HTTP_OK) {
                    invoke.reject("сервер обновлений ответил $status", null)
                    return@Thread
                }
                // The body is limited to MANIFEST_MAX_BYTES (262144 bytes) and decoded as UTF-8 by
                // readTextCapped.
                val text = conn.inputStream.use { input ->
                    readTextCapped(input, MANIFEST_MAX_BYTES, "сведения об обновлении")
                }
                invoke.resolve(JSObject().apply { put("text", text) })
            } catch (e: Exception) {
                invoke.reject(netMessage(e), null)
            } finally {
                connection?.disconnect()
            }
        }.start()
    }

    /**
     * Открывает соединение только по https, с таймаутами и без кэша.
     */
    private fun openHttps(s: String): HttpURLConnection {
        // require throws IllegalArgumentException, and netMessage passes its message to the user
        // unchanged.
        require(s.startsWith("https://")) {
            "адрес обновления должен быть https — загрузка отменена"
        }
        val conn = URL(s).openConnection() as HttpURLConnection
        // The string prefix is checked first; this instance check confirms the URL handler
        // actually returned an HTTPS connection before any request is made.
        if (conn !is HttpsURLConnection) {
            conn.disconnect()
            throw IllegalArgumentException("соединение с сервером обновлений не защищено — отменено")
        }
        conn.connectTimeout = CONNECT_TIMEOUT_MS
        conn.readTimeout = READ_TIMEOUT_MS
        conn.useCaches = false
        conn.setRequestProperty("Cache-Control", "no-cache")
        conn.instanceFollowRedirects = true
        return conn
    }

    /**
     * Читает поток в строку, обрывая чтение, как только превышен [capBytes].
     */
    private fun readTextCapped(input: InputStream, capBytes: Int, what: String): String {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        var n: Int
        while (input.read(buf).also { n = it } > 0) {
            // The check comes before writing, so the buffer never exceeds capBytes. Example with
            // cap 262144: a body of exactly 262144 bytes is returned, while one more byte throws
            // TooBig.
            if (out.size() + n > capBytes) {
                throw TooBig("$what с сервера неправдоподобно велики — обновление отменено")
            }
            out.write(buf, 0, n)
        }
        return out.toString("UTF-8")
    }

    /** Исключение для «ответ больше допустимого размера», с готовым текстом для пользователя. */
    class TooBig(val human: String) : Exception(human)

    /**
     * Проверяет, что целевой файл лежит внутри cacheDir приложения (по каноническому пути).
     */
    private fun requireInsideCache(file: File) {
        /**
         * canonicalPath resolves ".." segments and symbolic links, so a path such as
         * cache/../files/x resolves outside the base and fails.
         */
        val base = activity.applicationContext.cacheDir.canonicalPath
        val target = file.canonicalPath
        /**
         * Adding the separator makes a sibling like "/data/…/cache2/x" fail against base
         * "/data/…/cache", and it also rejects the cache directory itself as the target.
         */
        require(target.startsWith(base + File.separator)) { "файл обновления пытались положить вне кэша приложения" }
    }

    /** Публикует шаг (вид и байтовые счётчики) в канал прогресса. */
    private fun sendStep(channel: Channel, kind: String, downloaded: Long, total: Long) {
        // Every step, download or awaiting-user, has the same three keys, so JS can read
        // downloaded and total without checking kind.
        channel.send(
            JSObject().apply {
                put("kind", kind)
                put("downloaded", downloaded)
                put("total", total)
            }
        )
    }

    /**
     * Installs the file at args.path only if the SHA-256 of the bytes written into the session
     * equals args.sha256. It resolves with no value when the installer reports success and
     * otherwise rejects with a user-facing message.
     */
    @Command
    fun installApk(invoke: Invoke) {
        val args = invoke.parseArgs(InstallArgs::class.java)
        Thread {
            val context = activity.applicationContext
            val file = File(args.path)
            // -1 means no session exists yet, so the catch abandons a session only once
            // createSession has returned.
            var sessionId = -1
            var receiver: BroadcastReceiver? = null
            try {
                requireInsideCache(file)
                // A missing or empty file is rejected before a session is created, so nothing
                // needs abandoning.
                if (!file.isFile || file.length() <= 0) {
                    invoke.reject("файл обновления не найден — обновление отменено", null)
                    return@Thread
                }
                // On API 26 and later the app needs the per-app permission to install unknown
                // apps; openInstallSettings opens the page where the user grants it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    !context.packageManager.canRequestPackageInstalls()
                ) {
                    invoke.reject(
                        "Android не разрешает Voxa устанавливать приложения. " +
                            "Откройте настройки и разрешите установку из этого источника.",
                        null
                    )
                    return@Thread
                }
                val packageInstaller = context.packageManager.packageInstaller
                val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                // The session is tied to this app's own package name, so an APK with a different
                // package name fails the session.
                params.setAppPackageName(context.packageName)
                sessionId = packageInstaller.createSession(params)
                // A val copy of sessionId for the receiver below to compare against.
                val mySession = sessionId
                // Counted down once on success or on the first failure; the wait loop below blocks
                // on it, and reference tells the two outcomes apart.
                val latch = CountDownLatch(1)
                val reference = AtomicReference<String?>(null)

                // запоминает первую причину сбоя и будит ожидающий поток
                fun fail(message: String) {
                    // Only the first message is kept; later failures leave it unchanged, and extra
                    // countDown calls on a released latch do nothing.
                    reference.compareAndSet(null, message)
                    latch.countDown()
                }

                // The action string is derived from the package name, and the result intent built
                // further down is also limited to this package with setPackage.
                val action = "${context.packageName}.VOXA_APK_INSTALL_RESULT"
                val r = object : BroadcastReceiver() {
                    override fun onReceive(c: Context, intent: Intent?) {
                        if (intent == null) return
                        // Results for any other session id, or without one (-1), are ignored.
                        if (intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1) != mySession) return
                        val status = intent.getIntExtra(
                            PackageInstaller.EXTRA_STATUS,
                            PackageInstaller.STATUS_FAILURE
                        )
                        val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                            // системе нужно подтверждение пользователя
                            @Suppress("DEPRECATION")
                            val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                            if (confirm == null) {
                                fail("Android не показал запрос на установку — обновление отменено")
                                return
                            }
                            // The stored PendingConfirm carries ::fail, so a dialog that cannot be
                            // started ends this same install, and onResume can start it again
                            // later.
                            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            // запрос запоминаем, чтобы поднять его снова при возврате в приложение
                            pendingConfirm.set(PendingConfirm(confirm, args.onStep, ::fail))
                            raiseConfirm()
                            return
                        }
                        // установщик ответил окончательно
                        pendingConfirm.set(null)
                        // A final status clears the pending confirmation so the wait loop and
                        // onResume stop acting on it. A null message means success: the latch is
                        // counted down with reference still null.
                        val err = statusMessage(status, msg)
                        if (err == null) latch.countDown() else fail(err)
                    }
                }
                receiver = r
                val filter = IntentFilter(action)
                // Every branch registers the receiver as not exported, so other apps cannot send
                // this action. The installer's result still arrives because it is delivered
                // through this app's own PendingIntent.
                if (Build.VERSION.SDK_INT >= 33) {
                    ContextCompat.registerReceiver(
                        context,
                        r,
                        filter,
                        null,
                        null,
                        ContextCompat.RECEIVER_NOT_EXPORTED
                    )
                } else if (Build.VERSION.SDK_INT >= 26) {
                    @Suppress("DEPRECATION")
                    context.registerReceiver(
                        r,
                        filter,
                        null,
                        null,
                        Context.RECEIVER_NOT_EXPORTED
                    )
                } else {
                    ContextCompat.registerReceiver(
                        context,
                        r,
                        filter,
                        null,
                        null,
                        ContextCompat.RECEIVER_NOT_EXPORTED
                    )
                }

                // Each chunk feeds the digest and the session in turn, so the hash covers exactly
                // the bytes the installer will get. A mismatch throws inside use, which closes the
                // session before the outer catch abandons it.
                packageInstaller.openSession(sessionId).use { session ->
                    val digest = MessageDigest.getInstance("SHA-256")
                    session.openWrite("voxa.apk", 0, file.length()).use { output ->
                        file.inputStream().use { input ->
                            val buffer = ByteArray(READ_CHUNK)
                            var read: Int
                            while (input.read(buffer).also { read = it } > 0) {
                                digest.update(buffer, 0, read)
                                output.write(buffer, 0, read)
                            }
                        }
                        output.flush()
                        session.fsync(output)
                    }
                    // сверяем хэш именно тех байт, что записаны в сессию
                    val sum = digest.digest().joinToString("") { "%02x".format(it) }
                    // The digest is formatted as lowercase hex; the comparison ignores case and
                    // whitespace around args.sha256.
                    if (!sum.equals(args.sha256.trim(), ignoreCase = true)) {
                        Log.w(TAG, "сумма байт в сессии не сошлась с удостоверенной")
                        throw ApkChanged()
                    }
                    // FLAG_MUTABLE on API 31 and later lets the installer add its status extras to
                    // the broadcast; those versions require an explicit mutability flag.
                    val intent = Intent(action).setPackage(context.packageName)
                    // установщик дописывает статус в этот интент
                    val flags = if (Build.VERSION.SDK_INT >= 31)
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                    else PendingIntent.FLAG_UPDATE_CURRENT
                    // Using sessionId as the request code keeps the PendingIntents of different
                    // sessions distinct under FLAG_UPDATE_CURRENT.
                    val pendingIntent = PendingIntent.getBroadcast(
                        context, sessionId, intent, flags
                    )
                    // commit returns at once; the outcome arrives later in the receiver.
                    session.commit(pendingIntent.intentSender)
                }
                // Ждём ответа установщика. Если после попытки открыть окно подтверждения оно так и
                // не показалось, через CONFIRM_WAIT_MS бросаем сессию.
                var waitedMs = 0L
                // Polls once a second. Time counts only while a confirmation has been attempted
                // but not shown. Example: the attempt fails to surface for 300 polls (300000 ms)
                // and the session is abandoned; onPause marking it shown resets the count.
                while (true) {
                    if (latch.await(1, TimeUnit.SECONDS)) break
                    val pending = pendingConfirm.get()
                    if (pending == null || pending.shown.get()) {
                        waitedMs = 0L
                        continue
                    }
                    // Before the first attempt, for instance while the app is in the background,
                    // waiting is unlimited.
                    if (!pending.tried.get()) continue
                    waitedMs += 1_000
                    if (waitedMs < CONFIRM_WAIT_MS) continue
                    try {
                        packageInstaller.abandonSession(sessionId)
                    } catch (_: Exception) {
                    }
                    invoke.reject(
                        "Android так и не показал окно установки: Voxa была не на экране, а из фона " +
                            "система окно не поднимает. Откройте Voxa и нажмите «Установить».",
                        null
                    )
                    return@Thread
                }
                val report = reference.get()
                if (report == null) invoke.resolve() else invoke.reject(report, null)
            } catch (e: Exception) {
                // sessionId stays -1 when the cache check or file checks threw before
                // createSession, so there is no session to abandon.
                if (sessionId >= 0) {
                    try {
                        context.packageManager.packageInstaller.abandonSession(sessionId)
                    } catch (_: Exception) {
                    }
                }
                invoke.reject(installFailureMessage(e), null)
            } finally {
                // запрос подтверждения больше не нужен
                pendingConfirm.set(null)
                // The finally block clears pendingConfirm on every exit so onResume cannot start a
                // stale dialog, and unregisters the receiver whenever registration was reached.
                if (receiver != null) {
                    try {
                        context.unregisterReceiver(receiver)
                    } catch (_: Exception) {
                    }
                }
            }
        }.start()
    }

    /** Понятный текст для сбоя установки; неожиданные причины уходят в лог. */
    private fun installFailureMessage(e: Exception): String {
        // IllegalArgumentException here carries the requireInsideCache message; other unexpected
        // causes are logged and get a generic text.
        if (e is ApkChanged) return "файл обновления изменился перед установкой — установка отменена"
        if (e is IllegalArgumentException) {
            return e.message ?: "обновление отменено"
        }
        Log.w(TAG, "установка не началась", e)
        return "не удалось передать обновление установщику — попробуйте ещё раз"
    }

    /**
     * Хэш записанного в сессию APK не совпал с ожидаемым.
     */
    class ApkChanged : Exception()

    /** Может ли приложение ставить пакеты и кем оно само было установлено. */
    @Command
    fun installerState(invoke: Invoke) {
        Thread {
            try {
                val context = activity.applicationContext
                val packageManager = context.packageManager
                val sdk = Build.VERSION.SDK_INT
                // Below API 26 there is no per-app install permission to check, so canInstall is
                // reported as true.
                val canInstall = if (sdk >= 26) packageManager.canRequestPackageInstalls() else true
                var installer: String? = null
                try {
                    // getInstallSourceInfo exists from API 30; an exception from either call
                    // leaves installer null, which is sent to JS as JSON null.
                    installer = if (sdk >= 30) {
                        packageManager.getInstallSourceInfo(context.packageName).installingPackageName
                    } else {
                        @Suppress("DEPRECATION")
                        packageManager.getInstallerPackageName(context.packageName)
                    }
                } catch (_: Exception) {
                }
                invoke.resolve(
                    JSObject().apply {
                        put("canInstall", canInstall)
                        put("installerPackage", installer ?: JSONObject.NULL)
                    }
                )
            } catch (e: Exception) {
                invoke.reject(e.message ?: e.toString(), null)
            }
        }.start()
    }

    /** Открывает настройки Android, где разрешается установка из этого источника. */
    @Command
    fun openInstallSettings(invoke: Invoke) {
        // Passes this plugin and the invoke to DeferredAction on the UI thread; the companion's
        // handleInvoke forwards those same two values to openInstallSettingsNow.
        activity.runOnUiThread(DeferredAction(this, invoke))
    }

    private fun openInstallSettingsNow(invoke: Invoke) {
        try {
            val context = activity.applicationContext
            // From API 26 the "package:" URI opens the permission page for this app alone; older
            // versions only have the general security settings screen.
            val intent = if (Build.VERSION.SDK_INT >= 26) {
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + context.packageName)
                )
            } else {
                Intent(Settings.ACTION_SECURITY_SETTINGS)
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The inner try gives a failed start its own user-facing text; the outer catch covers
            // errors while building the intent.
            run {
                try {
                    activity.startActivity(intent)
                    invoke.resolve()
                } catch (_: Exception) {
                    invoke.reject("не удалось открыть настройки Android — откройте их вручную", null)
                }
            }
        } catch (e: Exception) {
            invoke.reject(e.message ?: e.toString(), null)
        }
    }

    /**
     * Текст ошибки по статусу [PackageInstaller]; null при успешной установке.
     */
    private fun statusMessage(status: Int, message: String?): String? {
        // Most failure texts append the installer's message in parentheses, e.g.
        // STATUS_FAILURE_STORAGE with message "x" ends in "установки (x)"; STATUS_FAILURE_ABORTED
        // never does, and a blank message adds nothing.
        val detail = if (message.isNullOrBlank()) "" else " ($message)"
        return when (status) {
            PackageInstaller.STATUS_SUCCESS -> null
            PackageInstaller.STATUS_FAILURE_BLOCKED ->
                "Установку заблокировала система или другое приложение$detail"
            PackageInstaller.STATUS_FAILURE_ABORTED -> "Установка отменена — версия осталась прежней"
            PackageInstaller.STATUS_FAILURE_INVALID ->
                "Файл обновления повреждён — установка отменена$detail"
            PackageInstaller.STATUS_FAILURE_CONFLICT ->
                "Android не разрешил обновление: установленная Voxa подписана другим ключом. " +
                    "Так бывает, если сейчас стоит сборка для разработки. " +
                    "Удалите её и поставьте эту версию заново$detail"
            PackageInstaller.STATUS_FAILURE_STORAGE ->
                "На телефоне не хватило места для установки$detail"
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE ->
                "Эта сборка Voxa не подходит вашему телефону$detail"
            else -> "Android не установил обновление$detail"
        }
    }

    companion object {
        // Entry points of DeferredAction, which carries this plugin's UI-thread work.
        @JvmStatic fun showPendingConfirm(confirm: PendingConfirm, plugin: ApkInstallPlugin) = plugin.showConfirm(confirm)

        @JvmStatic fun handleInvoke(plugin: ApkInstallPlugin, invoke: Invoke) = plugin.openInstallSettingsNow(invoke)

        private const val TAG = "VoxaApkInstall"

        /**
         * The connect timeout bounds establishing the connection; the read timeout bounds each
         * wait for data, not the whole download. Either expiring raises SocketTimeoutException,
         * which netMessage reports as the server not responding.
         */
        private const val CONNECT_TIMEOUT_MS = 15_000
        private const val READ_TIMEOUT_MS = 30_000

        /** Шаг чтения и минимальный зазор между отчётами о прогрессе. */
        private const val READ_CHUNK = 64 * 1024
        private const val PROGRESS_MIN_GAP_MS = 100L

        /** Сколько ждать показа окна подтверждения после попытки его открыть. */
        private const val CONFIRM_WAIT_MS = 5 * 60 * 1000L

        /** Потолок размера скачиваемого APK. */
        private const val APK_MAX_BYTES = 300L * 1024 * 1024

        /** Потолок размера текстового ответа сервера обновлений. */
        private const val MANIFEST_MAX_BYTES = 256 * 1024
    }
}
