package ar;

import android.view.KeyEvent;

/**
 * Interface for a key event handler.
 */
public interface KeyEventHandler {
    /**
     * Handles a key event. Be sure to call
     * {@link InstallStatusHandler#onKeyEventHandled(boolean)} on the callback exactly once when the
     * event is handled. If the given event is not for this handler, call the callback with
     * {@code false}. If this handler handles the event, call the callback with {@code true}.
     */
    void onKeyEvent(KeyEvent event, InstallStatusHandler callback);
}
