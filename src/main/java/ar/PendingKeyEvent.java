package ar;

import android.view.KeyEvent;

import B.i_2;

/**
 * Tracks how many key event handlers still have to reply for one key event, and whether any
 * of them handled it.
 */
public final class PendingKeyEvent {
    public final i_2 chain;
    public final KeyEvent event;
    public int remaining;
    public boolean consumed;

    public PendingKeyEvent(i_2 chain, KeyEvent event) {
        this.chain = chain;
        // Starts at the handler count. Each reply decrements it, and zero means every handler has
        // replied.
        this.remaining = ((KeyEventHandler[]) chain.b).length;
        this.consumed = false;
        this.event = event;
    }
  }
