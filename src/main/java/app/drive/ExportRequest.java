package app.drive;

import android.app.Activity;
import android.content.Intent;

import app.async.Completion;

import java.io.File;

/** A file waiting to be saved where the user picks; MainActivity.onActivityResult finishes it. */
public final class ExportRequest {
    public final Activity activity;
    public Completion completion;
    public File file;

    public ExportRequest(Activity activity) {
        this.activity = activity;
    }

    /** The file at path, or null for a null path or no such file. */
    public final File resolveFile(String path) {
        if (path == null) {
            return null;
        }
        File candidate = new File(path);
        return candidate.isFile() ? candidate : null;
    }

    public final void saveFile(String path, String mime, Completion completion) {
        File source = resolveFile(path);
        if (source == null) {
            completion.success(Boolean.FALSE);
            return;
        }
        this.completion = completion;
        this.file = source;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mime == null ? "application/octet-stream" : mime)
                .putExtra(Intent.EXTRA_TITLE, source.getName());
        activity.startActivityForResult(intent, 4712);
    }
}
