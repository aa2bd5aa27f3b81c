/*
 * Maintains a static registry of app control policy listeners and forwards each policy event to
 * all of them, in registration order, choosing the callback from the operation code.
 */
package com.me.smp.applicationcontrol.core.listeners.policy;

import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class AppPolicyHandler {

    protected static Logger logger = Logger.getLogger("APILogger");
    /**
     * Shared by all instances; unlike AppGroupHandler there is no way here to remove a listener
     * once added, and a duplicate add means duplicate calls.
     */
    protected static List appPolicyListenerList = new ArrayList();

    public void addAppPolicyListener(AppPolicyListener appPolicyListener) {
        appPolicyListenerList.add(appPolicyListener);
    }

    public void invokeAppPolicyListeners(AppPolicyEvent appPolicyEvent, int operation) {
        AppPolicyListener appPolicylistener;
        int length = appPolicyListenerList.size();
        // Codes other than associate, modify and deassociate match no branch and are dropped
        // silently.
        if (operation == AppCtrlConstants.APP_POLICY_ASSOCIATE) {
            for (int i = 0; i < length; i++) {
                appPolicylistener = (AppPolicyListener) appPolicyListenerList.get(i);
                appPolicylistener.associateAppCtrlPolicy(appPolicyEvent);
            }
        } else if (operation == AppCtrlConstants.APP_POLICY_MODIFY) {
            for (int i = 0; i < length; i++) {
                appPolicylistener = (AppPolicyListener) appPolicyListenerList.get(i);
                appPolicylistener.modifyAppCtrlPolicy(appPolicyEvent);
            }
        }else if (operation == AppCtrlConstants.APP_POLICY_DEASSOCIATE) {
            for (int i = 0; i < length; i++) {
                appPolicylistener = (AppPolicyListener) appPolicyListenerList.get(i);
                appPolicylistener.deAssociateAppCtrlPolicy(appPolicyEvent);
            }
        }
    }
}
