package com.pelrarex.spectre.update;

import kotlin.Pair;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.update.ApiHelper;
import app.update.UpdateEvents;

import kotlin.collections.MapsKt;

import kotlin.jvm.internal.Intrinsics;

public final class InstallReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Intent launchIntent;
        String str2;
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        String stringExtra = intent.getStringExtra("android.content.pm.extra.STATUS_MESSAGE");
        // A missing status defaults to 1, PackageInstaller's STATUS_FAILURE, so it is reported as
        // a failure.
        int intExtra = intent.getIntExtra("android.content.pm.extra.STATUS", 1);
        if (intExtra == -1) {
            // the installer needs the user to confirm
            if (Build.VERSION.SDK_INT >= 33) {
                launchIntent = (Intent) ApiHelper.getParcelableIntent(intent);
            } else {
                launchIntent = (Intent) intent.getParcelableExtra("android.intent.extra.INTENT");
            }
            if (launchIntent != null) {
                // A receiver context is not an activity, so starting an activity needs
                // FLAG_ACTIVITY_NEW_TASK.
                context.startActivity(launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            UpdateEvents updateEvents = UpdateEvents.INSTANCE;
            updateEvents.postEvent(MapsKt.mapOf(new Pair("event", "install"), new Pair("status", "prompt")));
        } else if (intExtra == 0) {
        } else {
            // 3 is STATUS_FAILURE_ABORTED and is reported as declined. Every other code is a
            // failure, with "unknown error" when there is no message.
            if (intExtra != 3) {
                UpdateEvents updateEvents2 = UpdateEvents.INSTANCE;
                Pair[] pairArr = new Pair[3];
                pairArr[0] = new Pair("event", "install");
                pairArr[1] = new Pair("status", "failed");
                if (stringExtra != null) {
                    str2 = stringExtra;
                } else {
                    str2 = "unknown error";
                }
                pairArr[2] = new Pair("message", str2);
                updateEvents2.postEvent(MapsKt.mapOf(pairArr));
                return;
            }
            UpdateEvents updateEvents3 = UpdateEvents.INSTANCE;
            updateEvents3.postEvent(MapsKt.mapOf(new Pair("event", "install"), new Pair("status", "declined")));
        }
    }
}
