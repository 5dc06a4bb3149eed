package com.pelrarex.spectre;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Starts the app as the Dart side would and prints every reply and event. Calls come from
 * -Dcalls, separated by ';', each a method name and optional JSON arguments, e.g.
 * mvn -q test -Dtest=Launcher -Dcalls='deviceInfo; keepScreenOn {"on":true}'
 * A JSON array of numbers is sent as a double[], as Dart sends a Float64List. With -Dgrant=true
 * the launcher also plays the user, allowing each permission request the app makes; with
 * -Ddebuggable=true the app runs as a debuggable build (updateCheck may then name a local server).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void run() throws JSONException {
        if (Boolean.getBoolean("debuggable")) {
            RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        }
        DartSide dart = new DartSide();
        dart.print = true;
        ShadowActivity.PermissionsRequest answered = null;
        for (String line : System.getProperty("calls", "").split(";")) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            int space = line.indexOf(' ');
            String method = space < 0 ? line : line.substring(0, space);
            Object arguments = space < 0 ? null : decode(new JSONTokener(line.substring(space + 1)).nextValue());
            dart.call(method, arguments);
            ShadowActivity.PermissionsRequest request = shadowOf(dart.activity).getLastRequestedPermission();
            if (Boolean.getBoolean("grant") && request != null && request != answered) {
                answered = request;
                shadowOf(dart.activity.getApplication()).grantPermissions(request.requestedPermissions);
                dart.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[request.requestedPermissions.length]);
            }
            dart.settle(Long.getLong("settleMs", 300));
        }
    }

    static Object decode(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONObject object = (JSONObject) json;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, decode(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            double[] values = new double[array.length()];
            for (int i = 0; i < values.length; i++) {
                values[i] = array.getDouble(i);
            }
            return values;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
