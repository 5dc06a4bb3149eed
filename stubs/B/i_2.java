// Stand-in for the Flutter host's key-event dispatcher: offers an event to its handlers and
// passes an event that none handled on to the view.
package B;

import android.view.KeyEvent;
import android.view.View;

import ar.InstallStatusHandler;
import ar.KeyEventHandler;
import ar.PendingKeyEvent;

public final class i_2 {
    public final KeyEventHandler[] b;
    public final View view;

    public i_2(KeyEventHandler[] handlers, View view) {
        this.b = handlers;
        this.view = view;
    }

    /** Offers the event to every handler, each with its own reply callback. */
    public void offer(KeyEvent event) {
        PendingKeyEvent pending = new PendingKeyEvent(this, event);
        for (KeyEventHandler handler : b) {
            handler.onKeyEvent(event, new InstallStatusHandler(pending));
        }
    }

    /** Passes an event that no handler took on to the view. */
    public void d(KeyEvent event) {
        view.dispatchKeyEvent(event);
    }
}
