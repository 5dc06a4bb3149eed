package com.pelrarex.spectre;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.async.Completion;

import com.pelrarex.spectre.drive.DriveService;

import handlers.MethodCall;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the Dart side: starts MainActivity through its lifecycle, listens on its event channels,
 * sends control calls and lets the main looper run. Also plays the system's part for services,
 * which Robolectric does not start by itself.
 */
public final class DartSide {
    public static final String NOT_IMPLEMENTED = "<not implemented>";
    public static final String[] EVENT_CHANNELS = {"spectre/samples", "spectre/pose", "spectre/gps", "spectre/update"};

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final Map<String, List<Object>> events = new HashMap<>();
    public ServiceController<DriveService> drive;
    public boolean print;

    public DartSide() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        for (String channel : EVENT_CHANNELS) {
            List<Object> received = new ArrayList<>();
            events.put(channel, received);
            activity.eventChannels.get(channel).setListener(event -> {
                received.add(event);
                if (print) {
                    System.out.println(channel + " event: " + event);
                }
            });
        }
    }

    /** Sends one control call and waits up to two seconds for its reply (null when none came); prints replies if print is set. */
    public Object call(String method, Object arguments) {
        Object[] reply = new Object[1];
        boolean[] replied = new boolean[1];
        activity.methodChannels.get("spectre/control").onMethodCall(new MethodCall(method, arguments), new Completion() {
            @Override
            public void success(Object result) {
                reply[0] = result;
                replied[0] = true;
                if (print) {
                    System.out.println(method + " -> " + result);
                }
            }

            @Override
            public void notImplemented() {
                success(NOT_IMPLEMENTED);
            }
        });
        long end = System.currentTimeMillis() + 2000;
        pump();
        while (!replied[0] && System.currentTimeMillis() < end) {
            sleep(10);
            pump();
        }
        return reply[0];
    }

    /** Runs what is due on the main looper and hands started services their commands. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (drive == null) {
                drive = Robolectric.buildService(DriveService.class, started).create();
            }
            drive.withIntent(started).startCommand(0, 1);
            if (shadowOf(drive.get()).isStoppedBySelf()) {
                drive.destroy();
                drive = null;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits in real time while background work runs, letting the main looper run. */
    public void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            sleep(10);
            pump();
        } while (System.currentTimeMillis() < end);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
