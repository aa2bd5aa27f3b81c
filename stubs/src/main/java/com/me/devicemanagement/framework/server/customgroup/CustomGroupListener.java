/* Stand-in for the host's custom group listener interface (the host server is not available). */
package com.me.devicemanagement.framework.server.customgroup;

public interface CustomGroupListener {
    void customGroupAdded(CustomGroupEvent customGroupEvent);

    void customGroupDeleted(CustomGroupEvent customGroupEvent);

    void customGroupModified(CustomGroupEvent customGroupEvent);
}
