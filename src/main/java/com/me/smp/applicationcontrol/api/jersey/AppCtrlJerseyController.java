/*
 * Gathers the application control REST controller classes into one list for the server to publish.
 * Each call builds a new list of the same nine classes in a fixed order, and nothing else is
 * computed or cached.
 */
package com.me.smp.applicationcontrol.api.jersey;

import com.me.smp.applicationcontrol.api.v1.controller.AppConfigDeployController;
import com.me.smp.applicationcontrol.api.v1.controller.AppCtrlAPIController;
import com.me.smp.applicationcontrol.api.v1.controller.AppCtrlAdvController;
import com.me.smp.applicationcontrol.api.v1.controller.AppCtrlGrayListController;
import com.me.smp.applicationcontrol.api.v1.controller.AppCtrlIntegrationController;
import com.me.smp.applicationcontrol.api.v1.controller.AppCtrlRequestController;
import com.me.smp.applicationcontrol.api.v1.controller.AppCtrlTemporaryAccessController;
import com.me.smp.applicationcontrol.api.v1.controller.AppRepoAPIController;
import com.me.smp.applicationcontrol.api.v1.controller.DiscoveryRemediationController;

import java.util.Arrays;
import java.util.List;

/**
 * The Application Control REST controllers that the server publishes under its API path.
 */
public class AppCtrlJerseyController {

    /**
     * Returns class objects, not instances, so creating the controllers is left to whoever
     * registers them.
     */
    public static List<Class<?>> getAppCtrlJerseyControllers() {
        // Arrays.asList gives a fixed-size list, so add or remove on the result throws
        // UnsupportedOperationException.
        return Arrays.asList(AppCtrlAPIController.class, AppCtrlAdvController.class, AppConfigDeployController.class,
                AppCtrlGrayListController.class, AppCtrlRequestController.class, AppCtrlTemporaryAccessController.class,
                DiscoveryRemediationController.class, AppCtrlIntegrationController.class, AppRepoAPIController.class);
    }
}
