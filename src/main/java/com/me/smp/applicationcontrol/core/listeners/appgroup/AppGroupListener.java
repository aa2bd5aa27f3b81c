package com.me.smp.applicationcontrol.core.listeners.appgroup;

/**
 * Callback contract for app group changes; AppGroupHandler calls one of these methods on each
 * registered listener, chosen by operation code.
 */
public interface AppGroupListener {

    public void createAppGroup(AppGroupEvent customgroupevent);

    public void modifyAppGroup(AppGroupEvent customgroupevent);

    public void deleteAppGroup(AppGroupEvent customgroupevent);

    public void deleteTAAppGroup(AppGroupEvent customgroupevent);
}
