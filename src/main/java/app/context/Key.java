package app.context;

/** Identifies the kind of a context element. */
public interface Key {
}
