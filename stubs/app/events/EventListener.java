// Stand-in for the Flutter host's event-channel sink: receives each event.
package app.events;

public interface EventListener {
    void onEvent(Object event);
}
