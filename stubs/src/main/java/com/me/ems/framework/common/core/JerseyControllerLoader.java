/* Stand-in for the host's REST controller registry: keeps the controller classes the modules' suppliers give, for the launcher to serve (the host server is not available). */
package com.me.ems.framework.common.core;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JerseyControllerLoader {
    private static final Logger LOGGER = Logger.getLogger(JerseyControllerLoader.class.getName());
    private static final JerseyControllerLoader INSTANCE = new JerseyControllerLoader();
    private final Set<Class<?>> controllerClasses = Collections.synchronizedSet(new LinkedHashSet<>());

    public static JerseyControllerLoader getInstance() {
        return INSTANCE;
    }

    /** Each supplier gives controller classes: a Collection or array of classes, or one class. */
    public void addControllerClasses(Object provider, Supplier[] suppliers) {
        if (suppliers == null) {
            return;
        }
        for (Supplier supplier : suppliers) {
            try {
                addAll(supplier.get());
            } catch (RuntimeException e) {
                LOGGER.log(Level.SEVERE, "Controller supplier failed for " + provider, e);
            }
        }
        LOGGER.log(Level.INFO, "Controller classes for {0}: {1}", new Object[] {provider, controllerClasses});
    }

    /** Launcher wiring: every controller class added so far, in order. */
    public Set<Class<?>> getControllerClasses() {
        synchronized (controllerClasses) {
            return new LinkedHashSet<>(controllerClasses);
        }
    }

    private void addAll(Object supplied) {
        if (supplied instanceof Class) {
            controllerClasses.add((Class<?>) supplied);
        } else if (supplied instanceof Collection) {
            for (Object item : (Collection<?>) supplied) {
                addAll(item);
            }
        } else if (supplied instanceof Object[]) {
            for (Object item : (Object[]) supplied) {
                addAll(item);
            }
        } else if (supplied != null) {
            LOGGER.log(Level.WARNING, "Not a controller class: {0}", supplied);
        }
    }
}
