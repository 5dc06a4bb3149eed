/*
 * A context holding exactly one element, itself. Folding applies the operation once with this
 * element. Lookup matches only its own key, and adding or removing is delegated to IoUtil helpers.
 */
package app.context;

import app.util.IoUtil;

import app.function.FoldOperation;

import kotlin.jvm.internal.Intrinsics;

public abstract class ContextElement implements Element {
    /**
     * Fixed at construction; getKey returns it and get compares against it.
     */
    public final Key key;

    @Override
    public final Object fold(Object initial, FoldOperation foldOperation) {
        return foldOperation.combine(initial, this);
    }

    @Override
    public final Key getKey() {
        return this.key;
    }

    public ContextElement(Key key) {
        this.key = key;
    }

    @Override
    public final CoroutineContext plus(CoroutineContext coroutineContext) {
        return IoUtil.plusContexts(this, coroutineContext);
    }

    @Override
    public CoroutineContext minusKey(Key key) {
        return IoUtil.minusKeyFrom(this, key);
    }

    @Override
    public Element get(Key key) {
        Intrinsics.checkNotNullParameter(key, "key");
        // Keys are compared with equals, and any other key gives null.
        if (Intrinsics.areEqual(getKey(), key)) {
            return this;
        }
        return null;
    }
}
