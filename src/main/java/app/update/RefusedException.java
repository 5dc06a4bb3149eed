package app.update;

import java.io.IOException;

/** Thrown when a download or its install is refused. */
public final class RefusedException extends IOException {
    /**
     * The message is posted as the event's message when a download or install is refused.
     */
    public RefusedException(String message) {
        super(message);
    }
}
