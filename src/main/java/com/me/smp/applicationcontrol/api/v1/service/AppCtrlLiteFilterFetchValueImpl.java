/*
 * Builds the option lists for named filters in application control screens. fetchValuesForFilter
 * switches on the filter name, calls one private builder for it, and wraps the returned list and a
 * localized label in a DCLiteFilter. Most builders pair fixed codes with I18N labels. Event types
 * come from the AppCtrlEventTypes table, rule types from AppGroupService, and associated custom
 * groups from a policy query narrowed by customer and by the login ID. Some builders catch their
 * own failures and return whatever they gathered. Exceptions that reach the dispatcher are logged
 * and turned into a DCLiteFilter built from the name alone.
 */
package com.me.smp.applicationcontrol.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.v1.model.DCLiteFilter;
import com.me.dc.common.api.v1.model.DCLiteFilterValue;
import com.me.dc.common.api.v1.service.DCLiteFilterFetchValue;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.applicationcontrol.api.v1.model.AppRuleTypeListBean;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.dataprovider.RBCAQueryProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MultivaluedMap;

/**
 *
 * This class fetches the values for the filters.
 */
public class AppCtrlLiteFilterFetchValueImpl implements DCLiteFilterFetchValue {
    /**
     * Class name used with each method's sourceMethod string as the prefix of every log message in
     * this class.
     */
    private static String sourceClass = AppCtrlLiteFilterFetchValueImpl.class.getName();
    private static Logger logger = Logger.getLogger(sourceClass);

    /**
     * This method will get the values for the filter based on the filterName.
     *
     * @param filterName name of the filter.
     * @param dcUser     the requesting user.
     * @param paramMap   Map containing any required parameters for fetching the values.
     * @return DCLiteFilter
     */
    @Override
    public DCLiteFilter fetchValuesForFilter(String filterName, DCUser dcUser, MultivaluedMap paramMap) {
        String sourceMethod = "fetchValuesForFilter";
        // paramMap is read before the try block, so a null map ends in a NullPointerException
        // instead of the name-only fallback. The first element of the "customerID" entry is cast
        // to Long. A value of another type throws ClassCastException, which the catch below turns
        // into the fallback filter.
        List customerIDList = (List) paramMap.get("customerID");
        // A missing or empty customerID list gives null. Only the associatedCGFilter branch uses
        // this value.
        Long customerID = (customerIDList != null && !customerIDList.isEmpty()) ? (Long) customerIDList.get(0) : null;
        try {
            // A null filterName makes the String switch throw NullPointerException inside the try,
            // so it is logged and the fallback is returned with a null name.
            switch (filterName) {
                case "eventTypeFilter":
                    // false adds no criteria, so every row of AppCtrlEventTypes becomes an option.
                    List<DCLiteFilterValue> eventTypeFilterList = fetchEventTypeFilter(false);
                    return new DCLiteFilter(filterName, filterName, I18N.getMsg("xml.report.Event_Type"), eventTypeFilterList);
                case "ruleTypeFilter":
                    List<DCLiteFilterValue> ruleTypeFilterList = fetchRuleTypeList();
                    return new DCLiteFilter(filterName, filterName, I18N.getMsg("smp.appctrl.common.rule_type"), ruleTypeFilterList);
                case "appGroupFilter":
                    List<DCLiteFilterValue> appGroupFilterValue = fetchAppGroupTypeList();
                    return new DCLiteFilter(filterName, filterName, I18N.getMsg("smp.common.group_type"), appGroupFilterValue);
                case "flexibilityFilter":
                    List<DCLiteFilterValue> flexibilityFilterValue = fetchFlexibilityTypeList();
                    return new DCLiteFilter(filterName, filterName, I18N.getMsg("smp.appctrl.apppolicy.flexibility"), flexibilityFilterValue);
                case "scanStatusFilter":
                    List<DCLiteFilterValue> scanStatusFilter = scanStatusList();
                    return new DCLiteFilter(filterName, filterName, I18N.getMsg("dc.patch.xml.Last_Scan_Status"), scanStatusFilter);
                case "policyStatusFilter":
                    List<DCLiteFilterValue> policyStatusFilter = policyStatusList();
                    return new DCLiteFilter(filterName, filterName, I18N.getMsg("smp.appctrl.deployment.policy_status"), policyStatusFilter);
                case "blackGreyFilter":
                    // true narrows the same event type query to the blacklist-blocked and
                    // greylist-blocked rows.
                    List<DCLiteFilterValue> blackGreyFilter = fetchEventTypeFilter(true);
                    return new DCLiteFilter(filterName, filterName, I18N.getMsg("smp.appctrl.report.top_black_grey_executables"), blackGreyFilter);
                case "timePeriodFilter":
                    List<DCLiteFilterValue> timePeriodFilter = fetchTimePeriodFilters();
                    return new DCLiteFilter(filterName, filterName, I18N.getMsg("smp.appctrl.report.period_filter"), timePeriodFilter);
                // Both vendor filter names fall through to one list of certified and uncertified
                // options, under the vendor status label.
                case "isVerifiedVendorFilter":
                case "associatedVendorFilter":
                    List<DCLiteFilterValue> isVerifiedVendorFilter = getIsVerifiedVendorFilters();
                    return new DCLiteFilter(filterName, filterName, I18N.getMsg("smp.appctrl.vendor.vendor_status"), isVerifiedVendorFilter);
                case "deploymentStatusFilter":
                    List<DCLiteFilterValue> deploymentStatus = fetchDeploymentStatusList();
                    return new DCLiteFilter(filterName, filterName, I18N.getMsg("smp.appctrl.apppolicy.flexibility"), deploymentStatus);
                case "associationFilter":
                    List<DCLiteFilterValue> filterStatus = fetchAssociationTypeFilter();
                    return new DCLiteFilter(filterName, filterName, I18N.getMsg("smp.appctrl.apppolicy.flexibility"), filterStatus);
                case "tempAccessFilter":
                    List<DCLiteFilterValue> taFilterStatus = fetchTAStatusTypeFilter();
                    return new DCLiteFilter(filterName, filterName, I18N.getMsg("smp.appctrl.ta.ta_status"), taFilterStatus);
                case "tempAccessExpiryFilter":
                    List<DCLiteFilterValue> taFilterExpiry = fetchTAExpiryFilter();
                    return new DCLiteFilter(filterName, filterName, I18N.getMsg("acp.temporaryaccess.expiry.filter"), taFilterExpiry);
                case "associatedCGFilter":
                    // The only branch that uses customerID; it may be null when the request did
                    // not supply one.
                    List<DCLiteFilterValue> associatedCGFilter = fetchAssociatedCG(customerID);
                    return new DCLiteFilter(filterName, filterName, I18N.getMsg("smp.common.status"), associatedCGFilter);
                case "discoveryRemediationFilter":
                    List<DCLiteFilterValue> cgFilter = fetchDiscoveryFilters();
                    return new DCLiteFilter(filterName, filterName, I18N.getMsg("smp.common.status"), cgFilter);
                case "cgWithApplication":
                    List<DCLiteFilterValue> cgAppFilter = fetchCGContainingApplication();
                    return new DCLiteFilter(filterName, filterName, I18N.getMsg("smp.appctrl.cg.application"), cgAppFilter);
                case "platformFilter":
                    List<DCLiteFilterValue> platformList = fetchPlatformTypesFilter();
                    DCLiteFilter filter = new DCLiteFilter(filterName, filterName, I18N.getMsg("dc.som.allSoMComputers.os_platform"), platformList);
                    return filter;
                // An unknown filter name leaves the switch without returning and reaches the
                // name-only filter below.
                default:
                    break;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + ". Exception while fetching values for Filter: " + filterName, ex);
        }
        // Reached for an unknown name or after any exception thrown by a builder; the filter is
        // built from the name alone, with no list passed in.
        return new DCLiteFilter(filterName);
    }

    private List<DCLiteFilterValue> fetchDeploymentStatusList() {
        String sourceMethod = "fetchDeploymentStatusList";
        // I18N.getMsg can throw; the catch keeps whatever was already added. For example, if the
        // second lookup fails, only the code 3 entry is returned.
        List<DCLiteFilterValue> statusFilter = new ArrayList();
        try {
            statusFilter.add(new DCLiteFilterValue(3, I18N.getMsg("dc.db.config.status.in_progress")));
            statusFilter.add(new DCLiteFilterValue(6, I18N.getMsg("dc.db.config.status.succeeded")));
            statusFilter.add(new DCLiteFilterValue(7, I18N.getMsg("dc.db.config.status.failed")));
        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + ". Exception while add data into deployment status filter", e);
        }
        return statusFilter;
    }

    private List<DCLiteFilterValue> getIsVerifiedVendorFilters() {
        String sourceMethod = "getIsVerifiedVendorFilters";
        // Option values are the CERTIFIED_VENDOR and UNCERTIFIED_VENDOR constants, so a selected
        // value matches those constants rather than a literal number.
        List<DCLiteFilterValue> verifiedFilters = new ArrayList();
        try {
            verifiedFilters.add(new DCLiteFilterValue(AppCtrlConstants.CERTIFIED_VENDOR, I18N.getMsg("smp.appctrl.vendor.certified")));
            verifiedFilters.add(new DCLiteFilterValue(AppCtrlConstants.UNCERTIFIED_VENDOR, I18N.getMsg("smp.appctrl.vendor.uncertified")));
        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + ". Exception while add data into verfied vendor filter", e);
        }
        return verifiedFilters;
    }

    private List<DCLiteFilterValue> fetchTimePeriodFilters() {
        String sourceMethod = "fetchTimePeriodFilters";
        // Codes begin at 2 and run to 5, one for each period from last three days to last quarter.
        // A failed label lookup returns the periods added before it.
        List<DCLiteFilterValue> timePeriods = new ArrayList();
        try {
            timePeriods.add(new DCLiteFilterValue(2, I18N.getMsg("smp.appctrl.period.last_three_day")));
            timePeriods.add(new DCLiteFilterValue(3, I18N.getMsg("smp.appctrl.period.last_week")));
            timePeriods.add(new DCLiteFilterValue(4, I18N.getMsg("smp.appctrl.period.last_month")));
            timePeriods.add(new DCLiteFilterValue(5, I18N.getMsg("smp.appctrl.period.last_quarter")));
        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + ". Exception while add data into verfied vendor filter", e);
        }
        return timePeriods;
    }

    /**
     * Unlike the builders above, this one lets I18N exceptions propagate, so a failure makes the
     * dispatcher return the name-only filter. Option values are the strings monitored and
     * unmonitored.
     */
    private List<DCLiteFilterValue> policyStatusList() throws Exception {
        List<DCLiteFilterValue> scanStatusList = new ArrayList();
        scanStatusList.add(new DCLiteFilterValue("monitored", I18N.getMsg("smp.appctrl.deployment.monitored")));
        scanStatusList.add(new DCLiteFilterValue("unmonitored", I18N.getMsg("smp.appctrl.deployment.unmonitored")));
        return scanStatusList;
    }

    /**
     * The fixed codes 226 to 229 are passed through unchanged as option values, labelled failed,
     * in progress, success and not done. Exceptions propagate to the dispatcher.
     */
    private List<DCLiteFilterValue> scanStatusList() throws Exception {
        List<DCLiteFilterValue> scanStatusList = new ArrayList();
        scanStatusList.add(new DCLiteFilterValue(226, I18N.getMsg("smp.appctrl.scanstatus.failed")));
        scanStatusList.add(new DCLiteFilterValue(227, I18N.getMsg("smp.appctrl.scanstatus.inprogress")));
        scanStatusList.add(new DCLiteFilterValue(228, I18N.getMsg("smp.appctrl.scanstatus.success")));
        scanStatusList.add(new DCLiteFilterValue(229, I18N.getMsg("smp.appctrl.scanstatus.notdone")));
        return scanStatusList;
    }

    /**
     * This method will fetch all the event type filters.
     *
     * @param isForBlackAndGrey boolean variable for checking whether fetchEventtypeFilter is used for blackandgrey filter or eventtype filter.
     * @return List
     */
    private List<DCLiteFilterValue> fetchEventTypeFilter(boolean isForBlackAndGrey) {
        String sourceMethod = "fetchEventTypeFilter";
        // Selects all columns of AppCtrlEventTypes, so each returned row carries both
        // EVENT_TYPE_ID and EVENT_TYPE_NAME_I18N.
        SelectQuery selectQuery = new SelectQueryImpl(new Table("AppCtrlEventTypes"));
        DataObject dataObject = null;
        selectQuery.addSelectColumn(Column.getColumn("AppCtrlEventTypes", "*"));
        if (isForBlackAndGrey) {
            Column appCtrlEventType = Column.getColumn("AppCtrlEventTypes", "EVENT_TYPE_ID");
            // The criteria is an or of two matches on EVENT_TYPE_ID, one against the
            // blacklist-blocked constant and one against the greylist-blocked constant. Without
            // the flag no criteria is set.
            Criteria criteria = new Criteria(appCtrlEventType, AppCtrlConstants.APPLICATION_BLACKLIST_BLOCKED, 0);
            criteria = criteria.or(appCtrlEventType, AppCtrlConstants.APPLICATION_GRAYLIST_BLOCKED, 0);
            selectQuery.setCriteria(criteria);
        }
        List<DCLiteFilterValue> ruleTypeList = new ArrayList();
        try {
            // Query or row-reading failures are caught below, so the caller gets the event types
            // read before the failure, or an empty list.
            dataObject = SyMUtil.getPersistence().get(selectQuery);
            Iterator iterator = dataObject.getRows("AppCtrlEventTypes");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                // EVENT_TYPE_ID is cast straight to Long; a value of another type throws and is
                // caught, ending the loop early.
                Long key = (Long) row.get("EVENT_TYPE_ID");
                // The stored column holds a message key, which is resolved to display text. A null
                // column value throws NullPointerException, which is caught like any other
                // failure.
                String value = I18N.getMsg(row.get("EVENT_TYPE_NAME_I18N").toString());
                ruleTypeList.add(new DCLiteFilterValue(key, value));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + ". Exception while fetching values for AppCtrl Event Types", e);
        }
        return ruleTypeList;
    }

    /**
     * This method will fetch all the app rule types.
     *
     * @return List
     */
    private List<DCLiteFilterValue> fetchRuleTypeList() {
        String sourceMethod = "fetchRuleTypeList";
        List<DCLiteFilterValue> ruleTypeList = new ArrayList();
        try {
            // Rule types come from AppGroupService. Each bean's rule type becomes the option value
            // and its rule name the label, used as is without an I18N lookup.
            List<AppRuleTypeListBean> appRuleTypeList = new AppGroupService().getAppRuleTypeList();
            for (AppRuleTypeListBean appRuleBean : appRuleTypeList) {
                ruleTypeList.add(new DCLiteFilterValue(appRuleBean.getAppRuleType(), appRuleBean.getAppRuleName()));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + ". Exception while fetching values for AppCtrl Rule Types", e);
        }
        return ruleTypeList;
    }

    /**
     * This method will fetch all the app group for whitelist and blacklist.
     *
     * @return List
     */
    private List<DCLiteFilterValue> fetchAppGroupTypeList() throws Exception {
        List<DCLiteFilterValue> appGroupList = new ArrayList();
        // Code 0 is labelled whitelist and code 1 blacklist. Exceptions propagate to the
        // dispatcher.
        appGroupList.add(new DCLiteFilterValue(0, I18N.getMsg("smp.appctrl.appgroup.whitelist")));
        appGroupList.add(new DCLiteFilterValue(1, I18N.getMsg("smp.appctrl.appgroup.blacklist")));
        return appGroupList;
    }

    /**
     * This method will fetch flexibility type for audit mode and strict mode.
     */
    private List<DCLiteFilterValue> fetchFlexibilityTypeList() throws Exception {
        List<DCLiteFilterValue> appGroupList = new ArrayList();
        // LOW_FLEXIBILITY is labelled strict mode and HIGH_FLEXIBILITY audit mode.
        appGroupList.add(new DCLiteFilterValue(AppCtrlConstants.LOW_FLEXIBILITY, I18N.getMsg("smp.appctrl.apppolicy.strict_mode")));
        appGroupList.add(new DCLiteFilterValue(AppCtrlConstants.HIGH_FLEXIBILITY, I18N.getMsg("smp.appctrl.apppolicy.audit_mode")));
        return appGroupList;
    }

    private List<DCLiteFilterValue> fetchAssociationTypeFilter() throws Exception {
        List<DCLiteFilterValue> appGroupList = new ArrayList();
        // String keys associated and unAssociated are the option values; their labels reuse the
        // monitored and unmonitored message keys.
        appGroupList.add(new DCLiteFilterValue("associated", I18N.getMsg("smp.appctrl.deployment.monitored")));
        appGroupList.add(new DCLiteFilterValue("unAssociated", I18N.getMsg("smp.appctrl.deployment.unmonitored")));
        return appGroupList;
    }

    private List<DCLiteFilterValue> fetchTAStatusTypeFilter() throws Exception {
        // Uses the same codes 3, 6 and 7 and labels as the deployment status list. Unlike that
        // list, it throws instead of catching lookup failures.
        List<DCLiteFilterValue> taStatusList = new ArrayList();
        taStatusList.add(new DCLiteFilterValue(3, I18N.getMsg("dc.db.config.status.in_progress")));
        taStatusList.add(new DCLiteFilterValue(6, I18N.getMsg("dc.db.config.status.succeeded")));
        taStatusList.add(new DCLiteFilterValue(7, I18N.getMsg("dc.db.config.status.failed")));
        return taStatusList;
    }

    private List<DCLiteFilterValue> fetchTAExpiryFilter() throws Exception {
        List<DCLiteFilterValue> taStatusList = new ArrayList();
        // Values are the TA_EXPIRED, TA_EXPIRING_TODAY and TA_ACTIVE constants, listed in that
        // order.
        taStatusList.add(new DCLiteFilterValue(AppCtrlConstants.TA_EXPIRED, I18N.getMsg("dc.common.EXPIRED")));
        taStatusList.add(new DCLiteFilterValue(AppCtrlConstants.TA_EXPIRING_TODAY, I18N.getMsg("acp.ta.policy.expiring_today")));
        taStatusList.add(new DCLiteFilterValue(AppCtrlConstants.TA_ACTIVE, I18N.getMsg("dc.common.Active")));
        return taStatusList;
    }

    private List<DCLiteFilterValue> fetchDiscoveryFilters() throws Exception {
        String sourceMethod = "fetchAssociatedCG";

        List<DCLiteFilterValue> discoveryFilters = new ArrayList();
        // String keys split local admin entries into remaining and removed. Exceptions propagate
        // to the dispatcher.
        discoveryFilters.add(new DCLiteFilterValue("remainingLocalAdmins", I18N.getMsg("acp.discreme.localadmin_remaining")));
        discoveryFilters.add(new DCLiteFilterValue("removedLocalAdmins", I18N.getMsg("acp.discreme.localadmin_removed")));
        return discoveryFilters;
    }

    private List<DCLiteFilterValue> fetchCGContainingApplication() throws Exception {
        List<DCLiteFilterValue> CGContainingApplication = new ArrayList();
        // Produces a single option with the value request.
        CGContainingApplication.add(new DCLiteFilterValue("request", I18N.getMsg("smp.appctrl.cg.request_app")));
        return CGContainingApplication;
    }

    private List<DCLiteFilterValue> fetchAssociatedCG(Long customerID) throws Exception {
        String sourceMethod = "fetchAssociatedCG";

        // The login ID scopes the group query through RBCAQueryProvider below.
        Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        List<DCLiteFilterValue> associatedCG = new ArrayList();
        // The joins below attach to FilterToCustomGroupRel, so the base query from
        // SMPPolicyDataProvider must already include that table.
        SelectQuery associatedPolicySQ = new SMPPolicyDataProvider().getPolicyCustomGroupAssociationQuery();
        // Inner joins keep only associations whose group resource has a CustomGroup row, and then
        // a Resource row. Associations missing either are dropped.
        associatedPolicySQ.addJoin(new Join("FilterToCustomGroupRel", "CustomGroup", new String[]{"GROUP_RESOURCE_ID"},
                new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        associatedPolicySQ.addJoin(new Join("CustomGroup", "Resource", new String[]{"RESOURCE_ID"},
                new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        // Keeps AppGroup policies whose group resource belongs to the given customer. setCriteria
        // is called before the scope rewrite, so the rewritten query starts from this filter.
        Criteria criteria = new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "AppGroup", 0);
        criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0));
        associatedPolicySQ.setCriteria(criteria);
        // The returned query replaces the local one. Columns and sort are added afterwards, so
        // they apply to the rewritten query.
        associatedPolicySQ = RBCAQueryProvider.getRBCGQueryUsingCG(associatedPolicySQ,
                loginID);
        // All Resource columns are selected so RESOURCE_ID and NAME can be read from the Resource
        // rows of the result.
        associatedPolicySQ.addSelectColumn(Column.getColumn("Resource", "*"));
        // Options come out ordered by group name; the true flag sorts ascending.
        associatedPolicySQ.addSortColumn(new SortColumn("Resource", "NAME", true));

        try {
            // Only DataAccessException is caught here. Other runtime failures, such as a null
            // NAME, propagate to the dispatcher, which then returns the name-only filter.
            DataObject dataObject = SyMUtil.getPersistence().get(associatedPolicySQ);
            // An empty result leaves the list empty rather than failing.
            if (!dataObject.isEmpty()) {
                Iterator itr = dataObject.getRows("Resource");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    // Parsing the string form accepts any numeric column type. For example, a
                    // stored 301 becomes Long 301 as the option value, with the group's NAME as
                    // its label.
                    Long resourceId = Long.parseLong(row.get("RESOURCE_ID").toString());
                    String resourceName = row.get("NAME").toString();
                    associatedCG.add(new DCLiteFilterValue(resourceId, resourceName));
                }
            }
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + ". Exception while fetching values for Associated CG", e);
        }
        return associatedCG;
    }

    private List<DCLiteFilterValue> fetchPlatformTypesFilter() throws Exception {
        List<DCLiteFilterValue> platformList = new ArrayList();
        // Code 1 is labelled Windows and code 2 Mac. Exceptions propagate to the dispatcher.
        platformList.add(new DCLiteFilterValue(1, I18N.getMsg("dc.common.WINDOWS")));
        platformList.add(new DCLiteFilterValue(2, I18N.getMsg("dc.common.MAC")));
        return platformList;
    }
}
