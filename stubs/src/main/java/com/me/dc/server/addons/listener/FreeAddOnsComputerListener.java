/* Stand-in for the host's add-on listener told about modified computers (the host server is not available). */
package com.me.dc.server.addons.listener;

public interface FreeAddOnsComputerListener {

    void computersModified(Long[] resourceIds);
}
