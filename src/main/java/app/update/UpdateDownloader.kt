package app.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInstaller
import android.net.ConnectivityManager
import android.os.Build
import com.pelrarex.spectre.update.InstallReceiver
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.URL
import java.net.UnknownHostException
import java.util.regex.Pattern
import org.json.JSONException
import org.json.JSONObject

class UpdateDownloader(@JvmField val context: Context) {

    val versionName: String
    val versionCode: Long

    @Volatile
    @JvmField
    var activeConnection: HttpURLConnection? = null

    @Volatile
    @JvmField
    var cancelled = false

    /** Where version.json and spectre.apk are fetched from. */
    @Volatile
    @JvmField
    var baseUrl: String = "https://downloads.example/spectre/"

    init {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        versionName = packageInfo.versionName ?: ""
        // longVersionCode exists only from P onward; older releases have just the int code.
        versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        }
    }

    /**
     * Runs [downloadApk], retrying after an I/O failure as long as the failed
     * attempt still added to the part file, up to five failures.
     */
    @Throws(IOException::class)
    fun downloadWithRetry(version: String, onProgress: ProgressListener) {
        var failures = 0
        cancelled = false
        val part = partFile(version)
        while (true) {
            val sizeBefore = part.length()
            try {
                downloadApk(version, onProgress)
                return
            } catch (e: RefusedException) {
                // Caught ahead of IOException so a refused package is never retried.
                throw e
            } catch (e: IOException) {
                // An I/O error after cancelled was set is reported as a cancellation, not retried.
                if (cancelled) throw CanceledException()
                // Retry only when the failed attempt grew the part file, so a server that sends
                // nothing ends the loop at once. The fifth failure is thrown, which allows at most
                // five attempts.
                if (part.length() > sizeBefore && ++failures < 5) continue
                throw e
            }
        }
    }

    /** Holds the server's ETag for [version]'s part file, sent back as If-Range when resuming. */
    fun etagFile(version: String): File = File(context.cacheDir, "$UPDATE_FILE_PREFIX$version.etag")

    /**
     * Downloads [version] into the app's cache, resuming a partial download
     * where possible, checks it with [validateApk] and returns the finished
     * APK, ready for [installApk].
     */
    @Throws(IOException::class)
    fun downloadApk(version: String, onProgress: ProgressListener): File {
        val part = partFile(version)
        val etagFile = etagFile(version)
        val dest = File(context.cacheDir, "spectre-update.apk")

        // A part file that is already a complete, valid APK needs no download.
        if (part.length() > 0 && validateApk(part) == null) {
            etagFile.delete()
            dest.delete()
            if (!part.renameTo(dest)) {
                throw IOException("could not save the download")
            }
            return dest
        }

        var resumeFrom = part.length()
        var etag = if (resumeFrom > 0 && etagFile.exists()) {
            etagFile.readText().trim()
        } else {
            ""
        }

        var connection = openConnection(baseUrl + "spectre.apk", resumeFrom, etag)
        activeConnection = connection
        try {
            // 416 means the server cannot serve bytes from resumeFrom onward, so the download
            // restarts from zero without a range.
            if (connection.responseCode == 416) {
                // A stale partial download that no longer fits is worthless.
                connection.disconnect()
                part.delete()
                resumeFrom = 0
                etag = ""
                connection = openConnection(baseUrl + "spectre.apk", 0, etag)
                activeConnection = connection
            }

            val responseCode = connection.responseCode
            when (responseCode) {
                HttpURLConnection.HTTP_PARTIAL -> Unit
                HttpURLConnection.HTTP_OK -> {
                    // A 200 after a range request means the server ignored the range or If-Range
                    // no longer matched, so the full body follows and must overwrite the part
                    // file.
                    resumeFrom = 0
                }
                else -> throw IOException("HTTP $responseCode")
            }
            // With appending false, FileOutputStream truncates the part file first.
            val appending = resumeFrom > 0

            // The ETag is saved before the body is read, so an interrupted transfer can later
            // resume with If-Range.
            connection.getHeaderField("ETag")?.let { etagFile.writeText(it) }

            val remaining = connection.contentLengthLong
            // Example: resuming at 3,000,000 with a Content-Length of 2,000,000 gives a total of
            // 5,000,000, and 4,000,000 downloaded reports 80.
            val total = if (remaining > 0) resumeFrom + remaining else -1L
            var downloaded = resumeFrom
            var lastPercent = -1

            val delivered = connection.inputStream.use { input ->
                FileOutputStream(part, appending).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var completed = false
                    while (!cancelled) {
                        val read = input.read(buffer)
                        if (read < 0) {
                            completed = true
                            break
                        }
                        output.write(buffer, 0, read)
                        downloaded += read
                        // Without a known total the progress stays at 0.
                        val percent = if (total > 0) (downloaded * 100 / total).toInt() else 0
                        // The listener is called only when the percent changes, at most about 101
                        // times per download.
                        if (percent != lastPercent) {
                            lastPercent = percent
                            onProgress.invoke(percent)
                        }
                    }
                    completed
                }
            }

            // The loop ends without reaching end of stream only when cancelled was set.
            if (!delivered) throw CanceledException()
            if (total > 0 && downloaded != total) {
                // A short read with no connection error behind it.
                throw IOException("the download was cut short")
            }
        } catch (e: IOException) {
            if (cancelled) throw CanceledException()
            throw e
        } finally {
            activeConnection = null
            connection.disconnect()
        }

        // A finished file that fails the check is removed with its ETag, so the next attempt
        // starts fresh instead of resuming it.
        validateApk(part)?.let {
            part.delete()
            etagFile.delete()
            throw RefusedException(it)
        }
        etagFile.delete()
        dest.delete()
        if (!part.renameTo(dest)) {
            throw IOException("could not save the download")
        }
        return dest
    }

    /**
     * Keeps the partial download for [version] and removes every other update
     * file from the cache. Returns whether there is anything to resume.
     */
    fun cleanupCache(version: String): Boolean {
        val keep = setOf(partFile(version), etagFile(version))
        context.cacheDir.listFiles()?.forEach {
            if (it.name.startsWith(UPDATE_FILE_PREFIX) && it !in keep) {
                it.delete()
            }
        }
        // True only when a non-empty part file for this version survives.
        return partFile(version).length() > 0
    }

    /**
     * Hands the downloaded APK to the system installer through a session; the
     * result is delivered to [InstallReceiver].
     */
    @Throws(IOException::class)
    fun installApk(file: File) {
        // Any file can be passed in, so it is checked here as well as after download.
        validateApk(file)?.let { throw RefusedException(it) }

        val packageInstaller = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(context.packageName)
        val sessionId = packageInstaller.createSession(params)
        val session = packageInstaller.openSession(sessionId)
        session.use {
            it.openWrite("base.apk", 0, file.length()).use { out ->
                file.inputStream().use { input ->
                    input.copyTo(out)
                }
                // fsync makes sure the bytes reach storage before the session is committed.
                it.fsync(out)
            }
            @Suppress("UnspecifiedImmutableFlag")
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            // Using sessionId as the request code gives each session its own PendingIntent, so
            // FLAG_UPDATE_CURRENT does not replace another session's intent.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                sessionId,
                Intent(context, InstallReceiver::class.java),
                flags,
            )
            it.commit(pendingIntent.intentSender)
        }
    }

    /** Reads the version advertised in version.json. */
    @Throws(IOException::class, JSONException::class)
    fun fetchRemoteVersion(): String {
        val transport = openConnection(baseUrl + "version.json", 0, "")
        try {
            if (transport.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP ${transport.responseCode}")
            }
            val remote = JSONObject(transport.inputStream.bufferedReader().use { it.readText() })
                .getString("version")
            // The version becomes part of cache file names, so it must fully match the published
            // pattern.
            if (!VERSION_CHECK.matcher(remote).matches()) {
                throw IOException("unreadable version file")
            }
            return remote
        } finally {
            transport.disconnect()
        }
    }

    /** True when the failure comes from a missing network rather than from the server. */
    fun isOfflineError(e: Exception): Boolean =
        e is UnknownHostException ||
            e is ConnectException ||
            e is NoRouteToHostException ||
            @Suppress("DEPRECATION")
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
                ?.activeNetworkInfo?.isConnected != true

    // Cleartext is only allowed in debuggable builds.
    @Throws(IOException::class)
    fun openConnection(
        url: String,
        resumeFrom: Long,
        etag: String,
    ): HttpURLConnection {
        if (!url.startsWith("https://") &&
            (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0
        ) {
            throw IOException("HTTPS only")
        }
        return (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 20_000
            useCaches = false
            if (resumeFrom > 0) {
                setRequestProperty("Range", "bytes=$resumeFrom-")
                // If the ETag no longer matches, the server answers with the whole file and a 200.
                if (etag.isNotEmpty()) {
                    setRequestProperty("If-Range", etag)
                }
                // The range counts raw bytes, so the body must not be compressed.
                setRequestProperty("Accept-Encoding", "identity")
            }
        }
    }

    fun partFile(version: String): File = File(context.cacheDir, "$UPDATE_FILE_PREFIX$version.apk.part")

    /** The downloaded APK if it is valid and, when [version] is given, of that version. */
    fun getReadyApk(version: String?): File? {
        val file = File(context.cacheDir, "spectre-update.apk")
        if (!file.exists()) {
            return null
        }
        if (version != null) {
            val info = context.packageManager.getPackageArchiveInfo(file.path, 0)
            // A cached APK of another version is deleted so it is never installed by mistake.
            if (info?.versionName != version) {
                file.delete()
                return null
            }
        }
        return if (validateApk(file) == null) {
            file
        } else {
            file.delete()
            null
        }
    }

    /**
     * `null` if [file] is a readable package of this app with a newer version
     * code, otherwise the reason not.
     */
    fun validateApk(file: File): String? {
        val info = context.packageManager.getPackageArchiveInfo(file.path, 0)
            ?: return "The download is incomplete or damaged."
        if (info.packageName != context.packageName) {
            return "The download is not Spectre (${info.packageName})."
        }
        val downloadedCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            info.versionCode.toLong()
        }
        // An equal version code is refused, so the same version is never reinstalled.
        if (downloadedCode <= versionCode) {
            return "The download (${info.versionName}) is not newer than this version."
        }
        return null
    }

    companion object {
        /** Holds the pattern a published version number must match. */
        @JvmField
        val VERSION_CHECK: Pattern = Pattern.compile("[0-9]+(\\.[0-9]+)*")

        private const val UPDATE_FILE_PREFIX = "spectre-update-"
    }
}
