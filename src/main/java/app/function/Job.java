package app.function;

/** A piece of background work. */
public interface Job {
    Object execute();
}
