package com.me.smp.applicationcontrol.api.v1.controller;

import com.adventnet.sym.server.SyMLogger;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.server.factory.smp.AppCtrlAPIFactory;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.filehandling.AppCtrlCollnFileHandling;
import com.me.smp.applicationcontrol.core.util.AppCtrlLicenseUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlPolicyCollectionUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Internal entry points of the AppCtrl API factory, not REST. Most methods log failures and return
 * a default instead of throwing.
 */
public class AppCtrlInternalController implements AppCtrlAPIFactory {

	private Logger logger = Logger.getLogger("AppCtrlLogger");
	private String sourceClass = AppCtrlInternalController.class.getName();

	@Override
	public Boolean deleteAppCtrlPolicy(List<Long> policyIDs, Long customerID, String policyType) {
		// FALSE is returned when the delete throws. The log names invokeAppCtrlTaskExecutor, not
		// this method.
		Boolean status = Boolean.FALSE;
		try {
			status = new AppCtrlPolicyCollectionUtil().deleteAppCtrlPolicy(policyIDs, customerID, policyType);
		} catch(Exception e) {
			SyMLogger.error(logger, sourceClass, "invokeAppCtrlTaskExecutor", "Exception while deleteAppCtrlPolicy of AppCtrl config ::"+policyIDs, e);
		}
		return status;
	}

	@Override
	public void generateACMetaData(Long customerID, Long collectionID, int osType,HashMap<String, List<Long>> domainResourceMap, Integer targetType, Integer applyType,Integer platFormID,Integer configId,int targetResourceType) {
		try {
			new AppCtrlCollnFileHandling().generateACMetaData(customerID, collectionID, osType, domainResourceMap, targetType, applyType, platFormID, configId, targetResourceType);
		} catch (SyMException e) {
			SyMLogger.error(logger, sourceClass, "invokeAppCtrlTaskExecutor", "Exception while generateACMetaData of AppCtrl config ::", e);
		}
		
	}

	@Override
	public void changeAppCtrlSchedulerState(boolean status) {
		// Applies the same on or off state to every task in SCHEDULE_TASKS. A failure part-way
		// leaves the earlier tasks already changed.
		for(String task:AppCtrlConstants.SCHEDULE_TASKS)
        {
			DCApiFactoryProvider.getSchedulerAPI().setSchedulerState(status, task);
        }
		
	}

	@Override
	public void modifyAgentSettings(String mode) {
		new AppCtrlLicenseUtil().modifyAgentSettings(mode);
	}

	@Override
	public Properties getServerInfo() {
		Properties properties = new Properties();
		// The help path is relative, with no host.
		properties.put("help.url", "application-control/help");
		return properties;
	}
}
