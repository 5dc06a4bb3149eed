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
    private val context: Context,
    private val hub: EventHub,
) {
    private val wifiManager = context.applicationContext
        .getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val handler = Handler(Looper.getMainLooper())
    private var listener: ResultHandler? = null

    private var busy: Boolean = false

    private val timeoutMs: Long = 8000L

    fun setResultHandler(resultHandler: ResultHandler?) {
        listener = resultHandler
    }

    private val scanRunnable = Runnable { scheduleScan() }
    private val pollRunnable = Runnable { publishScan() }

    fun clearScanResultsListener() {
        listener = null
    }

    private fun scheduleScan() {
        if (busy) return
        busy = true
        handler.postDelayed(pollRunnable, 160)
        // This fallback is a separate lambda, so removing pollRunnable does not cancel it; results
        // publish again after 8000 ms.
        handler.postDelayed({ publishScan() }, timeoutMs)
        @Suppress("DEPRECATION")
        wifiManager.startScan()
    }

    @SuppressLint("HardwareIds")
    private fun publishScan() {
        // Without scan permission the read throws and nothing is published, as with a null list.
        val results = try {
            wifiManager.scanResults
        } catch (e: SecurityException) {
            return
        } ?: return

        val timestamp = System.currentTimeMillis()
        val elapsedTime = SystemClock.elapsedRealtime()

        // heardAt turns ScanResult.timestamp (microseconds since boot) into wall-clock ms: with
        // elapsedRealtime 100000 and a result timestamp of 95000000, the result is 5000 ms old, so
        // heardAt is now minus 5000.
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

        hub.publishReadings(mapped)

        // is80211mcResponder needs API 28; the listener is called only with a non-empty list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val rttResponders = results.filter { it.is80211mcResponder() }
            if (rttResponders.isNotEmpty()) listener?.onRttResponders(rttResponders)
        }
    }
}
