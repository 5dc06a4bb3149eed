/*
 * The contract shared by the empty context and by single elements: fold, combine, remove and look
 * up by key.
 */
package app.context;

import app.function.FoldOperation;

public interface CoroutineContext {
    Object fold(Object initial, FoldOperation foldOperation);

    CoroutineContext plus(CoroutineContext coroutineContext);

    CoroutineContext minusKey(Key key);

    Element get(Key key);
}
