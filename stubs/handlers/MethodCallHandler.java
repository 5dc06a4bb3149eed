// Stand-in for the Flutter host's method-channel handler type.
package handlers;

import app.async.Completion;

public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Completion completion);
}
