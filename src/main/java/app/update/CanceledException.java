package app.update;

import java.io.IOException;

/**
 * Thrown when a download is canceled.
 */
public final class CanceledException extends IOException {
    /**
     * The message is always "canceled". As an IOException it passes through I/O code paths.
     */
    public CanceledException() {
        super("canceled");
    }
}
