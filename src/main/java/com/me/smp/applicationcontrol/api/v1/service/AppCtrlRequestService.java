/*
 * Lists the computers that have raised application requests, and settles those requests for an
 * application group. getRequestedComputers wraps a database lookup in a response bean.
 * deleteRequestedAppsAndAddEvent walks the group's added rules and passes verified and unverified
 * application IDs to a handler chosen by rule type, which deletes the requests. It then records
 * one event per rule, worded by whether the request was accepted or declined and by whether one or
 * several applications were involved. getAppName supplies the application name for
 * single-application event text.
 */
package com.me.smp.applicationcontrol.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.resource.ResourceDataProvider;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.applicationcontrol.api.v1.model.AppGroupBean;
import com.me.smp.applicationcontrol.api.v1.model.AppRulePostBean;
import com.me.smp.applicationcontrol.api.v1.model.RequestComputerBean;
import com.me.smp.applicationcontrol.api.v1.model.RequestComputerListBean;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.service.application.AppCtrlApplicationFactory;
import com.me.smp.applicationcontrol.core.util.AppCtrlDBUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlReqDBUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppCtrlRequestService {

	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");

	/**
	 * The filters are handed to the lookup in a different order, with rule type and application
	 * first and then customer and group; the bean only wraps the returned list.
	 */
	public RequestComputerListBean getRequestedComputers(Long customerID, Long customGrpID, Integer applicationRuleType, Long applicationID, Integer requestType, Integer isVerified) {
		List<RequestComputerBean> computerList = new AppCtrlReqDBUtil().getRequestedComputerList(applicationRuleType, applicationID, customerID, customGrpID, requestType, isVerified);
		RequestComputerListBean requestedCompBean = new RequestComputerListBean();
		requestedCompBean.setComputers(computerList);
		return requestedCompBean;
	}

	/**
	 * Returns a map with the handler results for the verified and unverified lists, under the keys
	 * "verifiedAppIDs" and "unVerifiedAppIDs". Each rule's result replaces the previous one under
	 * the same key, so the map keeps the values from the last rule that had such IDs. Any
	 * exception stops the loop and is logged, and the map as built so far is returned.
	 */
	public HashMap deleteRequestedAppsAndAddEvent(Long customerID, AppGroupBean appGroupBean, Integer requestType, Boolean isAcceptReq) {
		HashMap result = new HashMap();
		try {
			String appGroupName = appGroupBean.getAppGroupName();
			// The group's default resource is the custom group whose requests are deleted and
			// whose name appears in every event.
			Long customGrpID = appGroupBean.getDefaultGroupResource().getResourceID();
			String cgName = ResourceDataProvider.getResourceName(customGrpID);
			String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
			// Rule type names are loaded once and reused for each rule's event text.
			Map<Integer, String> appRuleTypes = new AppCtrlDBUtil().getAppRuleTypeNames();
			for (AppRulePostBean appRulesBean : appGroupBean.getAddedRules()) {
				Integer applicationRuleType = appRulesBean.getAppRuleType();
				String ruleName = appRuleTypes.get(applicationRuleType);
				List<Long> verifiedAppIDs = appRulesBean.getVerifiedAppRepoIDs();
				List<Long> unVerifiedAppIDs = appRulesBean.getUnVerifiedAppRepoIDs();
				if (!verifiedAppIDs.isEmpty()) {
					// Verified and unverified IDs go through separate calls that differ only in
					// the vendor certification constant passed.
					result.put("verifiedAppIDs", AppCtrlApplicationFactory.getObjByRuleType(applicationRuleType).deleteRequestedApps(applicationRuleType, verifiedAppIDs, customGrpID, customerID, requestType, AppCtrlConstants.CERTIFIED_VENDOR));
				}
				if (!unVerifiedAppIDs.isEmpty()) {
					result.put("unVerifiedAppIDs", AppCtrlApplicationFactory.getObjByRuleType(applicationRuleType).deleteRequestedApps(applicationRuleType, unVerifiedAppIDs, customGrpID, customerID, requestType, AppCtrlConstants.UNCERTIFIED_VENDOR));
				}
				// Counts both lists together. For example, two verified and one unverified give 3,
				// and when accepting this logs the multiple-request message with
				// "3@@@ruleName@@@appGroupName@@@cgName". A rule with no IDs gives 0 and logs no
				// event.
				int appSize = verifiedAppIDs.size() + unVerifiedAppIDs.size();
				Long appID = null;
				String i18NArgs = "";
				// Event log arguments are joined with "@@@"
				if (appSize == 1) {
					// With exactly one ID, it sits in whichever list is non-empty.
					appID = !verifiedAppIDs.isEmpty() ? verifiedAppIDs.get(0) : unVerifiedAppIDs.get(0);
					// Accept events use one event ID and include the application group name.
					// Decline events use the other ID, leave out the application group and place
					// the custom group name before the rule name.
					if (isAcceptReq) {
						i18NArgs = getAppName(appID, applicationRuleType) + "@@@" + ruleName + "@@@" + appGroupName + "@@@" + cgName;
						DCEventLogUtil.getInstance().addEvent(30213, loginName, null, "acp.eventlog.single.request.allowed.success", i18NArgs, true, customerID);

					} else {
						i18NArgs = getAppName(appID, applicationRuleType) + "@@@" + cgName + "@@@" + ruleName;
						DCEventLogUtil.getInstance().addEvent(30212, loginName, null, "acp.eventlog.single.request.decline.success", i18NArgs, true, customerID);
					}
				} else if (appSize > 1) {
					if (isAcceptReq) {
						i18NArgs = appSize + "@@@" + ruleName + "@@@" + appGroupName + "@@@" + cgName;
						DCEventLogUtil.getInstance().addEvent(30213, loginName, null, "acp.eventlog.multiple.request.allowed.success", i18NArgs, true, customerID);
					} else {
						i18NArgs = appSize + "@@@" + cgName + "@@@" + ruleName;
						DCEventLogUtil.getInstance().addEvent(30212, loginName, null, "acp.eventlog.multiple.request.decline.success", i18NArgs, true, customerID);
					}
				}

			}
		} catch (Exception e) {
			appCtrlLogger.log(Level.SEVERE, "Exception Occurred While deleting requested App", e);
		}
		return result;
	}

	private String getAppName(Long appID, Integer appRuleType) {
		SelectQuery selectQuery = null;
		String tableName = null;
		String appNameCol = null;
		try {
			appCtrlLogger.log(Level.INFO, "getAppName invoked for appID {0} and RuleType {1}", new Object[] {appID, appRuleType});
			// The rule type decides which table and name column are read. Each query selects the
			// ID along with the name so that the first matching row's name can be read back.
			switch (appRuleType) {
			// store app rule
			case 9:
				selectQuery = new SelectQueryImpl(Table.getTable("StoreAppRepo"));
				selectQuery.setCriteria(new Criteria(Column.getColumn("StoreAppRepo", "STOREAPP_ID"), appID, 0));
				selectQuery.addSelectColumn(Column.getColumn("StoreAppRepo", "STOREAPP_ID"));
				selectQuery.addSelectColumn(Column.getColumn("StoreAppRepo", "DISPLAY_NAME"));
				tableName = "StoreAppRepo";
				appNameCol = "DISPLAY_NAME";
				break;
			// vendor rule
			case 2:
				// For vendor rules the ID is a vendor ID, so the join links the vendor's product
				// rows to their details. The name returned is that of the first matched product,
				// not of the vendor.
				Criteria joinCriteria = new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), Column.getColumn("ACPProductDetails", "PRODUCT_ID"), 0);
				joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"), appID, 0));
				selectQuery = new SelectQueryImpl(Table.getTable("ACPProductVendorRel"));
				selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", joinCriteria, 2));
				selectQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_ID"));
				selectQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"));
				tableName = "ACPProductDetails";
				appNameCol = "PRODUCT_NAME";
				break;
			// file hash rule
			case 4:
				selectQuery = new SelectQueryImpl(Table.getTable("ACPFileHashDetails"));
				selectQuery.setCriteria(new Criteria(Column.getColumn("ACPFileHashDetails", "FILE_HASH_ID"), appID, 0));
				selectQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "FILE_HASH_ID"));
				selectQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "FILE_NAME"));
				tableName = "ACPFileHashDetails";
				appNameCol = "FILE_NAME";
				break;
			default:
				break;
			}
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			// Any exception from the query or from reading the first value is logged below and an
			// empty string is returned, which then stands as the application name in the event
			// text.
			return dataObject.getFirstValue(tableName, appNameCol).toString();
		} catch (Exception e) {
			appCtrlLogger.log(Level.SEVERE, "Exception Occurred While getting application name", e);
		}
		return "";
	}
}
