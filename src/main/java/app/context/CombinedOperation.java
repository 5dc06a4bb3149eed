/*
 * Folds context elements in one of two ways, chosen by kind. Kind 0 builds a comma-separated
 * string of the elements. Any other kind adds an element into a context so that each key appears
 * at most once. When the context holds a continuation interceptor, that interceptor is kept
 * outermost.
 */
package app.context;

import app.function.FoldOperation;

import kotlin.jvm.internal.Intrinsics;

public final class CombinedOperation implements FoldOperation {
    public final int kind;

    public CombinedOperation(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object combine(Object acc, Object element) {
        switch (this.kind) {
            case 0:
                String joined = (String) acc;
                Element next = (Element) element;
                Intrinsics.checkNotNullParameter(joined, "acc");
                // The first element starts the string with no separator, so folding A and then B
                // from an empty string gives "A, B".
                if (joined.length() == 0) {
                    return next.toString();
                }
                return joined + ", " + next;
            default:
                CoroutineContext ctx = (CoroutineContext) acc;
                Element elem = (Element) element;
                Intrinsics.checkNotNullParameter(ctx, "acc");
                // Any existing element with the same key is dropped first, so the new element
                // replaces it instead of appearing twice.
                CoroutineContext removed = ctx.minusKey(elem.getKey());
                EmptyContext emptyContext = EmptyContext.INSTANCE;
                if (removed != emptyContext) {
                    InterceptorKey interceptorKey = InterceptorKey.INSTANCE;
                    ContinuationInterceptor interceptor = (ContinuationInterceptor) removed.get(interceptorKey);
                    if (interceptor == null) {
                        return new CombinedContext(elem, removed);
                    }
                    // the interceptor is kept as the outermost element
                    CoroutineContext minusKey = removed.minusKey(interceptorKey);
                    return minusKey == emptyContext ? new CombinedContext(interceptor, elem) : new CombinedContext(interceptor, new CombinedContext(elem, minusKey));
                }
                // Nothing else remained in the context, so the element alone is the result.
                return elem;
        }
    }
}
