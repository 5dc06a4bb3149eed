// Stand-in for the Flutter host's key-event reply handler: receives the Dart side's JSON reply.
package keys;

public interface KeyEventListener {
    void onKeyEventHandled(Object reply);
}
