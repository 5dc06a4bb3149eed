/*
 * Receives PackageInstaller status broadcasts and turns them into install events on the
 * UpdateEvents channel. A pending-user-action status launches the installer's confirmation
 * activity and posts a prompt event. Success posts nothing, an abort posts declined, and any other
 * status posts failed together with the status message.
 */
package com.pelrarex.spectre.update;

import kotlin.Pair;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import app.update.ApiHelper;
import app.update.UpdateEvents;

import kotlin.collections.MapsKt;

import kotlin.jvm.internal.Intrinsics;

public final class InstallReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Intent launchIntent;
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        // The message is used only in the failed event.
        String message = intent.getStringExtra("android.content.pm.extra.STATUS_MESSAGE");
        // A missing status defaults to STATUS_FAILURE, so it is reported as a failure.
        int status = intent.getIntExtra("android.content.pm.extra.STATUS", PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // the installer needs the user to confirm
            if (Build.VERSION.SDK_INT >= 33) {
                // From SDK 33 the typed parcelable lookup goes through ApiHelper; earlier levels
                // use the untyped getParcelableExtra.
                launchIntent = (Intent) ApiHelper.getParcelableIntent(intent);
            } else {
                launchIntent = (Intent) intent.getParcelableExtra("android.intent.extra.INTENT");
            }
            if (launchIntent != null) {
                // A receiver's context is not an activity, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                context.startActivity(launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            // The prompt event is posted even when no launch intent was found.
            UpdateEvents.INSTANCE.postEvent(MapsKt.mapOf(new Pair("event", "install"), new Pair("status", "prompt")));
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
        } else {
            // STATUS_FAILURE_ABORTED is reported as declined. Every other code is a failure, with
            // "unknown error" when there is no message.
            if (status != PackageInstaller.STATUS_FAILURE_ABORTED) {
                Pair[] pairArr = new Pair[3];
                pairArr[0] = new Pair("event", "install");
                pairArr[1] = new Pair("status", "failed");
                pairArr[2] = new Pair("message", message != null ? message : "unknown error");
                // With a null message the event carries "unknown error", so the map always has
                // three entries.
                UpdateEvents.INSTANCE.postEvent(MapsKt.mapOf(pairArr));
                return;
            }
            UpdateEvents.INSTANCE.postEvent(MapsKt.mapOf(new Pair("event", "install"), new Pair("status", "declined")));
        }
    }
}
