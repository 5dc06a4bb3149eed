package app.util;

import android.app.Activity;
import android.content.Context;

import androidx.core.content.ContextCompat;

import app.context.CombinedOperation;
import app.context.CoroutineContext;
import app.context.Element;
import app.context.EmptyContext;
import app.context.Key;
import app.function.Job;
import app.task.TaskThread;

import kotlin.collections.CollectionsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/** Small shared helpers for permissions, streams, threads and contexts. */
public abstract class IoUtil {

    public static int permissionState(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    /** Copies until the end of input and returns the number of bytes copied. */
    public static long copyStream(InputStream input, OutputStream output) {
        return ByteStreamsKt.copyTo(input, output, 8192);
    }

    /** Closes the stream; a failure to close is added to cause as suppressed. */
    public static void closeFinally(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }

    public static List listOf(Object element) {
        return CollectionsKt.listOf(element);
    }

    /** Runs the job once on a new thread of the given name. */
    public static TaskThread runAsync(String name, Job job) {
        TaskThread thread = new TaskThread(job);
        thread.setName(name);
        thread.start();
        return thread;
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static CoroutineContext plusContexts(CoroutineContext context, CoroutineContext added) {
        return added == EmptyContext.INSTANCE ? context : (CoroutineContext) added.fold(context, new CombinedOperation(1));
    }

    public static CoroutineContext minusKeyFrom(Element element, Key key) {
        return Intrinsics.areEqual(element.getKey(), key) ? EmptyContext.INSTANCE : element;
    }
}
