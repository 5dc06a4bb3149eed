package app.telemetry2;

/**
 * Requests a Wi-Fi scan for the drive. Scan results normally schedule the next one; the repost
 * here keeps scans going when no results come, or waits out the system's scan throttle.
 */
public final class ScanRunnable implements Runnable {
    public final TelephonyScanner scanner;

    public ScanRunnable(TelephonyScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public final void run() {
        if (!scanner.enabled) {
            return;
        }
        try {
            if (scanner.wifiManager != null) {
                scanner.wifiManager.startScan();
            }
        } catch (SecurityException ignored) {
            // permission revoked; the repost below tries again
        }
        scanner.handler.postDelayed(this, scanner.isScanThrottled() ? 30000L : 10000L);
    }
}
