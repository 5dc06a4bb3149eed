// Stand-in for the Flutter host's method-call result.
package app.async;

public interface Completion {
    void success(Object result);

    void notImplemented();
}
