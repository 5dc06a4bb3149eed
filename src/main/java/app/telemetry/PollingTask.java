/*
 * A single Runnable class that runs one of three polling loops, chosen by kind, each on a target
 * object whose fields it reads directly. After each pass the task posts itself again on the
 * target's handler with the target's intervalMs, so a loop lasts only while the target's flag
 * stays set. Cell and scan data go to the hub as events, while RTT ranging results arrive through
 * a separate callback.
 */
package app.telemetry;

import android.net.wifi.rtt.RangingRequest;
import android.net.wifi.rtt.WifiRttManager;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthNr;
import android.telephony.TelephonyManager;

import ar.IdFormatter;

import com.pelrarex.spectre.drive.DriveService;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.collections.MapsKt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Repeating poll step: kind 0 reads cell info, kind 1 starts Wi-Fi RTT ranging,
 * any other kind runs a Wi-Fi scan. Each reposts itself while its owner is enabled.
 */
public final class PollingTask implements Runnable {

    public final int kind;
    /**
     * Cast in run according to kind; a target of the wrong type throws ClassCastException on the
     * first run.
     */
    public final Object target;

    public PollingTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0: {
            UpdateHandler poller = (UpdateHandler) target;
            // Clearing running ends the loop, because nothing is reposted; restarting needs a
            // fresh post.
            if (poller.running) {
                List<CellInfo> cells = null;
                try {
                    TelephonyManager telephony = poller.telephonyManager;
                    if (telephony != null) {
                        cells = telephony.getAllCellInfo();
                    }
                } catch (SecurityException ignored) {
                    // phone state permission not granted
                }
                // A null list, from a missing manager, a denied permission or the platform itself,
                // skips publishing but not the repost below.
                if (cells != null) {
                    // One timestamp for the whole pass, so every cell in a batch shares it.
                    long now = System.currentTimeMillis();
                    List<Map<String, Object>> batch = new ArrayList<>();
                    for (CellInfo cell : cells) {
                        // label, dBm, id
                        Triple<String, Integer, String> e = null;
                        // Only these five technologies produce an entry; any other CellInfo leaves
                        // e null and is skipped.
                        if (cell instanceof CellInfoLte) {
                            CellInfoLte c = (CellInfoLte) cell;
                            e = new Triple<>("LTE", c.getCellSignalStrength().getDbm(),
                                    IdFormatter.format("lte:", c.getCellIdentity().getCi()));
                        } else if (cell instanceof CellInfoGsm) {
                            CellInfoGsm g = (CellInfoGsm) cell;
                            e = new Triple<>("GSM", g.getCellSignalStrength().getDbm(),
                                    IdFormatter.format("gsm:", g.getCellIdentity().getCid()));
                        } else if (cell instanceof CellInfoWcdma) {
                            CellInfoWcdma w = (CellInfoWcdma) cell;
                            e = new Triple<>("WCDMA", w.getCellSignalStrength().getDbm(),
                                    IdFormatter.format("wcdma:", w.getCellIdentity().getCid()));
                        } else if (cell instanceof CellInfoCdma) {
                            CellInfoCdma c = (CellInfoCdma) cell;
                            e = new Triple<>("CDMA", c.getCellSignalStrength().getDbm(),
                                    IdFormatter.format("cdma:", c.getCellIdentity().getBasestationId()));
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                                && cell instanceof CellInfoNr) {
                            CellSignalStrength css = ((CellInfoNr) cell).getCellSignalStrength();
                            CellSignalStrengthNr nr = css instanceof CellSignalStrengthNr
                                    ? (CellSignalStrengthNr) css : null;
                            if (nr != null) {
                                // Unlike the other branches, which format a single numeric id, the
                                // NR id is the whole cell identity's string form after "nr:".
                                e = new Triple<>("5G NR", nr.getDbm(),
                                        "nr:" + ((CellInfoNr) cell).getCellIdentity());
                            }
                        }
                        if (e != null) {
                            batch.add(MapsKt.mapOf(
                                    new Pair<>("type", "cell"),
                                    new Pair<>("id", e.getThird()),
                                    new Pair<>("label", e.getFirst()),
                                    new Pair<>("rssi", e.getSecond()),
                                    new Pair<>("registered", cell.isRegistered()),
                                    new Pair<>("timestamp", now)));
                        }
                    }
                    // The whole pass goes out in one publishAll call, even when no cell produced
                    // an entry.
                    poller.hub.publishAll(batch);
                }
                poller.handler.postDelayed(this, poller.intervalMs);
            }
            return;
        }
        case 1: {
            RttRanger poller = (RttRanger) target;
            // Ranging needs the loop enabled, a manager, at least one stored access point and RTT
            // currently available; otherwise this pass only reposts.
            if (poller.enabled && poller.rttManager != null && !poller.results.isEmpty()
                    && poller.rttManager.isAvailable()) {
                RangingRequest req = new RangingRequest.Builder()
                        .addAccessPoints(new ArrayList<>(poller.results))
                        .build();
                try {
                    // Ranging results are delivered on the main thread to a new RttRangingCallback
                    // bound to this ranger.
                    poller.rttManager.startRanging(req, poller.context.getMainExecutor(),
                            new RttRangingCallback(poller));
                } catch (SecurityException | IllegalArgumentException ignored) {
                    // permission revoked or request rejected; retried on the next poll
                }
            }
            // Unlike kind 0, the repost depends only on enabled, so the loop keeps going while RTT
            // is unavailable or no access points are known.
            if (poller.enabled) {
                poller.handler.postDelayed(this, poller.intervalMs);
            }
            return;
        }
        default: {
            WifiScanner scanner = (WifiScanner) target;
            // running acts as the on switch for the scan loop.
            if (scanner.running) {
                // Scans are requested unless a drive is running and not paused.
                if (!DriveService.running || DriveService.paused) {
                    try {
                        // The platform may refuse or throttle the scan; the boolean result is
                        // ignored.
                        scanner.wifiManager.startScan();
                    } catch (SecurityException ignored) {
                        // permission revoked; keep the poll alive
                    }
                }
                // Called on every pass, whether or not a scan was requested above.
                WifiScanner.publishScan(scanner);
                scanner.handler.postDelayed(this, scanner.intervalMs);
            }
            return;
        }
        }
    }

}
