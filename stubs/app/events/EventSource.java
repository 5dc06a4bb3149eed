// Stand-in for the Flutter host's standard message codec singleton.
package app.events;

public final class EventSource {
    public static final EventSource INSTANCE = new EventSource();
}
