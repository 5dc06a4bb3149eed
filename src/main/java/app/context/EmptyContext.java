/*
 * The empty context, as one shared instance. Folding returns the initial value unchanged, and plus
 * returns its argument. minusKey returns the empty context itself and get finds nothing.
 */
package app.context;

import java.io.Serializable;

import app.function.FoldOperation;

import kotlin.jvm.internal.Intrinsics;

public final class EmptyContext implements CoroutineContext, Serializable {
    public static final EmptyContext INSTANCE = new EmptyContext();

    @Override
    public final Object fold(Object initial, FoldOperation foldOperation) {
        // There are no elements, so the operation is never called.
        return initial;
    }

    @Override
    public final CoroutineContext plus(CoroutineContext coroutineContext) {
        Intrinsics.checkNotNullParameter(coroutineContext, "context");
        // Adding to nothing yields the other context itself, so no combined wrapper is made.
        return coroutineContext;
    }

    @Override
    public final int hashCode() {
        // Every empty context hashes the same.
        return 0;
    }

    @Override
    public final CoroutineContext minusKey(Key key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return this;
    }

    @Override
    public final Element get(Key key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return null;
    }

    @Override
    public final String toString() {
        return "EmptyCoroutineContext";
    }
}
