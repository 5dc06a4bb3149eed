package app.ar;

import com.google.ar.core.Session;

/** Holds the shared ARCore session. */
public abstract class ArSessionHolder {
    /**
     * Shared by all callers; null until something assigns a session.
     */
    public static Session session;
}
