/*
 * Plugs the application control module into the server's service lifecycle. On create, it adds the
 * module's Jersey controller supplier to the DC API controller loader. On start, it registers a
 * new listener with each platform handler for users, computers, custom groups, app groups and
 * policies, and for customers in SAS or MSP setups. Destroy, asynchronous start and stop do
 * nothing.
 */
package com.me.smp.applicationcontrol.core.service;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.CustomGroupUtil;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMHandler;
import com.me.dc.common.core.DCProvider;
import com.me.devicemanagement.framework.server.authentication.UserListenerHandler;
import com.me.devicemanagement.framework.server.customer.CustomerHandler;
import com.me.devicemanagement.framework.server.service.AbstractServiceImpl;
import com.me.ems.framework.common.core.JerseyControllerLoader;
import com.me.smp.applicationcontrol.api.jersey.AppCtrlJerseyController;
import com.me.smp.applicationcontrol.core.listeners.ApplicationControlCustomerListener;
import com.me.smp.applicationcontrol.core.listeners.appgroup.AppGroupHandler;
import com.me.smp.applicationcontrol.core.listeners.policy.AppPolicyHandler;
import com.me.smp.applicationcontrol.core.service.listenerimpl.AppCtrlAppGroupListenerImpl;
import com.me.smp.applicationcontrol.core.service.listenerimpl.AppCtrlCGListenerImpl;
import com.me.smp.applicationcontrol.core.service.listenerimpl.AppCtrlComputerListenerImpl;
import com.me.smp.applicationcontrol.core.service.listenerimpl.AppCtrlUserListenerImpl;
import com.me.smp.applicationcontrol.core.service.listenerimpl.AppPolicyListenerImpl;

import java.util.function.Supplier;
import java.util.logging.Logger;

public class AppCtrlService extends AbstractServiceImpl {
    private static final Logger LOGGER = Logger.getLogger("AppCtrlLogger");
    private static String sourceClass = AppCtrlService.class.getName();

    /**
     * Passes a method reference rather than a built list, so getAppCtrlJerseyControllers runs only
     * when the loader invokes the supplier.
     */
    @Override
    public void synchronousCreate(DataObject dobj) {
        String sourceMethod = "create";
        // The underscore lines frame the creation message in the log.
        SyMLogger.info(LOGGER, sourceClass, sourceMethod, "_____________________________________________________________________________________________");
        SyMLogger.info(LOGGER, sourceClass, sourceMethod, "Creating App Ctrl Suite Service...");
        SyMLogger.info(LOGGER, sourceClass, sourceMethod, "_____________________________________________________________________________________________");
        // The array holds one supplier, and the raw Supplier type means its result type is not
        // checked here.
        JerseyControllerLoader.getInstance().addControllerClasses(DCProvider.DCAPI, new Supplier[]{AppCtrlJerseyController::getAppCtrlJerseyControllers});
    }

    @Override
    public void synchronousDestroy() {

    }

    /**
     * Registration happens here in synchronousStart, after create. handleOrg runs second and has
     * an empty body.
     */
    @Override
    public void synchronousStart() throws Exception {
        String sourceMethod = "start";
        SyMLogger.info(LOGGER, sourceClass, sourceMethod, "Starting App Ctrl Suite Service...");
        handleSystem();
        handleOrg();

    }

    @Override
    public void asynchronousStart() throws Exception {

    }

    @Override
    public void synchronousStop() throws Exception {

    }

    /**
     * Called from synchronousStart, and all listener registration for the module goes through
     * here.
     */
    public void handleSystem() {
        registerListenersForAppCtrl();
    }

    public void handleOrg() {
    }

    /**
     * Every registration except the customer one is unconditional.
     */
    private void registerListenersForAppCtrl() {
        registerAppCtrlUserListener();
        registerAppCtrlCompListener();
        registerAppCtrlCGListener();
        registerAppCtrlAppGroupListener();
        registerAppCtrlPolicyListener();
        registerAppCtrlCustomerListener();
    }

    /**
     * The listener is added only when CustomerInfoUtil reports SAS or MSP; otherwise nothing is
     * registered or logged.
     */
    private void registerAppCtrlCustomerListener() {
        String sourceMethod = "registerAppCtrlCompListener";
        if (CustomerInfoUtil.isSAS() || CustomerInfoUtil.getInstance().isMSP()) {
            CustomerHandler.getInstance().addCustomerListener(new ApplicationControlCustomerListener());
            SyMLogger.info(LOGGER, sourceClass, sourceMethod, "Added Customer listeners for app ctrl module");
        }

    }

    /**
     * static synchronized locks on the AppCtrlService class, so registrations through these static
     * methods run one at a time. The non-static customer registration does not take that lock.
     */
    private static synchronized void registerAppCtrlCompListener() {
        String sourceMethod = "registerAppCtrlCompListener";
        AppCtrlComputerListenerImpl appCtrlComputerListener = new AppCtrlComputerListenerImpl();
        SoMHandler.getInstance().addSoMListener(appCtrlComputerListener);
        SyMLogger.info(LOGGER, sourceClass, sourceMethod, "Added computer listeners for app ctrl module");
    }

    /**
     * Adds the listener through a static method of CustomGroupUtil, unlike the computer and user
     * handlers, which are reached through getInstance.
     */
    private static synchronized void registerAppCtrlCGListener() {
        String sourceMethod = "registerAppCtrlCGListener";
        AppCtrlCGListenerImpl appCtrlCGListener = new AppCtrlCGListenerImpl();
        CustomGroupUtil.addCustomGroupListener(appCtrlCGListener);
        SyMLogger.info(LOGGER, sourceClass, sourceMethod, "Added Custom Group listeners for app ctrl module");
    }

    private static synchronized void registerAppCtrlAppGroupListener() {
        String sourceMethod = "registerAppCtrlAppGroupListener";
        AppCtrlAppGroupListenerImpl appCtrlAppGroupListener = new AppCtrlAppGroupListenerImpl();
        new AppGroupHandler().addAppGroupListener(appCtrlAppGroupListener);
        SyMLogger.info(LOGGER, sourceClass, sourceMethod, "Added App Group listeners for app ctrl module");
    }

    private static synchronized void registerAppCtrlPolicyListener() {
        String sourceMethod = "registerAppCtrlPolicyListener";
        AppPolicyListenerImpl appCtrlAppGroupListener = new AppPolicyListenerImpl();
        new AppPolicyHandler().addAppPolicyListener(appCtrlAppGroupListener);
        SyMLogger.info(LOGGER, sourceClass, sourceMethod, "Added App Group listeners for app ctrl module");
    }


    /**
     * Runs first in registerListenersForAppCtrl, ahead of the computer, custom group, app group,
     * policy and customer listeners.
     */
    private static synchronized void registerAppCtrlUserListener() {
        String sourceMethod = "registerAppCtrlUserListener";
        AppCtrlUserListenerImpl appCtrlUserListener = new AppCtrlUserListenerImpl();
        UserListenerHandler.getInstance().addUserListener(appCtrlUserListener);
        SyMLogger.info(LOGGER, sourceClass, sourceMethod, "Added user listeners for app ctrl module");
    }
}
