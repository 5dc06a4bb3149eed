package ar;

import android.view.KeyEvent;

import keys.KeyEventDispatcher;

/**
 * Tracks how many key event handlers still have to reply for one key event, and whether any
 * of them handled it.
 */
public final class PendingKeyEvent {
    public final KeyEventDispatcher chain;
    public final KeyEvent event;
    public int remaining;
    public boolean consumed;

    public PendingKeyEvent(KeyEventDispatcher chain, KeyEvent event) {
        this.chain = chain;
        // Starts at the handler count. Each reply decrements it, and zero means every handler has
        // replied.
        this.remaining = chain.handlers.length;
        this.consumed = false;
        this.event = event;
    }
  }
