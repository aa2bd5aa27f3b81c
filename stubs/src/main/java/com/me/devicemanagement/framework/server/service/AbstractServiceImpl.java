/* Stand-in for the host's service base class: the host creates a module service, then starts it (create = synchronousCreate; start = synchronousStart then asynchronousStart) (the host server is not available). */
package com.me.devicemanagement.framework.server.service;

import com.adventnet.persistence.DataObject;

public abstract class AbstractServiceImpl {

    public void create(DataObject serviceDO) throws Exception {
        synchronousCreate(serviceDO);
    }

    public void start() throws Exception {
        synchronousStart();
        asynchronousStart();
    }

    public void synchronousCreate(DataObject serviceDO) throws Exception {
    }

    public void synchronousDestroy() throws Exception {
    }

    public void synchronousStart() throws Exception {
    }

    public void asynchronousStart() throws Exception {
    }

    public void synchronousStop() throws Exception {
    }
}
