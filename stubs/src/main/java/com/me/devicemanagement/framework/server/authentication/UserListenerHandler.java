/* Stand-in for the host's user listener registry: keeps the registered listeners (the host server is not available). */
package com.me.devicemanagement.framework.server.authentication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UserListenerHandler {
    private static final UserListenerHandler INSTANCE = new UserListenerHandler();
    private final List<UserListener> listeners = new CopyOnWriteArrayList<>();

    public static UserListenerHandler getInstance() {
        return INSTANCE;
    }

    public void addUserListener(UserListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
}
