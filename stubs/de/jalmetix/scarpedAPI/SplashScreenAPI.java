// Stand-in for the engine's SplashScreenAPI: the start-up sequence (ScarpedApplication.startup()) reports its steps
// here as events, which the splash screen's thread takes one by one with the blocking waitForSplashEvent().
package de.jalmetix.scarpedAPI;

import java.util.ArrayDeque;

public class SplashScreenAPI {

    public enum EventType {
        SplashMessage,
        SplashProgress,
        SplashGLThreadCallback,
        SplashImage,
        SplashWarn,
        SplashError,
        SplashFinished
    }

    private static final class Event {
        final EventType type;
        final String message;
        final Runnable glCallback;

        Event(EventType type, String message, Runnable glCallback) {
            this.type = type;
            this.message = message;
            this.glCallback = glCallback;
        }
    }

    private final ArrayDeque<Event> events = new ArrayDeque<>();
    private final ArrayDeque<Runnable> glCallbacks = new ArrayDeque<>();
    private float progress;
    private boolean finished;
    private String lastMessage = "";

    SplashScreenAPI() {
    }

    public synchronized float getProgress() {
        return progress;
    }

    /**
     * Blocks until the start-up sequence reports its next event. Once the sequence has finished and every event has
     * been taken, each further call answers SplashFinished at once.
     */
    public synchronized EventType waitForSplashEvent() {
        while (events.isEmpty()) {
            if (finished) {
                return EventType.SplashFinished;
            }
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException("Interrupted while waiting for the start-up", e);
            }
        }
        Event event = events.poll();
        if (event.message != null) {
            lastMessage = event.message;
        }
        if (event.glCallback != null) {
            glCallbacks.add(event.glCallback);
        }
        return event.type;
    }

    /** The message of the last SplashMessage, SplashWarn or SplashError event taken. */
    public synchronized String getLastMessage() {
        return lastMessage;
    }

    /** Runs the work that the last SplashGLThreadCallback event handed to the caller's (GL) thread. */
    public void executeOpenGLThreadCallback() {
        Runnable callback;
        synchronized (this) {
            callback = glCallbacks.poll();
        }
        if (callback != null) {
            callback.run();
        }
    }

    // Called by the start-up sequence.

    synchronized void message(String text) {
        post(new Event(EventType.SplashMessage, text, null));
    }

    synchronized void error(String text) {
        post(new Event(EventType.SplashError, text, null));
    }

    synchronized void progress(float value) {
        progress = value;
        post(new Event(EventType.SplashProgress, null, null));
    }

    synchronized void glThreadCallback(Runnable callback) {
        post(new Event(EventType.SplashGLThreadCallback, null, callback));
    }

    synchronized void finished() {
        finished = true;
        post(new Event(EventType.SplashFinished, null, null));
    }

    private void post(Event event) {
        events.add(event);
        notifyAll();
    }
}
