/*
 * Robolectric tests exercise the in-app update calls against a local HttpServer: updateCheck,
 * updateDownload, updateCancel, updateDismiss, updateInfo and updateInstall. The server serves
 * version.json, an APK with Range and ETag support, and 404 for everything else. start resets the
 * static UpdateState, marks the app debuggable, builds a versionCode-2 APK with aapt and starts
 * the server on a free port. The server handler reads the test's apk, cut and slow fields, so
 * tests set them before downloading. Results arrive asynchronously on the spectre/update event
 * list, which await polls.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.pelrarex.spectre.DartSide;
import com.pelrarex.spectre.update.InstallReceiver;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Vector;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    Application app = RuntimeEnvironment.getApplication();
    HttpServer server;
    String base;
    byte[] apk;
    int cut; // when > 0, the next APK transfer stops after this many bytes
    boolean slow;
    List<String> apkRequests = new Vector<>(); // filled on the server thread
    DartSide dart;
    List<Object> events;

    @Before
    public void start() throws Exception {
        // UpdateState is static and survives between tests, so each field goes back to its idle
        // value.
        UpdateState.updater = null;
        UpdateState.busy.set(false);
        UpdateState.downloadedVersion = null;
        UpdateState.downloadPercent = 0;
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        apk = apk(2);
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        dart = new DartSide();
        events = dart.events.get("spectre/update");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    void serve(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        if (path.equals("/version.json")) {
            byte[] body = "{\"version\":\"2.0\"}".getBytes();
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
        } else if (path.equals("/spectre.apk")) {
            String range = x.getRequestHeaders().getFirst("Range");
            apkRequests.add(range + " " + x.getRequestHeaders().getFirst("If-Range"));
            // Every non-digit is stripped from the Range header, so "bytes=250-" gives 250.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            x.getResponseHeaders().set("ETag", "\"e1\"");
            // A resumed request gets 206 and the remaining length; that length is announced even
            // when cut shortens the body, so a cut transfer ends early.
            x.sendResponseHeaders(from > 0 ? 206 : 200, apk.length - from);
            OutputStream out = x.getResponseBody();
            int end = cut > 0 ? cut : apk.length;
            // A cut applies to one transfer only, so the resumed request is served to the end.
            cut = 0;
            for (int i = from; i < end; i++) {
                out.write(apk[i]);
                if (slow) { // a byte every 20 ms
                    out.flush();
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
            }
            out.flush();
        } else {
            x.sendResponseHeaders(404, -1);
        }
        x.close(); // after a cut transfer this drops the connection
    }

    /** A manifest-only APK of this package with the given versionCode (versionName "code.0"). */
    byte[] apk(int code) throws Exception {
        File dir = new File(app.getFilesDir(), "apk" + code); // Robolectric's temp dir
        dir.mkdirs();
        // The manifest names the app's package and sets versionName to the code plus ".0", so
        // apk(2) builds version "2.0" to match version.json.
        Files.write(new File(dir, "AndroidManifest.xml").toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.pelrarex.spectre\" android:versionCode=\"" + code + "\" android:versionName=\"" + code + ".0\"/>").getBytes());
        File out = new File(dir, "x.apk");
        // Packaging needs aapt on the path and the framework resources at this fixed location, and
        // the build must exit with 0.
        Process p = new ProcessBuilder("aapt", "package", "-M", dir + "/AndroidManifest.xml",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        return Files.readAllBytes(out.toPath());
    }

    /** As the Dart side does: a check (which sets the base URL), then the download of that version. */
    void download() {
        dart.call("updateCheck", Map.of("base", base));
        assertEquals(true, dart.call("updateDownload", Map.of("version", "2.0")));
    }

    /**
     * Polls up to 500 rounds, settling 10 between rounds, and returns the first matching event in
     * the list; if none arrives it fails with the events seen.
     */
    Map await(String event) {
        for (int i = 0; i < 500; i++) {
            for (Object e : events) {
                if (event.equals(((Map) e).get("event"))) {
                    return (Map) e;
                }
            }
            dart.settle(10);
        }
        throw new AssertionError("no " + event + " event in " + events);
    }

    @Test
    public void checkAnswersTheServersVersion() throws Exception {
        File cache = app.getCacheDir();
        // The stale 1.5 partial file must be deleted by the check, while the 2.0 one makes the
        // reply report partial true and ready false.
        File stale = new File(cache, "spectre-update-1.5.apk.part");
        Files.write(stale.toPath(), new byte[] {1});
        Files.write(new File(cache, "spectre-update-2.0.apk.part").toPath(), new byte[] {1});
        Map reply = (Map) dart.call("updateCheck", Map.of("base", base));
        assertEquals(Map.of("latest", "2.0", "partial", true, "ready", false), reply);
        assertFalse(stale.exists());
    }

    @Test
    public void checkErrorsAreFailedOrOffline() throws Exception {
        // An HTTP error answers "failed" with the status in the message.
        assertEquals(Map.of("error", "failed", "message", "HTTP 404"), dart.call("updateCheck", Map.of("base", base + "none/")));
        int closed;
        // The port is free again once the socket closes, so connecting to it fails, and that is
        // reported as "offline".
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        Map reply = (Map) dart.call("updateCheck", Map.of("base", "http://127.0.0.1:" + closed + "/"));
        assertEquals("offline", reply.get("error"));
    }

    @Test
    public void downloadPostsProgressThenDownloaded() {
        download();
        await("downloaded");
        // The first event published is a progress event, before "downloaded".
        assertEquals("progress", ((Map) events.get(0)).get("event"));
        assertEquals(true, dart.call("updateDismiss", Map.of("version", "2.0")));
        Map info = (Map) dart.call("updateInfo", null);
        // The installed version is the running app's 1.0, the dismissed version is the one just
        // dismissed, and percent reaches 100.
        assertEquals("1.0", info.get("installed"));
        assertEquals("2.0", info.get("dismissed"));
        assertEquals(100, info.get("percent"));
        // A later check finds the finished download and reports ready true.
        assertEquals(true, ((Map) dart.call("updateCheck", Map.of("base", base))).get("ready"));
    }

    @Test
    public void downloadResumesATransferCutShort() {
        cut = apk.length / 2;
        download();
        await("downloaded");
        // The first request carries no Range or If-Range; the resumed one asks from the cut offset
        // and sends the server's ETag as If-Range.
        assertEquals(List.of("null null", "bytes=" + (apk.length / 2) + "- \"e1\""), apkRequests);
    }

    @Test
    public void cancelStopsADownload() {
        slow = true; // uncanceled, the ~500 bytes take ~10 s
        download();
        await("progress");
        assertEquals(true, dart.call("updateCancel", null));
        await("canceled");
    }

    @Test
    public void downloadOfNoNewerBuildIsRefused() throws Exception {
        // A versionCode-1 APK is no newer than the installed build, so the download ends in a
        // "refused" error and busy is cleared.
        apk = apk(1);
        download();
        Map error = await("error");
        assertEquals("refused", error.get("kind"));
        assertFalse(UpdateState.busy.get());
    }

    @Test
    public void installCommitsASession() throws Exception {
        // The finished download is placed where install expects it in the cache directory.
        Files.write(new File(app.getCacheDir(), "spectre-update.apk").toPath(), apk);
        assertEquals(true, dart.call("updateInstall", null));
        // Robolectric's commit reports back at once with no status: InstallReceiver's default, failure
        assertEquals(Map.of("event", "install", "status", "failed", "message", "unknown error"), await("install"));
    }

    @Test
    public void installWithoutADownloadIsRefused() {
        // The call answers true even with no downloaded file; the refusal arrives only as an
        // install event.
        assertEquals(true, dart.call("updateInstall", null));
        assertEquals("refused", await("install").get("status"));
    }

    @Test
    public void installerStatusesBecomeInstallEvents() {
        InstallReceiver receiver = new InstallReceiver();
        Intent confirm = new Intent("confirm");
        // Status -1 (pending user action) becomes a "prompt" event and starts the confirmation
        // intent; status 1 becomes "failed" with the installer's message, and status 3 becomes
        // "declined".
        receiver.onReceive(app, new Intent().putExtra("android.content.pm.extra.STATUS", -1).putExtra(Intent.EXTRA_INTENT, confirm));
        receiver.onReceive(app, new Intent().putExtra("android.content.pm.extra.STATUS", 1)
                .putExtra("android.content.pm.extra.STATUS_MESSAGE", "no space"));
        receiver.onReceive(app, new Intent().putExtra("android.content.pm.extra.STATUS", 3));
        dart.pump();
        assertEquals(List.of(Map.of("event", "install", "status", "prompt"),
                Map.of("event", "install", "status", "failed", "message", "no space"),
                Map.of("event", "install", "status", "declined")), events);
        assertEquals("confirm", shadowOf(app).getNextStartedActivity().getAction());
    }
}
