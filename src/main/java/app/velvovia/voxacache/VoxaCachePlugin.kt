/*
 * Fetches attachments from https addresses into the app cache and lets the webview open or share
 * cached files with other apps. downloadToCache starts a thread running runDownload, which streams
 * the body to disk, posts throttled progress on a Channel, and resolves with byte counts or
 * rejects with a user-facing message from netMessage. cancelToCache puts the destination path into
 * the shared cancelled set, which the read loop checks between reads. openFile and shareFile both
 * go through hand, which checks that the path lies under the cache directory, builds a
 * FileProvider URI and starts the activity on the UI thread.
 */
package app.velvovia.voxacache

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Channel
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.Collections
import java.util.HashSet
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException

/**
 * Downloads attachments over HTTPS into the app's cache directory, reporting
 * progress to the webview, and opens or shares cached files through a
 * FileProvider.
 */
@TauriPlugin
class VoxaCachePlugin(private val activity: Activity) : Plugin(activity) {

    companion object {
        private const val TAG = "VoxaCache"

        /**
         * Connect and read timeouts in milliseconds; the read timeout applies to each blocking
         * read, not to the whole download.
         */
        private const val CONNECT_TIMEOUT_MS = 15_000
        private const val READ_TIMEOUT_MS = 30_000

        /** Buffer size for one read from the connection. */
        private const val READ_CHUNK = 64 * 1024

        /** Least time between two progress reports. */
        private const val PROGRESS_MIN_GAP_MS = 100L

        /** Marks of transfers the app asked to stop, keyed by their writing place. */
        private val cancelled: MutableSet<String> = Collections.synchronizedSet(HashSet())

        /**
         * Reject message sent to the webview when a download was stopped through cancelToCache.
         */
        private const val CANCELLED = "отменено"

        private const val NO_SPACE = "на устройстве закончилось место"

        /**
         * Runs on the UI thread via hand; a missing handler app resolves with reason no-app, and
         * any other failure resolves with reason failed, so the call always resolves and never
         * rejects.
         */
        private fun launchIntent(plugin: VoxaCachePlugin, intent: Intent, invoke: Invoke) {
            try {
                plugin.activity.startActivity(intent)
                plugin.answer(invoke, true, "")
            } catch (e: ActivityNotFoundException) {
                plugin.answer(invoke, false, "no-app")
            } catch (e: Exception) {
                Log.w(TAG, "система не открыла файл", e)
                plugin.answer(invoke, false, "failed")
            }
        }

        /**
         * Runs on a background thread; it resolves with written, total and contentType, or rejects
         * with netMessage's text.
         */
        private fun runDownload(args: DownloadArgs, plugin: VoxaCachePlugin, invoke: Invoke) {
            val out = File(args.dst)
            // Clears a stale cancel mark for this path so that an earlier cancelToCache does not
            // stop a fresh download to the same destination.
            cancelled.remove(args.dst)
            var inside = false
            try {
                plugin.requireInsideCache(out)
                // Set only after the cache check passes, so the catch block deletes files under
                // the cache and never a path outside it.
                inside = true
                val connection = plugin.openHttps(args.url)
                try {
                    val code = connection.responseCode
                    if (code != HttpURLConnection.HTTP_OK) {
                        // The return still runs both finally blocks, so the connection is closed
                        // and the cancel mark cleared.
                        invoke.reject("сервер ответил $code", null)
                        return
                    }
                    // contentLengthLong is -1 when the server sends no length, so total becomes 0,
                    // meaning unknown, and the early size check below cannot fire.
                    val total = connection.contentLengthLong.takeIf { it > 0 } ?: 0L

                    // Rejects before writing any bytes when the declared length is already over
                    // the limit; a maxBytes of 0 or less means no limit.
                    if (args.maxBytes > 0 && total > args.maxBytes) {
                        throw TooBig("файл больше, чем мы храним")
                    }
                    val contentType = connection.contentType.orEmpty()
                    out.parentFile?.mkdirs()
                    var written = 0L
                    var announcedAt = 0L
                    connection.inputStream.use { source ->
                        FileOutputStream(out).use { sink ->
                            val chunk = ByteArray(READ_CHUNK)
                            while (true) {
                                // Cancellation is checked only between reads, so a stop takes
                                // effect after the current read returns, which may take up to the
                                // read timeout.
                                if (args.dst in cancelled) throw Stopped()
                                val n = source.read(chunk)
                                if (n <= 0) break
                                sink.write(chunk, 0, n)
                                written += n
                                // Also enforces the limit while streaming, which catches servers
                                // that send no length or a wrong one.
                                if (args.maxBytes > 0 && written > args.maxBytes) {
                                    throw TooBig("файл больше, чем мы храним")
                                }
                                val now = System.currentTimeMillis()
                                // announcedAt starts at 0, so the first chunk is always reported;
                                // later reports come at least 100 ms apart, for example at 0, 120
                                // and 240 ms but not at 50.
                                if (now - announcedAt >= PROGRESS_MIN_GAP_MS) {
                                    announcedAt = now
                                    plugin.sendStep(args.onStep, written, total)
                                }
                            }
                            sink.flush()
                        }
                    }
                    // Sends the final count even if the last report was throttled, so the webview
                    // always sees the finished size.
                    plugin.sendStep(args.onStep, written, total)
                    invoke.resolve(
                        JSObject().apply {
                            put("written", written)
                            put("total", total)
                            put("contentType", contentType)
                        }
                    )
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                // Deletes the partial file on any failure, including cancel and size limit, so the
                // cache never keeps a truncated attachment; a path outside the cache is left alone.
                if (inside) out.delete()
                invoke.reject(plugin.netMessage(e), null)
            } finally {
                cancelled.remove(args.dst)
            }
        }
    }

    @Command
    fun downloadToCache(invoke: Invoke) {
        val args = invoke.parseArgs(DownloadArgs::class.java)
        // The command returns at once; resolve or reject happens later from the worker thread.
        Thread { runDownload(args, this, invoke) }.start()
    }

    @Command
    fun cancelToCache(invoke: Invoke) {
        // The key must equal the dst string the download was started with; if no download uses it,
        // runDownload clears it when the next download to that path starts.
        cancelled += invoke.parseArgs(CancelArgs::class.java).dst
        invoke.resolve()
    }

    @Command
    fun openFile(invoke: Invoke) {
        hand(invoke, invoke.parseArgs(HandArgs::class.java)) { uri, mime ->
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, mime)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    @Command
    fun shareFile(invoke: Invoke) {
        val args = invoke.parseArgs(HandArgs::class.java)
        hand(invoke, args) { uri, mime ->
            val share = Intent(Intent.ACTION_SEND)
                .setType(mime)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            // Putting the URI in ClipData as well lets the read grant on the intent reach the
            // receiving app; the chooser intent carries the same flag.
            share.clipData = ClipData.newUri(activity.contentResolver, args.name, uri)
            Intent.createChooser(share, null).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    private fun hand(invoke: Invoke, args: HandArgs, buildIntent: (Uri, String) -> Intent) {
        val file = File(args.path)
        try {
            // canonicalPath can throw an IOException as well; any failure here resolves with
            // reason outside-cache.
            requireInsideCache(file)
        } catch (e: Exception) {
            Log.w(TAG, "открытие файла вне кеша", e)
            answer(invoke, false, "outside-cache")
            return
        }
        if (!file.isFile) {
            answer(invoke, false, "missing")
            return
        }
        // A blank type becomes the wildcard, so the system can offer any app that accepts files.
        val mime = args.mime.ifBlank { "*/*" }

        val intent = try {
            buildIntent(contentUri(file, args.name, mime), mime)
        } catch (e: Exception) {
            Log.w(TAG, "адрес на файл кеша не собрался", e)
            answer(invoke, false, "failed")
            return
        }
        activity.runOnUiThread { launchIntent(this, intent, invoke) }
    }

    private fun contentUri(file: File, name: String, mime: String): Uri {
        val context = activity.applicationContext
        // The authority must match a FileProvider registered for this app; the display name falls
        // back to the file's own name when name is blank.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.voxacache",
            file,
            name.ifBlank { file.name },
        )
        return if (mime.contains('*') || !mime.contains('/')) {
            uri
        } else {
            uri.buildUpon().appendQueryParameter("mimeType", mime).build()
        }
    }

    private fun answer(invoke: Invoke, ok: Boolean, reason: String) {
        invoke.resolve(JSObject().apply {
            put("ok", ok)
            put("reason", reason)
        })
    }

    private fun sendStep(channel: Channel, downloaded: Long, total: Long) {
        channel.send(JSObject().apply {
            put("kind", "progress")
            put("downloaded", downloaded)
            put("total", total)
        })
    }

    private fun openHttps(s: String): HttpURLConnection {
        require(s.startsWith("https://")) { "адрес вложения должен быть https" }
        // A scheme check alone is not enough here, so the connection class is checked too and any
        // other kind is closed and refused.
        val connection = URL(s).openConnection() as HttpURLConnection
        if (connection !is HttpsURLConnection) {
            connection.disconnect()
            throw IllegalArgumentException("соединение с сервером не защищено")
        }
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = READ_TIMEOUT_MS
        connection.useCaches = false
        connection.instanceFollowRedirects = true
        return connection
    }

    private fun requireInsideCache(file: File) {
        val root = activity.applicationContext.cacheDir.canonicalPath
        val path = file.canonicalPath
        // Both sides are canonical, so links and .. parts are resolved before the prefix
        // comparison.
        if (!path.startsWith(root)) {
            throw IllegalArgumentException("файл кеша пытались положить вне кэша приложения")
        }
    }

    private fun netMessage(e: Exception): String {
        Log.w(TAG, "загрузка вложения", e)
        // Order matters: the no-space check runs before the generic IOException branch, and
        // UnknownHostException, SocketTimeoutException and SSLException are IOException
        // subclasses, so they must come before it.
        return when {
            e is Stopped -> CANCELLED
            isNoSpace(e) -> NO_SPACE
            e is TooBig -> e.human
            e is UnknownHostException -> "сервер не найден — проверьте интернет"
            e is SocketTimeoutException -> "сервер не отвечает"
            e is SSLException -> "защищённое соединение не установилось"
            // Covers the https and cache-path checks, whose own messages are passed through.
            e is IllegalArgumentException -> e.message ?: "файл не сохранён"
            e is IOException -> "оборвалась связь с сервером"
            else -> "файл не удалось сохранить"
        }
    }

    /** Looks up to five causes deep for a full-disk error. */
    private fun isNoSpace(e: Throwable): Boolean {
        var cause: Throwable? = e
        repeat(5) {
            val text = cause?.message.orEmpty()
            if ("ENOSPC" in text || "No space left" in text) return true
            // Stops early with false when the cause chain ends before five levels.
            cause = cause?.cause ?: return false
        }
        return false
    }

    /**
     * Thrown by the read loop when the destination path has a cancel mark.
     */
    class Stopped : Exception("загрузка в кеш отменена")

    /**
     * Keeps the user-facing text that netMessage returns unchanged.
     */
    class TooBig(val human: String) : Exception(human)
}
