/*
 * Routes string-named calls from a method channel to the host activity and answers each one
 * through a Completion. The same object also matches views by class and relays key-event replies,
 * depending on what target holds. onMethodCall tries three switches in turn: drive, location and
 * device calls first, then update calls, then sensing, permission, AR and export calls. It calls
 * notImplemented only when none of them matched. Background update work goes to IoUtil.runAsync.
 * Shared state sits in static fields of DriveService, UpdateState and RenderStateHolder, and in
 * the activity's scanner, listener and permission-callback fields.
 */
package app.telemetry;

import ar.InstallStatusHandler;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanSettings;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.rtt.WifiRttManager;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import app.ar.ArAvailability;
import app.ar.RenderState;
import app.ar.RenderStateHolder;
import app.ar.SensorPoseTracker;
import app.telemetry2.LocationHelper;
import app.update.InstallTask;
import app.update.UpdateDownloader;
import app.update.UpdateState;
import app.update.UpdateTask;

import app.drive.ExportRequest;
import app.drive.PermissionRequester;
import androidx.core.content.ContextCompat;
import app.events.EventHub;
import app.pool.PoolHolder;
import handlers.MethodCall;
import handlers.MethodCallHandler;
import handlers.ViewMatcher;
import keys.KeyEventListener;
import app.async.Completion;
import app.util.IoUtil;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import com.google.ar.core.ArCoreApk;
import com.pelrarex.spectre.MainActivity;
import com.pelrarex.spectre.drive.DriveService;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One class fills three roles, and target's runtime type must fit the method in use.
 * isInstanceOfAny needs a Class array. onMethodCall needs a MainActivity. onKeyEventHandled needs
 * another MethodChannelHandler whose own target is an InstallStatusHandler. Each method casts
 * target without checking, so a target of the wrong type throws ClassCastException only in the
 * method that uses it.
 */
public final class MethodChannelHandler implements MethodCallHandler, ViewMatcher, KeyEventListener {
    /**
     * Assigned once in the constructor and never reassigned; its expected type depends on which
     * interface method is called.
     */
    public final Object target;

    public MethodChannelHandler(Object target) {
        this.target = target;
    }

    @Override
    public final boolean isInstanceOfAny(View view) {
        // Returns true at the first class the view is an instance of. An empty array gives false,
        // and a null view also gives false because Class.isInstance(null) is false for every
        // class.
        for (Class cls : (Class[]) this.target) {
            if (cls.isInstance(view)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void onMethodCall(MethodCall call, Completion completion) {
        // renderState is read once, before any switch, so clearFog and setFogPoints write to
        // whatever RenderState the holder had when this call began.
        MainActivity mainActivity = (MainActivity) this.target;
        RenderState renderState = RenderStateHolder.state;
        // The shared empty list is the answer when requestPermissions finds nothing missing. It is
        // also the filter list passed to BLE startScan, so that scan runs with no filters.
        EmptyList emptyList = EmptyList.INSTANCE;
        Intrinsics.checkNotNullParameter(call, "call");
        // driveRequester is checked before dispatch, so while it is unset every call throws here,
        // including update and sensing calls that never use it.
        PermissionRequester permissionRequester = mainActivity.driveRequester;
        if (permissionRequester == null) {
            Intrinsics.throwUninitializedPropertyAccessException("drive");
            throw null;
        }
        // A null method name skips all three switches and falls through to notImplemented at the
        // end.
        String method = call.method;
        if (method != null) {
            switch (method) {
                case "driveStop":
                    // driveStop, driveResume and drivePause differ only in the action string; each
                    // answers with whatever broadcastAction returns.
                    completion.success(permissionRequester.broadcastAction("com.example.spectre.drive.STOP"));
                    return;
                case "gpsStart":
                    // The "preview" tag passed here is the same tag gpsStop passes to stopUpdates,
                    // so the two calls form a start and stop pair.
                    completion.success(LocationHelper.INSTANCE.startUpdates(permissionRequester.activity, "preview"));
                    return;
                case "gpsState": {
                    // gpsState answers with getLocationStatus for the requester's activity as is;
                    // the capabilities call reuses the same status under locationState.
                    completion.success(LocationHelper.getLocationStatus(permissionRequester.activity));
                    return;
                }
                case "openLocationSettings": {
                    boolean opened = false;
                    try {
                        // A failure to start the settings screen, such as no activity able to
                        // handle the intent, is swallowed and answered as false instead of as an
                        // error.
                        permissionRequester.activity.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        opened = true;
                    } catch (Exception ignored) {
                    }
                    completion.success(Boolean.valueOf(opened));
                    return;
                }
                case "driveDir": {
                    Context context = permissionRequester.activity;
                    Intrinsics.checkNotNullParameter(context, "context");
                    File filesDir = context.getFilesDir();
                    // driveDir creates the drive folder under the app's files directory on each
                    // call. mkdirs returns false when the folder already exists, and its result is
                    // not checked, so the absolute path is returned either way.
                    File file = new File(filesDir, "drive");
                    file.mkdirs();
                    completion.success(file.getAbsolutePath());
                    return;
                }
                case "cacheDir":
                    // cacheDir only reports the cache path; unlike driveDir it creates nothing.
                    completion.success(permissionRequester.activity.getCacheDir().getAbsolutePath());
                    return;
                case "gpsStop":
                    LocationHelper.INSTANCE.stopUpdates("preview");
                    completion.success(Boolean.TRUE);
                    return;
                case "driveResume":
                    completion.success(permissionRequester.broadcastAction("com.example.spectre.drive.RESUME"));
                    return;
                case "driveStatus": {
                    // The answer is a snapshot of DriveService's static fields at this moment; the
                    // values are not refreshed after the map is built.
                    completion.success(MapsKt.mapOf(new Pair("running", DriveService.running), new Pair("paused", DriveService.paused), new Pair("sessionId", DriveService.sessionId), new Pair("networks", DriveService.knownCount), new Pair("newNetworks", DriveService.newCount), new Pair("towers", DriveService.towerCount), new Pair("error", DriveService.errorMessage)));
                    return;
                }
                case "keepScreenOn":
                    // Only an argument equal to Boolean.TRUE sets the flag; false, a missing
                    // argument or any other type clears it. Both paths answer true.
                    if (Intrinsics.areEqual(call.argument("on"), Boolean.TRUE)) {
                        permissionRequester.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        permissionRequester.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                    completion.success(Boolean.TRUE);
                    return;
                case "drivePause":
                    completion.success(permissionRequester.broadcastAction("com.example.spectre.drive.PAUSE"));
                    return;
                case "driveStart": {
                    // Checks run in a fixed order: session id, then fine-location permission, then
                    // whether the service already runs. Example: sessionId "s1", permission
                    // granted, service stopped, API 30 leads to startForegroundService and "ok".
                    // If starting throws, the answer is "failed: " plus the exception's simple
                    // class name.
                    String sessionId = (String) call.argument("sessionId");
                    String status;
                    if (sessionId == null) {
                        status = "no_session";
                    } else if (!permissionRequester.missingPermissions(IoUtil.listOf("android.permission.ACCESS_FINE_LOCATION")).isEmpty()) {
                        status = "no_permission";
                    } else {
                        // When the service is already running no intent is sent, so a sessionId
                        // differing from the running one is not applied and the answer is still
                        // "ok".
                        if (!DriveService.running) {
                            Activity activity = permissionRequester.activity;
                            Intent intentPutExtra = new Intent(activity, DriveService.class).setAction("com.example.spectre.drive.START").putExtra("session", sessionId);
                            Intrinsics.checkNotNullExpressionValue(intentPutExtra, "putExtra(...)");
                            try {
                                Context serviceContext = permissionRequester.activity;
                                // From API 26 the service is started as a foreground service;
                                // below that a plain startService is used.
                                if (Build.VERSION.SDK_INT >= 26) {
                                    ContextCompat.startForegroundService(serviceContext, intentPutExtra);
                                } else {
                                    serviceContext.startService(intentPutExtra);
                                }
                                status = "ok";
                            } catch (Exception e) {
                                status = "failed: ".concat(e.getClass().getSimpleName());
                            }
                        } else {
                            status = "ok";
                        }
                    }
                    completion.success(status);
                    return;
                }
                case "deviceInfo":
                    // deviceInfo reads only Build constants and has no failure path.
                    completion.success(MapsKt.mapOf(new Pair("model", Build.MODEL), new Pair("release", Build.VERSION.RELEASE), new Pair("device", Build.DEVICE), new Pair("display", Build.DISPLAY), new Pair("board", Build.BOARD), new Pair("brand", Build.BRAND)));
                    return;
                case "openDeveloperSettings": {
                    boolean opened = false;
                    try {
                        // Handled the same way as openLocationSettings: any exception becomes a
                        // false answer.
                        permissionRequester.activity.startActivity(new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        opened = true;
                    } catch (Exception ignored) {
                    }
                    completion.success(Boolean.valueOf(opened));
                    return;
                }
                default:
                    break;
            }
        }
        // Reached only by names the first switch did not handle. An unset updateState makes every
        // update and sensing call throw here.
        UpdateState updateState = mainActivity.updateState;
        // The check is skipped entirely for names already answered by the first switch, since each
        // of those cases returns.
        if (updateState == null) {
            Intrinsics.throwUninitializedPropertyAccessException("update");
            throw null;
        }
        String updateMethod = call.method;
        if (updateMethod != null) {
            switch (updateMethod) {
                case "updateDownload": {
                    // updateDownload needs a version. compareAndSet lets only one caller flip busy
                    // from false to true. Example: two quick calls for the same version both
                    // answer true, but only the first starts a task. downloadedVersion and
                    // downloadPercent are set before runAsync so that updateInfo already shows the
                    // pending download.
                    String version = (String) call.argument("version");
                    boolean accepted;
                    if (version == null) {
                        accepted = false;
                    } else if (!UpdateState.busy.compareAndSet(false, true)) {
                        accepted = true;
                    } else {
                        Context context = updateState.appContext;
                        Intrinsics.checkNotNullExpressionValue(context, "app");
                        UpdateDownloader downloader = PoolHolder.getDownloader(context);
                        UpdateState.downloadedVersion = version;
                        UpdateState.downloadPercent = 0;
                        // The UpdateTask built here gets a version and the flag 1; updateCheck
                        // builds one with a Completion and the flag 0 instead.
                        IoUtil.runAsync("spectre-update-download", new UpdateTask(downloader, version, 1));
                        accepted = true;
                    }
                    completion.success(Boolean.valueOf(accepted));
                    return;
                }
                case "updateCancel": {
                    Context context = updateState.appContext;
                    Intrinsics.checkNotNullExpressionValue(context, "app");
                    UpdateDownloader downloader = PoolHolder.getDownloader(context);
                    // Cancellation sets the downloader's flag and then drops the active
                    // connection. Errors from disconnect are ignored, and the answer is true even
                    // when no download was running.
                    downloader.cancelled = true;
                    try {
                        HttpURLConnection httpURLConnection = downloader.activeConnection;
                        if (httpURLConnection != null) {
                            httpURLConnection.disconnect();
                        }
                    } catch (Exception ignored) {
                    }
                    completion.success(Boolean.TRUE);
                    return;
                }
                case "updateCheck": {
                    // A null base leaves downloader.baseUrl untouched. A non-null base is replaced
                    // by the fixed default unless the build is debuggable and the base is
                    // non-empty. Example: an empty base on a debuggable build, or any base on a
                    // release build, stores the default.
                    String base = (String) call.argument("base");
                    Context context = updateState.appContext;
                    Intrinsics.checkNotNullExpressionValue(context, "app");
                    UpdateDownloader downloader = PoolHolder.getDownloader(context);
                    if (base != null) {
                        // Only debuggable builds may use another base URL
                        if ((downloader.context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0 || base.length() <= 0) {
                            base = "https://updates.example/spectre/";
                        }
                        downloader.baseUrl = base;
                    }
                    // The Completion goes to the background task, so this branch returns without
                    // answering; the task answers later from its own thread.
                    IoUtil.runAsync("spectre-update-check", new UpdateTask(downloader, completion, 0));
                    return;
                }
                case "updateInfo": {
                    Context context = updateState.appContext;
                    Intrinsics.checkNotNullExpressionValue(context, "app");
                    String installedVersion = PoolHolder.getDownloader(context).getVersionName();
                    // updateInfo combines the installed version name, the dismissed version from
                    // preferences (null when none was stored) and the static download progress.
                    completion.success(MapsKt.mapOf(new Pair("installed", installedVersion), new Pair("dismissed", updateState.prefs.getString("dismissed", null)), new Pair("downloading", UpdateState.downloadedVersion), new Pair("percent", UpdateState.downloadPercent)));
                    return;
                }
                case "updateDismiss":
                    // apply writes the preference asynchronously; the answer is true before the
                    // write reaches storage.
                    updateState.prefs.edit().putString("dismissed", (String) call.argument("version")).apply();
                    completion.success(Boolean.TRUE);
                    return;
                case "updateInstall": {
                    boolean started;
                    // updateInstall only reads busy and does not set it, so an install can start
                    // alongside a later download request.
                    if (UpdateState.busy.get()) {
                        started = false;
                    } else {
                        Context context = updateState.appContext;
                        Intrinsics.checkNotNullExpressionValue(context, "app");
                        // runAsync returns at once, so true means the install task was queued, not
                        // that the install finished.
                        IoUtil.runAsync("spectre-update-install", new InstallTask(PoolHolder.getDownloader(context)));
                        started = true;
                    }
                    completion.success(Boolean.valueOf(started));
                    return;
                }
                default:
                    break;
            }
        }
        String sensingMethod = call.method;
        if (sensingMethod != null) {
            switch (sensingMethod) {
                case "saveFile": {
                    ExportRequest exportRequest = mainActivity.exportRequest;
                    // exportRequest must be set before saveFile or shareFile is used; saveFile
                    // hands the Completion on and answers through it itself.
                    if (exportRequest == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("export");
                        throw null;
                    }
                    exportRequest.saveFile((String) call.argument("path"), (String) call.argument("mime"), completion);
                    return;
                }
                case "startDeadReckoning":
                    // startDeadReckoning always answers true; the result of starting the pose
                    // sensor is not reported.
                    mainActivity.startPoseSensor();
                    completion.success(Boolean.TRUE);
                    return;
                case "shareFile": {
                    ExportRequest exportRequest = mainActivity.exportRequest;
                    if (exportRequest == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("export");
                        throw null;
                    }
                    String path = (String) call.argument("path");
                    String mime = (String) call.argument("mime");
                    Activity activity = exportRequest.activity;
                    // A path that resolveFile cannot map to a file answers false before any intent
                    // is built.
                    File file = exportRequest.resolveFile(path);
                    if (file == null) {
                        completion.success(Boolean.FALSE);
                        return;
                    }
                    try {
                        // The authority is the package name plus ".files", and it must match a
                        // FileProvider declared for the app. A mismatch throws, and the catch
                        // below turns that into false.
                        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", file);
                        // A null mime falls back to application/octet-stream. The read-grant flag,
                        // together with the ClipData set next, lets the chosen target open the
                        // content URI.
                        Intent shareIntent = new Intent("android.intent.action.SEND").setType(mime == null ? "application/octet-stream" : mime).putExtra("android.intent.extra.STREAM", uri).putExtra("android.intent.extra.SUBJECT", file.getName()).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Intrinsics.checkNotNullExpressionValue(shareIntent, "addFlags(...)");
                        shareIntent.setClipData(ClipData.newRawUri(file.getName(), uri));
                        activity.startActivity(Intent.createChooser(shareIntent, "Share " + file.getName()));
                        // True means the chooser was launched, not that the file was actually
                        // shared.
                        completion.success(Boolean.TRUE);
                        return;
                    } catch (Exception ignored) {
                        completion.success(Boolean.FALSE);
                        return;
                    }
                }
                case "capabilities": {
                    PackageManager packageManager = mainActivity.getPackageManager();
                    Object sensorService = mainActivity.getSystemService("sensor");
                    // Services are looked up by string name, and each instanceof check turns a
                    // missing or unexpected service into null instead of a cast failure.
                    SensorManager sensorManager = sensorService instanceof SensorManager ? (SensorManager) sensorService : null;
                    Object wifiService = mainActivity.getApplicationContext().getSystemService("wifi");
                    WifiManager wifiManager = wifiService instanceof WifiManager ? (WifiManager) wifiService : null;
                    Boolean scanThrottleEnabled;
                    // scanThrottleEnabled has three states: true or false from API 30 when the
                    // call succeeds, and null on older APIs, with no Wi-Fi service, or when the
                    // call throws.
                    if (Build.VERSION.SDK_INT >= 30 && wifiManager != null) {
                        try {
                            scanThrottleEnabled = wifiManager.isScanThrottleEnabled();
                        } catch (Exception ignored) {
                            scanThrottleEnabled = null;
                        }
                    } else {
                        scanThrottleEnabled = null;
                    }
                    int sdkInt = Build.VERSION.SDK_INT;
                    // The array size must match the 14 indices filled below; mapOf keeps this key
                    // order.
                    Pair[] capabilities = new Pair[14];
                    capabilities[0] = new Pair("sdkInt", Integer.valueOf(sdkInt));
                    capabilities[1] = new Pair("model", Build.MANUFACTURER + " " + Build.MODEL);
                    capabilities[2] = new Pair("wifi", Boolean.valueOf(packageManager.hasSystemFeature("android.hardware.wifi")));
                    // The && stops early, so below API 28 wifiRtt is false without querying the
                    // feature.
                    capabilities[3] = new Pair("wifiRtt", Boolean.valueOf(sdkInt >= 28 && packageManager.hasSystemFeature("android.hardware.wifi.rtt")));
                    capabilities[4] = new Pair("wifiAware", Boolean.valueOf(packageManager.hasSystemFeature("android.hardware.wifi.aware")));
                    capabilities[5] = new Pair("wifiScanThrottleEnabled", scanThrottleEnabled);
                    capabilities[6] = new Pair("ble", Boolean.valueOf(packageManager.hasSystemFeature("android.hardware.bluetooth_le")));
                    // Likewise uwb is reported only from API 31; earlier APIs always give false.
                    capabilities[7] = new Pair("uwb", Boolean.valueOf(sdkInt >= 31 && packageManager.hasSystemFeature("android.hardware.uwb")));
                    capabilities[8] = new Pair("telephony", Boolean.valueOf(packageManager.hasSystemFeature("android.hardware.telephony")));
                    // magnetometer is true only when a sensor manager exists and returns a default
                    // magnetic-field sensor.
                    capabilities[9] = new Pair("magnetometer", Boolean.valueOf((sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) : null) != null));
                    boolean arInstalled = false;
                    try {
                        // getPackageInfo throws NameNotFoundException when the package is absent.
                        // So "ar" means the ARCore package is installed, not that the device
                        // supports AR; arAvailability answers that.
                        packageManager.getPackageInfo("com.google.ar.core", 0);
                        arInstalled = true;
                    } catch (PackageManager.NameNotFoundException ignored) {
                    }
                    capabilities[10] = new Pair("ar", Boolean.valueOf(arInstalled));
                    Object locationService = mainActivity.getSystemService("location");
                    LocationManager locationManager = locationService instanceof LocationManager ? (LocationManager) locationService : null;
                    // gps is true only when the location manager lists a provider named "gps".
                    boolean hasGps = locationManager == null ? false : locationManager.getAllProviders().contains("gps");
                    capabilities[11] = new Pair("gps", Boolean.valueOf(hasGps));
                    boolean hasFused;
                    // The fused provider is looked up only from API 31; on older APIs
                    // fusedLocation is false even if such a provider exists.
                    if (Build.VERSION.SDK_INT >= 31) {
                        Object fusedService = mainActivity.getSystemService("location");
                        LocationManager fusedManager = fusedService instanceof LocationManager ? (LocationManager) fusedService : null;
                        if (fusedManager != null) {
                            hasFused = fusedManager.getAllProviders().contains("fused");
                        } else {
                            hasFused = false;
                        }
                    } else {
                        hasFused = false;
                    }
                    capabilities[12] = new Pair("fusedLocation", Boolean.valueOf(hasFused));
                    // locationState is whatever getLocationStatus returns for the activity, placed
                    // into the map as is.
                    capabilities[13] = new Pair("locationState", LocationHelper.getLocationStatus(mainActivity));
                    completion.success(MapsKt.mapOf(capabilities));
                    return;
                }
                case "requestDrivePermissions": {
                    if (mainActivity.driveRequester == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("drive");
                        throw null;
                    }
                    // Required permissions are fine and coarse location, plus NEARBY_WIFI_DEVICES
                    // on API 33 and later. Optional ones are READ_PHONE_STATE, plus
                    // POST_NOTIFICATIONS on API 33 and later. The dialog asks for every missing
                    // one, but the answer lists only missing required ones.
                    ArrayList requiredPermissions = CollectionsKt.arrayListOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
                    int sdkInt = Build.VERSION.SDK_INT;
                    if (sdkInt >= 33) {
                        requiredPermissions.add("android.permission.NEARBY_WIFI_DEVICES");
                    }
                    PermissionRequester requester = mainActivity.driveRequester;
                    if (requester == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("drive");
                        throw null;
                    }
                    ArrayList optionalPermissions = CollectionsKt.arrayListOf("android.permission.READ_PHONE_STATE");
                    if (sdkInt >= 33) {
                        optionalPermissions.add("android.permission.POST_NOTIFICATIONS");
                    }
                    // The list is sized to hold both groups, with required permissions first and
                    // optional ones after.
                    ArrayList allPermissions = new ArrayList(requiredPermissions.size() + optionalPermissions.size());
                    allPermissions.addAll(requiredPermissions);
                    allPermissions.addAll(optionalPermissions);
                    ArrayList missingPermissions = requester.missingPermissions(allPermissions);
                    // A dialog opens only when something is missing and no other request holds
                    // permissionCallback. Example: API 33 with only POST_NOTIFICATIONS missing
                    // opens a dialog for it, and the Completion is kept rather than answered here.
                    if (!missingPermissions.isEmpty() && mainActivity.permissionCallback == null) {
                        // awaitingPermissions is set to the required list, unlike
                        // requestPermissions, which sets it to null.
                        mainActivity.awaitingPermissions = requiredPermissions;
                        mainActivity.permissionCallback = completion;
                        // The Completion now sits in permissionCallback; this branch returns
                        // without answering.
                        IoUtil.requestPermissions(mainActivity, (String[]) missingPermissions.toArray(new String[0]), mainActivity.permissionRequestCode);
                        return;
                    }
                    PermissionRequester resultRequester = mainActivity.driveRequester;
                    if (resultRequester == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("drive");
                        throw null;
                    }
                    // Reached when nothing is missing or a request is already pending. Example:
                    // everything granted answers an empty list at once.
                    completion.success(resultRequester.missingPermissions(requiredPermissions));
                    return;
                }
                case "resetOrigin": {
                    SensorPoseTracker sensorPoseTracker = mainActivity.poseListener;
                    if (sensorPoseTracker != null) {
                        // resetOrigin zeroes the tracker's x and z fields. With no tracker it
                        // still answers true.
                        sensorPoseTracker.x = 0.0d;
                        sensorPoseTracker.z = 0.0d;
                    }
                    completion.success(Boolean.TRUE);
                    return;
                }
                case "connectedWifi": {
                    // The default answer is connected false. It is replaced only when a Wi-Fi
                    // network exists and the connection info has a network id or BSSID. A
                    // SecurityException anywhere inside keeps this default.
                    Map result = MapsKt.mapOf(new Pair("connected", Boolean.FALSE));
                    Object connectivityService = mainActivity.getSystemService("connectivity");
                    ConnectivityManager connectivityManager = connectivityService instanceof ConnectivityManager ? (ConnectivityManager) connectivityService : null;
                    if (connectivityManager != null) {
                        Object wifiService = mainActivity.getApplicationContext().getSystemService("wifi");
                        WifiManager wifiManager = wifiService instanceof WifiManager ? (WifiManager) wifiService : null;
                        if (wifiManager != null) {
                            try {
                                Network[] allNetworks = connectivityManager.getAllNetworks();
                                Intrinsics.checkNotNullExpressionValue(allNetworks, "getAllNetworks(...)");
                                int length = allNetworks.length;
                                int index = 0;
                                Network wifiNetwork;
                                // The loop finds the first network with Wi-Fi transport. It leaves
                                // the loop with wifiNetwork null when none exists or the array is
                                // empty.
                                while (true) {
                                    if (index >= length) {
                                        wifiNetwork = null;
                                        break;
                                    }
                                    wifiNetwork = allNetworks[index];
                                    NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(wifiNetwork);
                                    if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                                        break;
                                    }
                                    index++;
                                }
                                if (wifiNetwork != null) {
                                    WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                                    // Connection info counts as connected when it has a network id
                                    // other than -1 or any BSSID.
                                    if (connectionInfo != null && (connectionInfo.getNetworkId() != -1 || connectionInfo.getBSSID() != null)) {
                                        LinkProperties linkProperties = connectivityManager.getLinkProperties(wifiNetwork);
                                        String hostAddress = null;
                                        if (linkProperties != null) {
                                            Iterable<LinkAddress> linkAddresses = linkProperties.getLinkAddresses();
                                            if (linkAddresses != null) {
                                                Iterator<LinkAddress> addressIterator = linkAddresses.iterator();
                                                LinkAddress ipv4Address = null;
                                                // Only the first IPv4 link address is used, so on an
                                                // IPv6-only link ip stays null.
                                                while (addressIterator.hasNext()) {
                                                    LinkAddress candidate = addressIterator.next();
                                                    if (candidate.getAddress() instanceof Inet4Address) {
                                                        ipv4Address = candidate;
                                                        break;
                                                    }
                                                }
                                                if (ipv4Address != null) {
                                                    InetAddress address = ipv4Address.getAddress();
                                                    if (address != null) {
                                                        hostAddress = address.getHostAddress();
                                                    }
                                                }
                                            }
                                        }
                                        String gatewayAddress = null;
                                        if (linkProperties != null) {
                                            Iterable<RouteInfo> routes = linkProperties.getRoutes();
                                            if (routes != null) {
                                                Iterator<RouteInfo> routeIterator = routes.iterator();
                                                RouteInfo defaultRoute = null;
                                                while (routeIterator.hasNext()) {
                                                    RouteInfo routeInfo = routeIterator.next();
                                                    // gateway comes from the first default route whose
                                                    // gateway is IPv4; if none exists it stays null.
                                                    if (routeInfo.isDefaultRoute() && (routeInfo.getGateway() instanceof Inet4Address)) {
                                                        defaultRoute = routeInfo;
                                                        break;
                                                    }
                                                }
                                                if (defaultRoute != null) {
                                                    InetAddress gateway = defaultRoute.getGateway();
                                                    if (gateway != null) {
                                                        gatewayAddress = gateway.getHostAddress();
                                                    }
                                                }
                                            }
                                        }
                                        // The SSID is normalised. A quoted "\"Home\"" becomes
                                        // Home, an unquoted non-blank name is kept, and "<unknown
                                        // ssid>" or a blank one becomes null. The length check
                                        // matters: a lone quote character both starts and ends
                                        // with a quote, and substring(1, 0) would throw.
                                        String ssid = connectionInfo.getSSID();
                                        if (ssid == null) {
                                            ssid = "";
                                        }
                                        String ssidValue;
                                        if (ssid.equals("<unknown ssid>")) {
                                            ssidValue = null;
                                        } else if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                                            ssidValue = ssid.substring(1, ssid.length() - 1);
                                            Intrinsics.checkNotNullExpressionValue(ssidValue, "substring(...)");
                                        } else {
                                            ssidValue = StringsKt.isBlank(ssid) ? null : ssid;
                                        }
                                        String bssid = connectionInfo.getBSSID();
                                        // A null BSSID and that exact fixed value are both
                                        // reported as null.
                                        String bssidValue = bssid == null || bssid.equals("02:00:00:00:00:00") ? null : bssid;
                                        int linkSpeed = connectionInfo.getLinkSpeed();
                                        // Speeds and frequency of zero or below become null; rssi
                                        // is passed through unchanged, including negative values.
                                        Integer linkSpeedValue = linkSpeed <= 0 ? null : Integer.valueOf(linkSpeed);
                                        int sdkInt = Build.VERSION.SDK_INT;
                                        Integer txSpeed;
                                        // The transmit and receive link speeds are read only from
                                        // API 29 and are null before that.
                                        if (sdkInt >= 29) {
                                            int txLinkSpeedMbps = connectionInfo.getTxLinkSpeedMbps();
                                            txSpeed = txLinkSpeedMbps <= 0 ? null : Integer.valueOf(txLinkSpeedMbps);
                                        } else {
                                            txSpeed = null;
                                        }
                                        Integer rxSpeed;
                                        if (sdkInt >= 29) {
                                            int rxLinkSpeedMbps = connectionInfo.getRxLinkSpeedMbps();
                                            rxSpeed = rxLinkSpeedMbps <= 0 ? null : Integer.valueOf(rxLinkSpeedMbps);
                                        } else {
                                            rxSpeed = null;
                                        }
                                        int frequency = connectionInfo.getFrequency();
                                        Integer frequencyValue = frequency <= 0 ? null : Integer.valueOf(frequency);
                                        // standard is the raw integer from getWifiStandard,
                                        // present only from API 30.
                                        Integer standard = sdkInt >= 30 ? Integer.valueOf(connectionInfo.getWifiStandard()) : null;
                                        // The connected map always has these 11 keys, and any of
                                        // them except connected and rssi may be null.
                                        result = MapsKt.mapOf(new Pair("connected", Boolean.TRUE), new Pair("ssid", ssidValue), new Pair("bssid", bssidValue), new Pair("rssi", Integer.valueOf(connectionInfo.getRssi())), new Pair("linkSpeed", linkSpeedValue), new Pair("txSpeed", txSpeed), new Pair("rxSpeed", rxSpeed), new Pair("frequency", frequencyValue), new Pair("standard", standard), new Pair("ip", hostAddress), new Pair("gateway", gatewayAddress));
                                    }
                                }
                            } catch (SecurityException ignored) {
                            }
                        }
                    }
                    completion.success(result);
                    return;
                }
                case "missingDrivePermissions": {
                    PermissionRequester requester = mainActivity.driveRequester;
                    if (requester == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("drive");
                        throw null;
                    }
                    // These lists must stay the same as those in requestDrivePermissions, or the
                    // two calls will disagree about what is missing.
                    ArrayList requiredPermissions = CollectionsKt.arrayListOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
                    int sdkInt = Build.VERSION.SDK_INT;
                    if (sdkInt >= 33) {
                        requiredPermissions.add("android.permission.NEARBY_WIFI_DEVICES");
                    }
                    Pair requiredEntry = new Pair("required", requester.missingPermissions(requiredPermissions));
                    PermissionRequester optionalRequester = mainActivity.driveRequester;
                    if (optionalRequester == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("drive");
                        throw null;
                    }
                    ArrayList optionalPermissions = CollectionsKt.arrayListOf("android.permission.READ_PHONE_STATE");
                    if (sdkInt >= 33) {
                        optionalPermissions.add("android.permission.POST_NOTIFICATIONS");
                    }
                    Pair[] entries = new Pair[2];
                    entries[0] = requiredEntry;
                    entries[1] = new Pair("optional", optionalRequester.missingPermissions(optionalPermissions));
                    // The answer is a map with "required" and "optional" keys, each holding the
                    // missing entries of its group; an empty list means that group is fully
                    // granted.
                    completion.success(MapsKt.mapOf(entries));
                    return;
                }
                case "stop":
                    // stop always answers true, whatever stopSensing did.
                    mainActivity.stopSensing();
                    completion.success(Boolean.TRUE);
                    return;
                case "start": {
                    // stopSensing runs first. Then a fresh RTT ranger (API 28+), Wi-Fi scanner,
                    // BLE scanner, cell poller and compass listener are created and stored on the
                    // activity, overwriting earlier references. samplesHub must be set, or the
                    // first read that finds it null throws.
                    mainActivity.stopSensing();
                    int sdkInt = Build.VERSION.SDK_INT;
                    if (sdkInt >= 28) {
                        EventHub rttHub = mainActivity.samplesHub;
                        if (rttHub == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("hub");
                            throw null;
                        }
                        // Below API 28 this block is skipped and mainActivity.rttRanger keeps
                        // whatever it already held.
                        RttRanger rttRanger = new RttRanger(mainActivity, rttHub);
                        WifiRttManager rttManager = rttRanger.rttManager;
                        // The ranger is dropped when RTT is missing or unavailable, so
                        // rttRanger ends up null on such devices.
                        if (rttManager == null || !rttManager.isAvailable()) {
                            rttRanger = null;
                        }
                        if (rttRanger != null) {
                            // Polling starts by posting pollTask to the ranger's handler, at most
                            // once, because enabled is set first.
                            if (!rttRanger.enabled && rttRanger.rttManager != null) {
                                rttRanger.enabled = true;
                                rttRanger.handler.post(rttRanger.pollTask);
                            }
                        }
                        mainActivity.rttRanger = rttRanger;
                    }
                    EventHub wifiHub = mainActivity.samplesHub;
                    if (wifiHub == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("hub");
                        throw null;
                    }
                    WifiScanner wifiScanner = new WifiScanner(mainActivity, wifiHub);
                    // The result handler must be attached before the receiver is registered and
                    // the first scan is posted below.
                    wifiScanner.setResultHandler(new ResultHandler(0, mainActivity));
                    if (!wifiScanner.running) {
                        wifiScanner.running = true;
                        // The receiver listens for scan-result broadcasts; the scan runnable
                        // posted next starts the scanning.
                        mainActivity.registerReceiver(wifiScanner.receiver, new IntentFilter("android.net.wifi.SCAN_RESULTS"));
                        wifiScanner.handler.post(wifiScanner.scanRunnable);
                    }
                    mainActivity.wifiScanner = wifiScanner;
                    EventHub bleHub = mainActivity.samplesHub;
                    if (bleHub == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("hub");
                        throw null;
                    }
                    BleScanner bleScanner = new BleScanner(mainActivity, bleHub);
                    // BLE scanning needs a Bluetooth service, an enabled adapter and a non-null LE
                    // scanner. If any is missing, the scanner is still stored with scanning false.
                    if (!bleScanner.scanning) {
                        Object bluetoothService = mainActivity.getSystemService("bluetooth");
                        BluetoothManager bluetoothManager = bluetoothService instanceof BluetoothManager ? (BluetoothManager) bluetoothService : null;
                        if (bluetoothManager != null) {
                            BluetoothAdapter adapter = bluetoothManager.getAdapter();
                            if (adapter != null && adapter.isEnabled()) {
                                BluetoothLeScanner bluetoothLeScanner = adapter.getBluetoothLeScanner();
                                if (bluetoothLeScanner != null) {
                                    bleScanner.scanner = bluetoothLeScanner;
                                    // Settings favour the most results: low latency, every match,
                                    // aggressive matching and the maximum number of
                                    // advertisements.
                                    ScanSettings.Builder builder = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                                    builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                                    builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
                                    builder.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
                                    // The two ApiHelper builder calls run only on API 26 and
                                    // later.
                                    if (sdkInt >= 26) {
                                        ApiHelper.disableLegacyScan(builder);
                                        ApiHelper.useAllPhys(builder);
                                    }
                                    ScanSettings settings = builder.build();
                                    try {
                                        BluetoothLeScanner scanner = bleScanner.scanner;
                                        if (scanner != null) {
                                            // The empty filter list means no filtering. A
                                            // SecurityException leaves scanning false, and start
                                            // still answers true.
                                            scanner.startScan(emptyList, settings, bleScanner.callback);
                                        }
                                        bleScanner.scanning = true;
                                    } catch (SecurityException ignored) {
                                        bleScanner.scanning = false;
                                    }
                                }
                            }
                        }
                    }
                    mainActivity.bluetoothScanner = bleScanner;
                    EventHub cellHub = mainActivity.samplesHub;
                    if (cellHub == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("hub");
                        throw null;
                    }
                    UpdateHandler cellPoller = new UpdateHandler(mainActivity, cellHub);
                    // Cell polling starts only when the poller has a telephony manager; without
                    // one it is stored but idle.
                    if (!cellPoller.running && cellPoller.telephonyManager != null) {
                        cellPoller.running = true;
                        cellPoller.handler.post(cellPoller.task);
                    }
                    mainActivity.cellPoller = cellPoller;
                    EventHub compassHub = mainActivity.samplesHub;
                    if (compassHub == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("hub");
                        throw null;
                    }
                    MagnetometerListener magnetometerListener = new MagnetometerListener(mainActivity, compassHub);
                    if (!magnetometerListener.active) {
                        Sensor sensor = magnetometerListener.sensor;
                        // Without a magnetic sensor the listener is stored but not registered.
                        // active holds what registerListener returned.
                        if (sensor != null) {
                            SensorManager sensorManager = magnetometerListener.sensorManager;
                            // Registration uses SENSOR_DELAY_GAME; a missing sensor manager leaves
                            // active false.
                            magnetometerListener.active = sensorManager != null ? sensorManager.registerListener(magnetometerListener, sensor, SensorManager.SENSOR_DELAY_GAME) : false;
                        }
                    }
                    mainActivity.compassListener = magnetometerListener;
                    // start answers true whether or not each sensor source actually began.
                    completion.success(Boolean.TRUE);
                    return;
                }
                case "stopDeadReckoning": {
                    SensorPoseTracker sensorPoseTracker = mainActivity.poseListener;
                    // The tracker is unregistered only when it is running, but poseListener is
                    // cleared either way, so a later resetOrigin has nothing to reset.
                    if (sensorPoseTracker != null && sensorPoseTracker.running) {
                        sensorPoseTracker.running = false;
                        SensorManager sensorManager = sensorPoseTracker.sensorManager;
                        if (sensorManager != null) {
                            sensorManager.unregisterListener(sensorPoseTracker);
                        }
                    }
                    mainActivity.poseListener = null;
                    completion.success(Boolean.TRUE);
                    return;
                }
                case "clearFog":
                    // clearFog uses an empty array rather than null, so readers of fogPoints never
                    // see null from this path.
                    renderState.fogPoints = new float[0];
                    completion.success(Boolean.TRUE);
                    return;
                case "arAvailability": {
                    // Both install-related results map to needsInstall. Every other value,
                    // including transient or unknown checks, falls to unknown. The answer is the
                    // enum constant's name, such as "needsInstall".
                    ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(mainActivity);
                    ArAvailability arAvailability;
                    switch (availability) {
                        case SUPPORTED_INSTALLED:
                            arAvailability = ArAvailability.supported;
                            break;
                        case SUPPORTED_APK_TOO_OLD:
                        case SUPPORTED_NOT_INSTALLED:
                            arAvailability = ArAvailability.needsInstall;
                            break;
                        case UNSUPPORTED_DEVICE_NOT_CAPABLE:
                            arAvailability = ArAvailability.unsupportedDevice;
                            break;
                        default:
                            arAvailability = ArAvailability.unknown;
                            break;
                    }
                    completion.success(arAvailability.name());
                    return;
                }
                case "setFogPoints": {
                    Object arguments = call.arguments;
                    // Only a double array is accepted. Any other argument leaves fogPoints
                    // unchanged, but the call still answers true.
                    double[] values = arguments instanceof double[] ? (double[]) arguments : null;
                    if (values != null) {
                        int length = values.length;
                        float[] points = new float[length];
                        for (int index = 0; index < length; index++) {
                            // Each double is narrowed to float. Example: [1.5, 2.25] becomes
                            // {1.5f, 2.25f}, but values that need more than float precision are
                            // rounded.
                            points[index] = (float) values[index];
                        }
                        renderState.fogPoints = points;
                    }
                    completion.success(Boolean.TRUE);
                    return;
                }
                case "missingPermissions":
                    // The answer is the activity's current list of missing permissions, with no
                    // dialog.
                    completion.success(mainActivity.requiredPermissions());
                    return;
                case "requestPermissions": {
                    // With nothing missing, the shared empty list is answered. With a request
                    // already pending, the current missing list is answered at once. Otherwise the
                    // dialog opens and the Completion waits in permissionCallback.
                    ArrayList missingPermissions = mainActivity.requiredPermissions();
                    if (missingPermissions.isEmpty()) {
                        completion.success(emptyList);
                        return;
                    } else if (mainActivity.permissionCallback != null) {
                        completion.success(missingPermissions);
                        return;
                    } else {
                        // awaitingPermissions is cleared here, while requestDrivePermissions sets
                        // it to its required list.
                        mainActivity.awaitingPermissions = null;
                        mainActivity.permissionCallback = completion;
                        IoUtil.requestPermissions(mainActivity, (String[]) missingPermissions.toArray(new String[0]), mainActivity.permissionRequestCode);
                        return;
                    }
                }
                default:
                    break;
            }
        }
        // Reached for a null name or any name none of the three switches handled.
        completion.notImplemented();
    }

    @Override
    public final void onKeyEventHandled(Object message) {
        // The nested cast expects this object's target to be another handler whose own target is
        // an InstallStatusHandler.
        MethodChannelHandler methodChannelHandler = (MethodChannelHandler) this.target;
        boolean handled = false;
        // A null message, or a JSON object without a boolean "handled", yields false. Only
        // JSONException is caught and logged, and the flag is forwarded in every case.
        if (message != null) {
            try {
                handled = ((JSONObject) message).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((InstallStatusHandler) methodChannelHandler.target).onKeyEventHandled(handled);
    }
}
