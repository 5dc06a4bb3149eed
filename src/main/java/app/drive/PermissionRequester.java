package app.drive;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import app.util.IoUtil;

import com.pelrarex.spectre.drive.DriveService;

import java.util.ArrayList;
import java.util.List;

/** Permission look-ups and drive commands on behalf of the activity. */
public final class PermissionRequester {
    public final Activity activity;

    public PermissionRequester(Activity activity) {
        this.activity = activity;
    }

    /** The permissions of the list that are not granted, in list order. */
    public final ArrayList missingPermissions(List permissions) {
        ArrayList missing = new ArrayList();
        for (Object permission : permissions) {
            if (IoUtil.permissionState(activity, (String) permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    /** Hands the action to the running drive service; false when no drive runs. */
    public final Boolean broadcastAction(String action) {
        if (!DriveService.running) {
            return Boolean.FALSE;
        }
        activity.startService(new Intent(activity, DriveService.class).setAction(action));
        return Boolean.TRUE;
    }
}
