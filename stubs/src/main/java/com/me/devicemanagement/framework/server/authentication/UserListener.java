/* Stand-in for the host's user listener type: what UserListenerHandler.addUserListener takes (the host server is not available). */
package com.me.devicemanagement.framework.server.authentication;

public interface UserListener {
}
