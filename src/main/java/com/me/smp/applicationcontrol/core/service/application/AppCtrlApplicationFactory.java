/*
 * Hands out the application-control handler for a kind of application, either the executable
 * handler or the store-app handler, and each call creates a new instance.
 */
package com.me.smp.applicationcontrol.core.service.application;

import java.util.ArrayList;
import java.util.List;

public final class AppCtrlApplicationFactory {
    public static AppCtrlAppsInterface getExecutableAppObj() {
        return new ExecutableApplication();
    }

    public static AppCtrlAppsInterface getStoreAppObj() {
        return new StoreAppApplication();
    }

    /**
     * Returns a new list with one handler of each kind, executable first, so an operation can be
     * run across both kinds.
     */
    public static List<AppCtrlAppsInterface> getAllImplementation() {
        List<AppCtrlAppsInterface> list = new ArrayList<>();
        list.add(AppCtrlApplicationFactory.getExecutableAppObj());
        list.add(AppCtrlApplicationFactory.getStoreAppObj());
        return list;
    }

    public static AppCtrlAppsInterface getObjByRuleType(Integer appRuleType) {
        // 2: product vendor, 3: executable, 4: file hash, 9: store app
        if(appRuleType.intValue() == 4 ||appRuleType.intValue() == 3 || appRuleType.intValue() == 2) {
            return AppCtrlApplicationFactory.getExecutableAppObj();
        } else if(appRuleType.intValue() == 9) {
            return AppCtrlApplicationFactory.getStoreAppObj();
        }
        // Any rule type other than 2, 3, 4 or 9 ends here with null; a null appRuleType never gets
        // here because intValue() throws first.
        return null;
    }
}
