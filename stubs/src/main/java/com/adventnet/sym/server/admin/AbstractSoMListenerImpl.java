/* Stand-in for the host's computer/domain (SoM) listener base class (the host server is not available):
 * empty callbacks that a registered listener overrides; SoMHandler keeps the registered listeners. */
package com.adventnet.sym.server.admin;

import com.me.devicemanagement.framework.server.admin.SoMEvent;

public abstract class AbstractSoMListenerImpl {

    public void domainsAdded(SoMEvent[] events) {
    }

    public void domainsManaged(SoMEvent[] events) {
    }

    public void computersAdded(SoMEvent[] events) {
    }

    public void computersDeleted(SoMEvent[] events) {
    }

    public void computersNotManaged(SoMEvent[] events) {
    }
}
