/*
 * Keeps a list of Handlers per id; post sends each handler its own copy of the message, which it
 * handles later on its own looper.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands each posted message to every handler registered for its id.
 */
public final class MessageBus {

    private static final MessageBus INSTANCE = new MessageBus();

    private final Map<Integer, List<Handler>> handlers = new HashMap<>();

    public static MessageBus getInstance() {
        return INSTANCE;
    }

    public synchronized void register(int what, Handler handler) {
        List<Handler> list = handlers.get(what);
        if (list == null) {
            list = new ArrayList<>();
            handlers.put(what, list);
        }
        // A handler registered twice gets every message twice, and nothing ever removes an entry.
        list.add(handler);
    }

    public synchronized void post(int what, Message msg) {
        List<Handler> list = handlers.get(what);
        if (list == null) {
            return;
        }
        for (Handler handler : list) {
            // Each handler needs its own Message because one Message can be queued only once. The
            // copy keeps msg's own what, not the key.
            handler.sendMessage(Message.obtain(msg));
        }
    }
}
