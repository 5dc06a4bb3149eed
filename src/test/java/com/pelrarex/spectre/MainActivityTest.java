/*
 * Starts MainActivity through DartSide and checks the control channel: deviceInfo replies with a
 * map whose model and brand match Build, and an unknown method gets the not-implemented marker.
 */
package com.pelrarex.spectre;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void controlChannelAnswersOnceStarted() {
        DartSide dart = new DartSide();
        Map info = (Map) dart.call("deviceInfo", null);
        assertEquals(Build.MODEL, info.get("model"));
        assertEquals(Build.BRAND, info.get("brand"));
        assertEquals(DartSide.NOT_IMPLEMENTED, dart.call("noSuchMethod", null));
    }
}
