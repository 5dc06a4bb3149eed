// Stand-in for the Flutter host's event-channel stream handler: the Dart side listens and cancels.
package app.events;

public interface EventSink {
    void setListener(EventListener listener);

    void clearListener();
}
