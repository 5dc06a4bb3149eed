/*
 * Reads the latest Wi-Fi scan results, publishes each one as a map through EventHub, and passes
 * results that can answer RTT requests to an optional handler. Fields are @JvmField, so the
 * receiver and polling task built from this scanner can use them. The companion's static
 * publishScan gives callers holding a scanner access to the private one.
 */
package app.telemetry

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.events.EventHub

class WifiScanner(
    @JvmField val context: Context,
    private val hub: EventHub,
) {
    @JvmField val wifiManager = context.applicationContext
        .getSystemService(Context.WIFI_SERVICE) as WifiManager
    /**
     * Work posted to this handler runs on the main thread.
     */
    @JvmField val handler = Handler(Looper.getMainLooper())
    private var listener: ResultHandler? = null

    /** The scan loop's on switch. */
    @JvmField var running: Boolean = false

    @JvmField val intervalMs: Long = 8000L

    /** Publishes the results of each finished scan. */
    @JvmField val receiver = EventReceiver(0, this)

    /**
     * Passing null has the same effect as clearScanResultsListener.
     */
    fun setResultHandler(resultHandler: ResultHandler?) {
        listener = resultHandler
    }

    /** Requests a scan and publishes the latest results every [intervalMs] while [running]. */
    @JvmField val scanRunnable = PollingTask(2, this)

    fun clearScanResultsListener() {
        listener = null
    }

    @SuppressLint("HardwareIds")
    private fun publishScan() {
        // If results cannot be read without permission, or the list is null, nothing is published.
        val results = try {
            wifiManager.scanResults
        } catch (e: SecurityException) {
            return
        } ?: return

        val timestamp = System.currentTimeMillis()
        val elapsedTime = SystemClock.elapsedRealtime()

        // A null or blank SSID is labelled "<hidden>". heardAt converts the boot-relative
        // microsecond timestamp to wall time: with 100000 ms since boot and a result timestamp of
        // 95000000 µs, the age is 5000 ms and heardAt is now minus 5000.
        val mapped = results.map { res ->
            mapOf(
                "type"          to "wifi",
                "id"            to res.BSSID,
                "label"         to (res.SSID ?: "").ifBlank { "<hidden>" },
                "rssi"          to res.level,
                "frequency"     to res.frequency,
                "channelWidth"  to res.channelWidth,
                "supportsRtt"   to (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                                    res.is80211mcResponder()),
                "capabilities"  to (res.capabilities ?: ""),
                "wifiStandard"  to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                                       res.wifiStandard else null,
                "heardAt"       to (timestamp - ((elapsedTime - res.timestamp / 1000L))),
                "timestamp"     to timestamp,
            )
        }

        hub.publishAll(mapped)

        // The handler gets only responder results, and only when at least one exists, on API 28
        // and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val rttResponders = results.filter { it.is80211mcResponder() }
            if (rttResponders.isNotEmpty()) listener?.invoke(rttResponders)
        }
    }

    companion object {
        @JvmStatic
        fun publishScan(scanner: WifiScanner) = scanner.publishScan()
    }
}
