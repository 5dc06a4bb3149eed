/*
 * The single shared key under which a continuation interceptor is stored.
 */
package app.context;

public final class InterceptorKey implements Key {
    public static final InterceptorKey INSTANCE = new InterceptorKey();
}
