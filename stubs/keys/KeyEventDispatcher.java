// Stand-in for the Flutter host's key-event dispatcher: offers an event to its handlers and
// passes an event that none handled on to the view.
package keys;

import android.view.KeyEvent;
import android.view.View;

import ar.InstallStatusHandler;
import ar.KeyEventHandler;
import ar.PendingKeyEvent;

public final class KeyEventDispatcher {
    public final KeyEventHandler[] handlers;
    public final View view;

    public KeyEventDispatcher(KeyEventHandler[] handlers, View view) {
        this.handlers = handlers;
        this.view = view;
    }

    /** Offers the event to every handler, each with its own reply callback. */
    public void offer(KeyEvent event) {
        PendingKeyEvent pending = new PendingKeyEvent(this, event);
        for (KeyEventHandler handler : handlers) {
            handler.onKeyEvent(event, new InstallStatusHandler(pending));
        }
    }

    /** Passes an event that no handler took on to the view. */
    public void redispatch(KeyEvent event) {
        view.dispatchKeyEvent(event);
    }
}
