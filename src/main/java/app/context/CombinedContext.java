/*
 * A context chain node that pairs one element with the rest of the context; get, fold and minusKey
 * recurse into left until a bare element or the empty context ends the chain.
 */
package app.context;

import app.function.FoldOperation;
import app.util.IoUtil;

/** An element in front of the rest of a context. */
public final class CombinedContext implements CoroutineContext {
    public final Element element;
    public final CoroutineContext left;

    public CombinedContext(Element element, CoroutineContext left) {
        this.element = element;
        this.left = left;
    }

    @Override
    public final Element get(Key key) {
        // A key held by this element shadows the same key further left.
        Element found = element.get(key);
        return found != null ? found : left.get(key);
    }

    @Override
    public final Object fold(Object initial, FoldOperation foldOperation) {
        return foldOperation.combine(left.fold(initial, foldOperation), element);
    }

    @Override
    public final CoroutineContext plus(CoroutineContext coroutineContext) {
        return IoUtil.plusContexts(this, coroutineContext);
    }

    @Override
    public final CoroutineContext minusKey(Key key) {
        if (element.get(key) != null) {
            return left;
        }
        CoroutineContext rest = left.minusKey(key);
        // Left came back unchanged, so the key is absent and this node is reused.
        if (rest == left) {
            return this;
        }
        // Removing left's last element collapses the node to its bare element.
        return rest == EmptyContext.INSTANCE ? element : new CombinedContext(element, rest);
    }

    @Override
    public final String toString() {
        return "[" + fold("", new CombinedOperation(0)) + "]";
    }
}
