package util;

import android.content.Context;

/**
 * The app's event bus: a device screen registers itself as the listener, and
 * {@link #applyContext(Context)} (reached through BaseDjmActivity.applyLocale) hands it a
 * Context on which it runs the layered verification.
 */
public class EventBus {

    /** Implemented by the device screens. */
    public interface EventListener {
        void onCheckPermissions(Context context);
    }

    private static final EventBus INSTANCE = new EventBus();

    private EventBus.EventListener listener;

    private EventBus() {
    }

    public static EventBus getInstance() {
        return INSTANCE;
    }

    /** The screen registered last receives the events. */
    public void register(EventBus.EventListener listener) {
        this.listener = listener;
    }

    /** Drops the listener if it is still this one (a screen that is gone). */
    public void unregister(EventBus.EventListener listener) {
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    public void applyContext(Context context) {
        if (listener != null) {
            listener.onCheckPermissions(context);
        }
    }
}
