package app.context;

/** A context entry; on its own it is also a context. */
public interface Element extends CoroutineContext {
    Key getKey();
}
