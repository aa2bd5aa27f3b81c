/* Stand-in for the host's computer/domain (SoM) event hub (the host server is not available): it keeps the
 * registered listeners and hands them the events the host raises through invokeListeners; no computer
 * discovery runs here, so nothing raises SoM events by itself. */
package com.adventnet.sym.server.admin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.me.devicemanagement.framework.server.admin.SoMEvent;

public class SoMHandler {

    private static final Logger LOGGER = Logger.getLogger(SoMHandler.class.getName());
    private static final SoMHandler INSTANCE = new SoMHandler();

    private final List<AbstractSoMListenerImpl> listeners = new CopyOnWriteArrayList<>();

    public static SoMHandler getInstance() {
        return INSTANCE;
    }

    public void addSoMListener(AbstractSoMListenerImpl listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
            LOGGER.log(Level.INFO, "SoM listener registered: {0}", listener.getClass().getName());
        }
    }

    /** The host's call after computers or domains change, e.g. invokeListeners(AbstractSoMListenerImpl::computersAdded, events). */
    public void invokeListeners(BiConsumer<AbstractSoMListenerImpl, SoMEvent[]> callback, SoMEvent... events) {
        for (AbstractSoMListenerImpl listener : listeners) {
            try {
                callback.accept(listener, events);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "SoM listener failed: " + listener.getClass().getName(), e);
            }
        }
    }
}
