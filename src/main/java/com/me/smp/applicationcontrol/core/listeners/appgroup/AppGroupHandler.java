/*
 * Keeps one shared registry of app group listeners and dispatches an event to all of them by
 * operation code. Because the list is static, every instance adds to and fires the same listeners,
 * in registration order.
 */
package com.me.smp.applicationcontrol.core.listeners.appgroup;

import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class AppGroupHandler {

    protected static Logger logger = Logger.getLogger("AppCtrlLogger");
    /**
     * Raw list shared by all instances; adding a listener twice means it is called twice per
     * event, and remove deletes only its first occurrence.
     */
    protected static List appGroupListenerList = new ArrayList();

    public void addAppGroupListener(AppGroupListener appGroupListener) {
        appGroupListenerList.add(appGroupListener);
    }

    public static void removeAppGroupListener(AppGroupListener appGroupListener) {
        appGroupListenerList.remove(appGroupListener);
    }

    public void invokeAppGroupListeners(AppGroupEvent appGroupEvent, int operation) {
        AppGroupListener appGrouplistener;
        // The size is taken once before looping, so a listener registered while an event is being
        // dispatched is not called for that event.
        int length = appGroupListenerList.size();
        // Operation codes matching none of the four constants fall through every branch and no
        // listener is called.
        if (operation == AppCtrlConstants.APP_GROUP_ADDED) {
            for (int i = 0; i < length; i++) {
                appGrouplistener = (AppGroupListener) appGroupListenerList.get(i);
                appGrouplistener.createAppGroup(appGroupEvent);
            }
        } else if (operation == AppCtrlConstants.APP_GROUP_MODIFIED) {
            for (int i = 0; i < length; i++) {
                appGrouplistener = (AppGroupListener) appGroupListenerList.get(i);
                appGrouplistener.modifyAppGroup(appGroupEvent);
            }
        } else if (operation == AppCtrlConstants.APP_GROUP_DELETED) {
            for (int i = 0; i < length; i++) {
                appGrouplistener = (AppGroupListener) appGroupListenerList.get(i);
                appGrouplistener.deleteAppGroup(appGroupEvent);
            }
        } else if (operation == AppCtrlConstants.TA_APP_GROUP_DELETED) {
            for (int i = 0; i < length; i++) {
                appGrouplistener = (AppGroupListener) appGroupListenerList.get(i);
                appGrouplistener.deleteTAAppGroup(appGroupEvent);
            }
        }
    }
}
