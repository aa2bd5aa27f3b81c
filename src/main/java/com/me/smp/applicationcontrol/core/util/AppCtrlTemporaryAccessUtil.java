/*
 * Manages temporary (just-in-time) application access policies: checking that the logged-in user
 * can see the target computers, listing computers to pick from, saving a policy with its linked
 * rows, reading it back into beans, recording agent deployment status and reporting counts. A save
 * runs through addOrUpdateTemporaryAccess, which stores any changed specific-app groups first and
 * then writes the policy rows; those rows read the group ids from the same beans. A read runs
 * through getTemporaryAccessDetails, which loads every linked row with one query in
 * getTemporaryAccess and then builds the allow and elevate settings from that result. The only
 * shared state is the static logger and class name; updateTAStatus sets the STATUS and
 * APPLIED_TIME values that isTempAccessPolicyDeletable and getExpiringJitPolicyCount later test.
 */
package com.me.smp.applicationcontrol.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.util.DBUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.applicationcontrol.api.v1.model.AppGroupBean;
import com.me.smp.applicationcontrol.api.v1.model.ComputerNameBean;
import com.me.smp.applicationcontrol.api.v1.model.ComputerNameListBean;
import com.me.smp.applicationcontrol.api.v1.model.TemporaryAccessBean;
import com.me.smp.applicationcontrol.api.v1.model.TemporaryAccessSettingsBean;
import com.me.smp.applicationcontrol.api.v1.model.TemporaryAccessSettingsListBean;
import com.me.smp.applicationcontrol.api.v1.service.AppGroupService;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.filehandling.AppCtrlCollnFileHandling;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import com.me.smp.common.dataprovider.ResourceDataProvider;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

/**
 * Has no instance fields, so callers can create a new instance for each call; the two
 * authorization helpers and getTADurationType are static.
 */
public class AppCtrlTemporaryAccessUtil {

    /**
     * Shared by every method in the class, and is also the logger passed to SyMLogger and
     * AppCtrlLogUtil.
     */
    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");

    /**
     * Passed to SyMLogger as the source class so log lines name this class together with the
     * method's sourceMethod string.
     */
    private static String sourceClass = AppCtrlTemporaryAccessUtil.class.getName();

    /**
     * Collects the RESOURCE_ID of each TempAccessToResource row in the given DataObject and hands
     * the list to isComputerAccessibleByLoginId. The method returns normally when the user may see
     * all of those computers and throws DCAPIException when they may not. An empty DataObject, or
     * one with no resource rows, returns without any check.
     */
    public void isComputerAccessibleByTempPolicyDO(DataObject tempPolicyDO, Long customerID) throws DCAPIException
    {

        String sourceMethod="isComputerAccessibleByTempPolicyDO";

        // With an empty DataObject nothing is collected and no authorization query runs.
        if (!tempPolicyDO.isEmpty()) {
            List computers = new ArrayList();
            try {
                Iterator iter = tempPolicyDO.getRows("TempAccessToResource");
                Row row = null;
                while (iter.hasNext()) {
                    row = (Row) iter.next();
                    // Going through toString before parsing accepts whatever numeric type the row
                    // holds. A null RESOURCE_ID throws here and is caught below.
                    computers.add(Long.parseLong(row.get("RESOURCE_ID").toString()));
                }
            } catch (Exception e) {
                // The failure is only logged, so the ids parsed before it are still checked. If
                // none were parsed, the check is skipped.
                SyMLogger.error(appCtrlLogger, sourceClass, sourceMethod, "Exception : ", e);
            }

            // With no computer ids the check is skipped entirely, so no DCAPIException can come
            // from this path.
            if (!computers.isEmpty()) {
                isComputerAccessibleByLoginId(computers, customerID);
            }
        }
    }

    /**
     * Returns normally when the current login may see every id in computerIds, otherwise throws
     * UNAUTHORIZED. A null or non-positive login id, or a user in the All_Managed_Computer role,
     * passes without any query. For other users the ids are checked in batches of 1000, and each
     * batch's count of matching computers must equal its number of distinct ids. Any exception
     * inside, including a database failure, also ends as UNAUTHORIZED.
     */
    public static void isComputerAccessibleByLoginId(List<Long> computerIds, Long customerID) throws DCAPIException {
        String sourceMethod = "isComputerAccessibleByLoginId";
        try {
            // The login id comes from the current request's authentication context, not from a
            // parameter.
            Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            int batchSize = 1000;
            if (loginId != null && loginId > 0) {
                // Users in the All_Managed_Computer role are treated as seeing every computer, so
                // no query runs for them.
                boolean isAdmin = DCCoreUserHandler.isUserInRole(loginId, "All_Managed_Computer");
                if (!isAdmin) {
                    int idxStart = 0;
                    int idxEnd = 0;
                    int resourceCount = 0;
                    // Every batch of computers must be fully visible to the logged-in user
                    while (idxStart < computerIds.size()) {
                        // idxEnd moves forward by batchSize but is capped at the list size. For
                        // 2500 ids the batches are [0,1000), [1000,2000) and [2000,2500).
                        idxEnd = Math.min(idxEnd + batchSize, computerIds.size());
                        // The HashSet removes duplicate ids, so the count comparison below is
                        // against distinct ids. For a batch [5, 5, 7] the set size is 2, and two
                        // visible computers satisfy the check.
                        Set computers = new HashSet(computerIds.subList(idxStart, idxEnd));

                        // Each join below drops resources that lack a ManagedComputer, Computer,
                        // SecurityManagedResource or user-mapping row, so only computers with all
                        // of them are counted.
                        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
                        selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                        selectQuery.addJoin(new Join("Resource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                        selectQuery.addJoin(new Join("Resource", "SecurityManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                        selectQuery.addJoin(new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));

                        // The status, customer and platform filters are the same ones
                        // getManagedComputers uses, so a computer offered for selection there can
                        // pass this check.
                        Criteria crit = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0);
                        crit = crit.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0, false));


                        crit = crit.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM, 8, false));
                        // Only computers mapped to this login id in UserResourceMapping are
                        // counted.
                        crit = crit.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId, 0));
                        // Limits the count to the current batch of ids.
                        crit = crit.and(new Criteria(Column.getColumn("Computer", "RESOURCE_ID"), computers.toArray(), 8));

                        selectQuery.setCriteria(crit);
                        // Selects a count of resource ids rather than rows; DBUtil.getRecordCount
                        // reads that single value.
                        selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID").count());

                        resourceCount = DBUtil.getRecordCount(selectQuery);
                        // A computer that is not managed, belongs to another customer, runs an
                        // unsupported platform or is not mapped to the user lowers the count, and
                        // the whole request is rejected.
                        if (resourceCount != computers.size()) {
                            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
                        }
                        // The next batch starts where this one ended; the loop ends once idxStart
                        // reaches the list size.
                        idxStart = idxEnd;
                    }
                }
            }
        } catch (Exception e) {
            SyMLogger.error(appCtrlLogger, sourceClass, sourceMethod, "Exception : ", e);
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
        }
    }


    /**
     * Builds the list of computers a temporary access policy can target. Results are filtered by
     * customer, supported platform and, when computerStr is not blank, by name. They are sorted by
     * name and paged, and non-admin users only see computers mapped to their login. The method
     * always returns a bean; when nothing matches or an error occurs, its computer list is left
     * unset.
     */
    public ComputerNameListBean getManagedComputers(String computerStr, Long customerID, String startIndex, String limit) {
        String sourceMethod = "getManagedComputers";
        ComputerNameListBean computerNameListBean = new ComputerNameListBean();

        List<ComputerNameBean> resourceList = new ArrayList<>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
            selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            selectQuery.addJoin(new Join("Resource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            selectQuery.addJoin(new Join("Resource", "SecurityManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            Criteria crit = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0);
            crit = crit.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0, false));
            crit = crit.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM, 8, false));
            // A null, empty or whitespace-only search string adds no name filter.
            if (computerStr != null && !computerStr.trim().equalsIgnoreCase("")) {
                crit = crit.and(new Criteria(new Column("Resource", "NAME"), (Object) computerStr, 12, false));
            }
            selectQuery.setCriteria(crit);

            selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("Resource", "NAME"));
            // The RES_ID alias lets the loop below find the ManagedComputer row with a criteria on
            // that alias.
            selectQuery.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID", "RES_ID"));
            selectQuery.addSelectColumn(new Column("ManagedComputer", "FRIENDLY_NAME"));
            // The Computer.RESOURCE_ID alias plays the same role for the Computer row looked up at
            // the platform step.
            selectQuery.addSelectColumn(new Column("Computer", "RESOURCE_ID", "Computer.RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("Computer", "OS_PLATFORM"));
            // Grouping by every selected column leaves one row per distinct combination of those
            // columns, even when the joins produce repeats.
            GroupByClause groupByClause = new GroupByClause(selectQuery.getSelectColumns());
            selectQuery.setGroupByClause(groupByClause);
            selectQuery.addSortColumn(new SortColumn(new Column("Resource", "NAME"), true));
            // By default the range is built from start 0 and 5.
            selectQuery.setRange(new Range(0, 5));
            // The caller's startIndex and limit replace the default only when both are given and
            // limit is above 5. A limit of "3" keeps the default; startIndex "40" with limit "20"
            // uses Range(40, 20). Non-numeric strings throw NumberFormatException, which is caught
            // below and leaves the list empty.
            if (startIndex != null && limit != null && Integer.parseInt(limit) > 5) {
                selectQuery.setRange(new Range(Integer.parseInt(startIndex), Integer.parseInt(limit)));
            }
            Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            if (loginId != null && loginId > 0) {
                boolean isAdmin = DCCoreUserHandler.isUserInRole(loginId, "All_Managed_Computer");
                // Admins in the All_Managed_Computer role skip the user-mapping join and see every
                // matching computer.
                if (!isAdmin) {
                    selectQuery.addJoin(new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                    Criteria cgCriteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId, 0);
                    if (cgCriteria != null) {
                        // The login filter is ANDed onto the criteria already set, so the
                        // customer, platform and name filters still apply.
                        Criteria baseCriteria = selectQuery.getCriteria();
                        if (baseCriteria != null) {
                            baseCriteria = baseCriteria.and(cgCriteria);
                        } else {
                            baseCriteria = cgCriteria;
                        }
                        selectQuery.setCriteria(baseCriteria);
                    }
                }
            }
            // The returned DataObject holds the rows of each joined table separately, so each
            // resource's related rows are looked up by id below.
            DataObject resourceDO = SyMUtil.getPersistence().get(selectQuery);
            if (!resourceDO.isEmpty()) {
                // When the Computer table is absent from the result, the platform id is not set on
                // the beans.
                boolean hasComputerTable = resourceDO.containsTable("Computer");
                Iterator i = resourceDO.getRows("Resource");
                Row r = null;
                while (i.hasNext()) {
                    ComputerNameBean computerNameBean = new ComputerNameBean();
                    r = (Row) i.next();
                    // Matches the ManagedComputer row through its RES_ID alias. A missing row or a
                    // null FRIENDLY_NAME throws and is caught below.
                    Row managedRow = resourceDO.getRow("ManagedComputer", new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID", "RES_ID"), r.get("RESOURCE_ID"), 0));
                    computerNameBean.setComputerID(Long.parseLong(r.get("RESOURCE_ID").toString()));
                    computerNameBean.setComputerName(r.get("NAME").toString());
                    computerNameBean.setFriendlyComputerName(managedRow.get("FRIENDLY_NAME").toString());
                    if (hasComputerTable) {
                        Row computerRow = resourceDO.getRow("Computer", new Criteria(Column.getColumn("Computer", "RESOURCE_ID", "Computer.RESOURCE_ID"), computerNameBean.getComputerID(), 0));
                        computerNameBean.setPlatformID(Integer.parseInt(computerRow.get("OS_PLATFORM").toString()));
                    }
                    resourceList.add(computerNameBean);
                }
                // The list is set only after the loop, so an exception on any row leaves the bean
                // without computers, even for rows already read.
                computerNameListBean.setComputers(resourceList);
            }
        } catch (Exception e) {
            // Errors are only logged, and the caller gets a bean with no computer list.
            SyMLogger.error(appCtrlLogger, sourceClass, sourceMethod, "Exception : ", e);
        }
        return computerNameListBean;
    }

    /**
     * Saves the specific-app groups first and then the policy rows. The policy save reads the
     * group ids from the same beans, so the groups are written before rows that link to them.
     * Returns the policy id from addUpdateTemporaryAccessPolicy; any exception is logged as a
     * warning and rethrown unchanged.
     */
    public Long addOrUpdateTemporaryAccess(Properties temporaryAccessWrapperBean, Boolean isModify, Long customerID) throws Exception
    {
        String sourceMethod = "addOrUpdateTemporaryAccess";
        try {
            addOrUpdateTemporaryAccessAppGroup(temporaryAccessWrapperBean, customerID);
            Long policyId = addUpdateTemporaryAccessPolicy(temporaryAccessWrapperBean, isModify, customerID);
            return policyId;
        } catch (Exception e) {
            SyMLogger.warning(appCtrlLogger, sourceClass, sourceMethod, "JITACCESS:: Exception : ", e);
            throw e;
        }
    }

    /**
     * For each of the allow and elevate settings, when its access type is TA_SPECIFIC_APPS and its
     * group reports modified rules, saves the group with its rules and then regenerates that
     * group's JSON. Groups that are unchanged, or that belong to settings of another type, are not
     * touched.
     */
    private void addOrUpdateTemporaryAccessAppGroup(Properties temporaryAccessWrapperBean, Long customerID) throws Exception
    {
        // Expects a TemporaryAccessSettingsListBean under "accessSettings"; a missing entry makes
        // the getter calls below throw.
        TemporaryAccessSettingsListBean accessSettings = (TemporaryAccessSettingsListBean)temporaryAccessWrapperBean.get("accessSettings");
        Long allowAccessType = accessSettings.getAllowAccessSettings().getJitAccessType();
        Long elevateAccessType = accessSettings.getElevateAccessSettings().getJitAccessType();
        AppGroupService appGroupService = new AppGroupService();
        AppCtrlCollnFileHandling appCtrlCollnFileHandling = new AppCtrlCollnFileHandling();
        if (allowAccessType == AppCtrlConstants.TA_SPECIFIC_APPS && accessSettings.getAllowAccessSettings().getSpecificAppGroup().appRulesModified()) {
            appGroupService.addUpdateAppGroupAndRules(accessSettings.getAllowAccessSettings().getSpecificAppGroup(), customerID);
            // The JSON is generated after the save, using the group id that the bean holds at that
            // point.
            appCtrlCollnFileHandling.generateAppGroupJSON(accessSettings.getAllowAccessSettings().getSpecificAppGroup().getGroupID(), customerID);
        }
        if (elevateAccessType == AppCtrlConstants.TA_SPECIFIC_APPS && accessSettings.getElevateAccessSettings().getSpecificAppGroup().appRulesModified()) {
            appGroupService.addUpdateAppGroupAndRules(accessSettings.getElevateAccessSettings().getSpecificAppGroup(), customerID);
            appCtrlCollnFileHandling.generateAppGroupJSON(accessSettings.getElevateAccessSettings().getSpecificAppGroup().getGroupID(), customerID);
        }
    }

    /**
     * Writes a temporary access policy from the property bag. Keys read are accessSettings,
     * durationType, durationMinutes, durationFrom, durationTo, policyID (when modifying),
     * policyName, description, policyType, platformID, createdUserID, modifiedUserID,
     * tempAccessType, computerID and userID. When modifying, it loads the existing rows for this
     * customer, updates them and returns the policy id, or returns 0 without writing when the
     * policy is not found. When creating, it builds every linked row in one DataObject and adds
     * them together. DataAccessException is logged and rethrown.
     */
    public Long addUpdateTemporaryAccessPolicy(Properties temporaryAccessBeanProperties, Boolean isModify, Long customerID) throws DataAccessException {
        String sourceMethod = "addUpdateTemporaryAccessPolicy";
        Long policyID = 0L;
        Row row= null;

        TemporaryAccessSettingsListBean accessSettings = (TemporaryAccessSettingsListBean)temporaryAccessBeanProperties.get("accessSettings");
        Long allowAccessType = accessSettings.getAllowAccessSettings().getJitAccessType() ;
        Long elevateAccessType = accessSettings.getElevateAccessSettings().getJitAccessType();
        Boolean isAllowBlocklist = accessSettings.getAllowAccessSettings().getIsAllowBlocklist();
        // Both timestamps fall back to Timestamp(0) when durationFrom is absent. Otherwise the
        // strings must be in the yyyy-mm-dd hh:mm:ss[.fff] form that Timestamp.valueOf parses, or
        // IllegalArgumentException is thrown before any write.
        Timestamp durationFrom = temporaryAccessBeanProperties.get("durationFrom") == null ? new Timestamp(0L) : Timestamp.valueOf(temporaryAccessBeanProperties.get("durationFrom").toString());
        Timestamp durationTo = temporaryAccessBeanProperties.get("durationFrom") == null ? new Timestamp(0L) : Timestamp.valueOf(temporaryAccessBeanProperties.get("durationTo").toString());

        try {
            DataObject policyDO = SyMUtil.getPersistence().constructDataObject();
            // One clock reading serves as the expiry base and the created and modified times, so
            // these values agree.
            long currentTime = System.currentTimeMillis();
            String baseTable = "Policy";

            Long policyExpiryTime = 0L;
            // durationType must be present as an Integer; a missing value fails when it is
            // unboxed.
            int tempAccessType = (Integer) temporaryAccessBeanProperties.get("durationType");
            if (policyExpiryTime == 0L) {
                // Fixed-duration type 1 sets the expiry to now plus durationMinutes in
                // milliseconds. For example, 30 minutes at currentTime 1,000,000 gives 1,000,000 +
                // 30×60×1000 = 2,800,000.
                if (tempAccessType == 1) {
                    Long duration = (Long) temporaryAccessBeanProperties.get("durationMinutes");
                    duration = duration * 60 * 1000;
                    policyExpiryTime = currentTime + duration;
                } else if (tempAccessType == 2) {
                    // Window type 2 expires at the end of the window; any other type leaves the
                    // expiry at 0.
                    policyExpiryTime = durationTo.getTime();
                }
            }

            if(isModify) {
                // The inner joins require the TemporaryAccess, status, resource, user and
                // access-detail rows to exist. The app-policy tables use the other join type
                // because they exist only when specific apps are chosen.
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(baseTable));
                selectQuery.addJoin(new Join(baseTable, "TemporaryAccess", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
                selectQuery.addJoin(new Join("TemporaryAccess", "TempAccessStatus", new String[]{"TEMPORARY_ACCESS_ID"}, new String[]{"TEMPORARY_ACCESS_ID"}, 2));
                selectQuery.addJoin(new Join("TemporaryAccess", "TempAccessToResource", new String[]{"TEMPORARY_ACCESS_ID"}, new String[]{"TEMPORARY_ACCESS_ID"}, 2));
                selectQuery.addJoin(new Join("TemporaryAccess", "TempAccessToUser", new String[]{"TEMPORARY_ACCESS_ID"}, new String[]{"TEMPORARY_ACCESS_ID"}, 2));
                selectQuery.addJoin(new Join(baseTable, "ApplicationAccessDetails", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
                selectQuery.addJoin(new Join(baseTable, "ApplicationPolicyDetails", new String[]{"POLICY_ID"}, new String[]{"APP_POLICY_ID"}, 1));
                selectQuery.addJoin(new Join("ApplicationPolicyDetails", "ApplicationPolicyToGroupRel", new String[]{"APP_POLICY_ID"}, new String[]{"APP_POLICY_ID"}, 1));
                selectQuery.addJoin(new Join("Policy", "PolicyToCustomerRel", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
                selectQuery.addSelectColumn(new Column(null, "*"));

                // Matching on customer as well means another customer's policy id yields an empty
                // result, and the method returns 0.
                Criteria criteria = new Criteria(new Column(baseTable, "POLICY_ID"), temporaryAccessBeanProperties.get("policyID"), 0);
                criteria = criteria.and(new Criteria(new Column("PolicyToCustomerRel", "CUSTOMER_ID"), customerID, 0));
                selectQuery.setCriteria(criteria);
                DataObject policyDBDO = SyMUtil.getPersistence().get(selectQuery);

                if(policyDBDO != null && !policyDBDO.isEmpty()) {
                    Row policyRow = policyDBDO.getRow(baseTable);
                    Row temporaryAccessPolicyRow = policyDBDO.getRow("TemporaryAccess");
                    // STATUS 3 is the value updateTAStatus writes for in-progress, so an edited
                    // policy returns to pending deployment.
                    policyRow.set("STATUS", 3);
                    policyRow.set("POLICY_NAME", temporaryAccessBeanProperties.get("policyName"));
                    policyRow.set("DESCRIPTION", temporaryAccessBeanProperties.get("description"));
                    policyRow.set("POLICY_TYPE", temporaryAccessBeanProperties.get("policyType"));
                    policyRow.set("PLATFORM_ID", temporaryAccessBeanProperties.get("platformID"));
                    policyRow.set("MODIFIED_BY", temporaryAccessBeanProperties.get("modifiedUserID"));
                    policyRow.set("MODIFIED_TIME", currentTime);
                    policyDBDO.updateRow(policyRow);
                    temporaryAccessPolicyRow.set("TA_TYPE", temporaryAccessBeanProperties.get("tempAccessType"));
                    temporaryAccessPolicyRow.set("DURATION_TYPE", temporaryAccessBeanProperties.get("durationType"));
                    temporaryAccessPolicyRow.set("DURATION", temporaryAccessBeanProperties.get("durationMinutes") == null ? 0L : temporaryAccessBeanProperties.get("durationMinutes"));
                    temporaryAccessPolicyRow.set("DURATION_FROM_TS", durationFrom);
                    temporaryAccessPolicyRow.set("DURATION_TO_TS", durationTo);
                    temporaryAccessPolicyRow.set("EXPIRY_TIME", policyExpiryTime);
                    temporaryAccessPolicyRow.set("GENERATED_CODE", "");
                    policyDBDO.updateRow(temporaryAccessPolicyRow);

                    // This row still holds the previous access types. They are read just below,
                    // before the new values overwrite them.
                    Row taAllowAppRow = policyDBDO.getRow("ApplicationAccessDetails");
                    // App-policy rows are added here only when at least one setting uses specific
                    // apps; this branch never deletes rows.
                    if (allowAccessType == AppCtrlConstants.TA_SPECIFIC_APPS || elevateAccessType == AppCtrlConstants.TA_SPECIFIC_APPS) {
                        Row applicationPolicyRow = policyDBDO.getRow("ApplicationPolicyDetails");
                        // New rows go into policyDO, not policyDBDO, so the add call after the
                        // branch inserts them while the update call only changes rows loaded from
                        // the database.
                        if (applicationPolicyRow == null) {
                            applicationPolicyRow = new Row("ApplicationPolicyDetails");
                            applicationPolicyRow.set("APP_POLICY_ID", policyRow.get("POLICY_ID"));
                            policyDO.addRow(applicationPolicyRow);
                        }
                        Long oldAllowAccessType = (Long)taAllowAppRow.get("IS_ALLOW_ALL_APPS");
                        Long oldElevateAccessType = (Long)taAllowAppRow.get("IS_SELF_ELEVATION");
                        // A group link is added only when the allow type changes to specific apps.
                        // The lookup by APP_GROUP_ID also keeps an existing link from being
                        // duplicated.
                        if (oldAllowAccessType != AppCtrlConstants.TA_SPECIFIC_APPS && allowAccessType == AppCtrlConstants.TA_SPECIFIC_APPS)
                        {
                            Long accessAppGroupID = accessSettings.getAllowAccessSettings().getSpecificAppGroup().getGroupID();
                            Criteria appgroupCriteria = new Criteria(Column.getColumn("ApplicationPolicyToGroupRel", "APP_GROUP_ID"), accessAppGroupID, 0);
                            Row accessGroupToPolicyRow = policyDBDO.getRow("ApplicationPolicyToGroupRel", appgroupCriteria);
                            if (accessGroupToPolicyRow == null) {
                                accessGroupToPolicyRow = new Row("ApplicationPolicyToGroupRel");
                                accessGroupToPolicyRow.set("APP_POLICY_ID", policyRow.get("POLICY_ID"));
                                accessGroupToPolicyRow.set("APP_GROUP_ID", accessSettings.getAllowAccessSettings().getSpecificAppGroup().getGroupID());
                                policyDO.addRow(accessGroupToPolicyRow);
                            }
                        }
                        // Same rule as the allow setting, applied to the elevate setting's group.
                        if (oldElevateAccessType != AppCtrlConstants.TA_SPECIFIC_APPS && elevateAccessType == AppCtrlConstants.TA_SPECIFIC_APPS)
                        {
                            Long accessAppGroupID = accessSettings.getElevateAccessSettings().getSpecificAppGroup().getGroupID();
                            Criteria appgroupCriteria = new Criteria(Column.getColumn("ApplicationPolicyToGroupRel", "APP_GROUP_ID"), accessAppGroupID, 0);
                            Row elevateGroupToPolicyRow = policyDBDO.getRow("ApplicationPolicyToGroupRel", appgroupCriteria);
                            if (elevateGroupToPolicyRow == null) {
                                elevateGroupToPolicyRow = new Row("ApplicationPolicyToGroupRel");
                                elevateGroupToPolicyRow.set("APP_POLICY_ID", policyRow.get("POLICY_ID"));
                                elevateGroupToPolicyRow.set("APP_GROUP_ID", accessSettings.getElevateAccessSettings().getSpecificAppGroup().getGroupID());
                                policyDO.addRow(elevateGroupToPolicyRow);
                            }
                        }
                    }

                    taAllowAppRow.set("POLICY_ID", policyRow.get("POLICY_ID"));
                    taAllowAppRow.set("IS_ALLOW_ALL_APPS", allowAccessType);
                    taAllowAppRow.set("IS_SELF_ELEVATION", elevateAccessType);
                    // A null or false blocklist flag is stored as 0L and true as 1L;
                    // getTemporaryAccessSettings reads it back as nonzero equals true.
                    taAllowAppRow.set("IS_ALLOW_BLOCKLIST", isAllowBlocklist != null && !isAllowBlocklist.equals(false) ? 1L : 0L);
                    policyDBDO.updateRow(taAllowAppRow);

                    Row taPolicyStatusRow = policyDBDO.getRow("TempAccessStatus");
                    // Resets the agent status text so the edited policy shows as not yet deployed.
                    taPolicyStatusRow.set("IS_AGENT_DEPLOYED_ACCESS", "Yet To Deploy");
                    policyDBDO.updateRow(taPolicyStatusRow);

                    Row taPolicyResourceRow = policyDBDO.getRow("TempAccessToResource");
                    taPolicyResourceRow.set("TEMPORARY_ACCESS_ID", temporaryAccessPolicyRow.get("TEMPORARY_ACCESS_ID"));
                    // Points the policy at the computerID supplied in this request.
                    taPolicyResourceRow.set("RESOURCE_ID", temporaryAccessBeanProperties.get("computerID"));
                    policyDBDO.updateRow(taPolicyResourceRow);

                    Row taPolicyUserRow = policyDBDO.getRow("TempAccessToUser");
                    taPolicyResourceRow.set("TEMPORARY_ACCESS_ID", temporaryAccessPolicyRow.get("TEMPORARY_ACCESS_ID"));
                    taPolicyUserRow.set("USER_RESOURCE_ID", temporaryAccessBeanProperties.get("userID"));
                    policyDBDO.updateRow(taPolicyUserRow);
                    // Writes every row changed in policyDBDO and takes the policy id from the
                    // returned DataObject.
                    policyDBDO = SyMUtil.getPersistence().update(policyDBDO);
                    policyID = (Long)policyDBDO.getFirstRow(baseTable).get("POLICY_ID");
                } else {
                    // Nothing is written when the policy is not found for this customer; the
                    // caller receives 0.
                    return policyID;
                }
            } else {
                // Each linked row below copies POLICY_ID from this new row before anything is
                // saved; the single add call after this branch stores them all together.
                row = new Row(baseTable);
                row.set("POLICY_NAME", temporaryAccessBeanProperties.get("policyName"));
                row.set("DESCRIPTION", temporaryAccessBeanProperties.get("description"));
                row.set("POLICY_TYPE", temporaryAccessBeanProperties.get("policyType"));
                row.set("PLATFORM_ID", temporaryAccessBeanProperties.get("platformID"));
                row.set("CREATED_TIME", currentTime);
                row.set("MODIFIED_TIME", currentTime);
                row.set("MODIFIED_BY", temporaryAccessBeanProperties.get("modifiedUserID"));
                row.set("CREATED_BY", temporaryAccessBeanProperties.get("createdUserID"));
                // New policies start at STATUS 3, the value updateTAStatus uses for in-progress.
                row.set("STATUS", 3);
                policyDO.addRow(row);

                Row policyToCustomerRow = new Row("PolicyToCustomerRel");
                policyToCustomerRow.set("POLICY_ID", row.get("POLICY_ID"));
                policyToCustomerRow.set("CUSTOMER_ID", customerID);
                policyDO.addRow(policyToCustomerRow);

                Row temporaryAccessPolicyRow;
                Row taAppGroupRow;
                // ApplicationPolicyDetails is created only when a setting uses specific apps,
                // followed by one group link for each such setting; allow and elevate can add two
                // links.
                if (allowAccessType == AppCtrlConstants.TA_SPECIFIC_APPS || elevateAccessType == AppCtrlConstants.TA_SPECIFIC_APPS) {
                    taAppGroupRow = new Row("ApplicationPolicyDetails");
                    taAppGroupRow.set("APP_POLICY_ID", row.get("POLICY_ID"));
                    policyDO.addRow(taAppGroupRow);
                    if (allowAccessType == AppCtrlConstants.TA_SPECIFIC_APPS) {
                        taAppGroupRow = new Row("ApplicationPolicyToGroupRel");
                        taAppGroupRow.set("APP_POLICY_ID", row.get("POLICY_ID"));
                        taAppGroupRow.set("APP_GROUP_ID", accessSettings.getAllowAccessSettings().getSpecificAppGroup().getGroupID());
                        policyDO.addRow(taAppGroupRow);
                    }
                    if (elevateAccessType == AppCtrlConstants.TA_SPECIFIC_APPS) {
                        taAppGroupRow = new Row("ApplicationPolicyToGroupRel");
                        taAppGroupRow.set("APP_POLICY_ID", row.get("POLICY_ID"));
                        taAppGroupRow.set("APP_GROUP_ID", accessSettings.getElevateAccessSettings().getSpecificAppGroup().getGroupID());
                        policyDO.addRow(taAppGroupRow);
                    }
                }

                // Its TEMPORARY_ACCESS_ID is copied into the status, resource and user rows below,
                // which ties them to this policy.
                temporaryAccessPolicyRow = new Row("TemporaryAccess");
                temporaryAccessPolicyRow.set("POLICY_ID", row.get("POLICY_ID"));
                temporaryAccessPolicyRow.set("TA_TYPE", temporaryAccessBeanProperties.get("tempAccessType"));
                temporaryAccessPolicyRow.set("DURATION_TYPE", temporaryAccessBeanProperties.get("durationType"));
                // Window-type requests without durationMinutes store a duration of 0.
                temporaryAccessPolicyRow.set("DURATION", temporaryAccessBeanProperties.get("durationMinutes") == null ? 0L : temporaryAccessBeanProperties.get("durationMinutes"));
                temporaryAccessPolicyRow.set("DURATION_FROM_TS", durationFrom);
                temporaryAccessPolicyRow.set("DURATION_TO_TS", durationTo);
                temporaryAccessPolicyRow.set("EXPIRY_TIME", policyExpiryTime);
                temporaryAccessPolicyRow.set("GENERATED_CODE", "");
                temporaryAccessPolicyRow.set("ALLOWED_DEVICES", 0L);
                policyDO.addRow(temporaryAccessPolicyRow);

                Row taAllowAppRow = new Row("ApplicationAccessDetails");
                taAllowAppRow.set("POLICY_ID", row.get("POLICY_ID"));
                taAllowAppRow.set("IS_ALLOW_ALL_APPS", allowAccessType);
                taAllowAppRow.set("IS_SELF_ELEVATION", elevateAccessType);
                taAllowAppRow.set("IS_ALLOW_BLOCKLIST", isAllowBlocklist != null && !isAllowBlocklist.equals(false) ? 1L : 0L);
                policyDO.addRow(taAllowAppRow);

                Row taPolicyStatusRow = new Row("TempAccessStatus");
                taPolicyStatusRow.set("TEMPORARY_ACCESS_ID", temporaryAccessPolicyRow.get("TEMPORARY_ACCESS_ID"));
                taPolicyStatusRow.set("IS_AGENT_DEPLOYED_ACCESS", "Yet To Deploy");
                taPolicyStatusRow.set("REMARKS", "");
                // APPLIED_TIME 0 means never applied. isTempAccessPolicyDeletable tests for a
                // value below 1, and updateTAStatus sets the time on success.
                taPolicyStatusRow.set("APPLIED_TIME", 0);
                policyDO.addRow(taPolicyStatusRow);

                Row taPolicyResourceRow = new Row("TempAccessToResource");
                taPolicyResourceRow.set("TEMPORARY_ACCESS_ID", temporaryAccessPolicyRow.get("TEMPORARY_ACCESS_ID"));
                taPolicyResourceRow.set("RESOURCE_ID", temporaryAccessBeanProperties.get("computerID"));
                policyDO.addRow(taPolicyResourceRow);

                Row taPolicyUserRow = new Row("TempAccessToUser");
                taPolicyUserRow.set("USER_RESOURCE_ID", temporaryAccessBeanProperties.get("userID"));
                taPolicyUserRow.set("TEMPORARY_ACCESS_ID", temporaryAccessPolicyRow.get("TEMPORARY_ACCESS_ID"));
                policyDO.addRow(taPolicyUserRow);
            }
            // On create this inserts the whole policy. On modify it adds only the
            // ApplicationPolicyDetails and group-link rows placed in policyDO above.
            policyDO = SyMUtil.getPersistence().add(policyDO);
            // On modify the id read after the update is kept; on create the id comes from the
            // Policy row in the returned DataObject.
            policyID = isModify ? policyID : (Long) policyDO.getRow(baseTable).get("POLICY_ID");
        } catch (DataAccessException e) {
            SyMLogger.warning(appCtrlLogger, sourceClass, sourceMethod, "Exception : ", e);
            throw e;
        }
        return policyID;
    }

    /**
     * Decides from a prefetched DataObject, such as the one from getTAPolicyResourceDO, whether a
     * policy may be deleted. Returns true when the policy has no TemporaryAccess row or no status
     * row, when its STATUS is 7 or 3 and it was never applied, or when its expiry time has passed.
     * Returns false otherwise, including when any exception occurs.
     */
    public Boolean isTempAccessPolicyDeletable(DataObject policyDO, Long policyID){
        String sourceMethod = "isTempAccessPolicyDeletable";
        // The current time is read once and compared with EXPIRY_TIME at the end.
        Long currentTime = SyMUtil.getCurrentTimeInMillis();

        try{
            Criteria criteria = new Criteria(new Column("TemporaryAccess", "POLICY_ID"), policyID, 0);
            Row temporaryAccessRow = policyDO.getRow("TemporaryAccess", criteria);
            // A policy with no TemporaryAccess row in the DataObject is not treated as temporary
            // access, so nothing here blocks its deletion.
            if(temporaryAccessRow == null) {
                return true;
            }

            // The Policy row must be present; if it is missing, the exception is caught and the
            // method returns false.
            int status = Integer.parseInt(policyDO.getRow("Policy", criteria).get("STATUS").toString());
            Criteria tempAccessCriteria = new Criteria(Column.getColumn("TempAccessStatus", "TEMPORARY_ACCESS_ID"), temporaryAccessRow.get("TEMPORARY_ACCESS_ID"), 0);
            Row tempAccessStatusRow = policyDO.getRow("TempAccessStatus",tempAccessCriteria);
            // Without a status row there is no deployment to protect, so deletion is allowed.
            if(tempAccessStatusRow == null) {
                return true;
            }
            Long appliedTime = tempAccessStatusRow.getLong("APPLIED_TIME");

            // Failed (7) or in-progress (3) policies that were never applied can be deleted
            if((status == 7 || status == 3) && appliedTime < 1L ) {
                return true;
            }

            // Reached for applied or succeeded policies. For example, EXPIRY_TIME 5,000 with
            // current time 6,000 returns true, while an expiry still in the future returns false.
            Long endTime = (Long)temporaryAccessRow.get("EXPIRY_TIME");
            if(currentTime>endTime){
                return true;
            }
        }catch (Exception e){
            // Errors are logged at INFO level and fall through to false, so a failed check keeps
            // the policy.
            AppCtrlLogUtil.addLog(appCtrlLogger, Level.INFO, "JITACCESS::{0}:{1}::Exception while checking if policy is deletable", new Object[]{sourceClass, sourceMethod}, e);
        }
        return false;
    }


    /**
     * Fetches, for the customer, the TA_TYPE 2 policies among the given ids, together with their
     * resource rows, durations, expiry, applied time and status. The selected columns cover what
     * isTempAccessPolicyDeletable reads. An empty DataObject is built first, so a failed query
     * returns that empty object instead of null.
     */
    public DataObject getTAPolicyResourceDO(List<Long> policyId, Long customerId) {
        String sourceMethod = "getTAPolicyResourceDO";
        DataObject dataObject = null;

        try {
            dataObject = SyMUtil.getPersistence().constructDataObject();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Policy"));
            selectQuery.addJoin(new Join("Policy","PolicyToCustomerRel", new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, 2));
            selectQuery.addJoin(new Join("Policy", "TemporaryAccess", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
            selectQuery.addJoin(new Join("TemporaryAccess", "TempAccessToResource",new String[] { "TEMPORARY_ACCESS_ID" }, new String[] { "TEMPORARY_ACCESS_ID" }, 2));
            selectQuery.addJoin(new Join("TemporaryAccess", "TempAccessStatus",new String[] { "TEMPORARY_ACCESS_ID" }, new String[] { "TEMPORARY_ACCESS_ID" }, 2));

            Criteria criteria = new Criteria(Column.getColumn("TemporaryAccess", "TA_TYPE"), 2, 0);
            // Matches any of the given policy ids; ids of other TA types or other customers are
            // left out of the result.
            criteria = criteria.and(new Criteria(Column.getColumn("Policy", "POLICY_ID"), policyId.toArray(), 8));
            criteria= criteria.and(new Criteria(Column.getColumn("PolicyToCustomerRel","CUSTOMER_ID"), customerId, 0));
            selectQuery.setCriteria(criteria);

            // Every TempAccessToResource column is selected so callers get the RESOURCE_ID for
            // each policy.
            selectQuery.addSelectColumn(Column.getColumn("TempAccessToResource","*"));
            selectQuery.addSelectColumn(Column.getColumn("TemporaryAccess","TEMPORARY_ACCESS_ID"));
            selectQuery.addSelectColumn(Column.getColumn("TemporaryAccess", "DURATION_TYPE"));
            selectQuery.addSelectColumn(Column.getColumn("TemporaryAccess", "DURATION_FROM_TS"));
            selectQuery.addSelectColumn(Column.getColumn("TemporaryAccess", "DURATION_TO_TS"));
            selectQuery.addSelectColumn(Column.getColumn("TemporaryAccess","DURATION"));
            selectQuery.addSelectColumn(Column.getColumn("TemporaryAccess","POLICY_ID"));
            selectQuery.addSelectColumn(Column.getColumn("TemporaryAccess","EXPIRY_TIME"));
            selectQuery.addSelectColumn(Column.getColumn("TempAccessStatus","TEMPORARY_ACCESS_ID"));
            selectQuery.addSelectColumn(Column.getColumn("TempAccessStatus","APPLIED_TIME"));
            selectQuery.addSelectColumn(Column.getColumn("Policy","STATUS"));
            selectQuery.addSelectColumn(Column.getColumn("Policy","POLICY_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("Policy","POLICY_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Policy","MODIFIED_TIME"));

            dataObject = SyMUtil.getPersistence().get(selectQuery);

        } catch (DataAccessException ex) {
            // The failure is only logged; the caller receives the empty DataObject built before
            // the query.
            SyMLogger.error(appCtrlLogger, sourceClass, sourceMethod, "Unable to  check No Agent TA Request:", ex);
        }
        return dataObject;
    }

    /**
     * Loads every row of one temporary access policy for the customer in a single query: the
     * policy, its TemporaryAccess, resource, user and status rows, its access details, and its
     * optional app-policy and group rows. The inner joins require the core rows to exist; the
     * other joins let a policy without specific-app groups still load. The result is empty when
     * the id, policy type or customer does not match, and DataAccessException propagates to the
     * caller.
     */
    public DataObject getTemporaryAccess(Long policyID, Long customerID) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Policy"));
        selectQuery.addJoin(new Join("Policy","PolicyToCustomerRel", new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, 2));

        selectQuery.addJoin(new Join("Policy", "TemporaryAccess", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
        selectQuery.addJoin(new Join("TemporaryAccess", "TempAccessToResource",new String[] { "TEMPORARY_ACCESS_ID" }, new String[] { "TEMPORARY_ACCESS_ID" }, 2));
        selectQuery.addJoin(new Join("TemporaryAccess", "TempAccessToUser",new String[] { "TEMPORARY_ACCESS_ID" }, new String[] { "TEMPORARY_ACCESS_ID" }, 2));
        selectQuery.addJoin(new Join("TemporaryAccess", "TempAccessStatus",new String[] { "TEMPORARY_ACCESS_ID" }, new String[] { "TEMPORARY_ACCESS_ID" }, 2));

        selectQuery.addJoin(new Join("Policy", "ApplicationAccessDetails", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
        selectQuery.addJoin(new Join("Policy", "ApplicationPolicyDetails",new String[] { "POLICY_ID" }, new String[] { "APP_POLICY_ID" }, 1));
        selectQuery.addJoin(new Join("ApplicationPolicyDetails", "ApplicationPolicyToGroupRel",new String[] { "APP_POLICY_ID" }, new String[] { "APP_POLICY_ID" }, 1));
        selectQuery.addJoin(new Join("ApplicationPolicyToGroupRel", "ApplicationGroupDetails",new String[] { "APP_GROUP_ID" }, new String[] { "APP_GROUP_ID" }, 1));

        Criteria criteria = new Criteria(new Column("Policy", "POLICY_ID"), policyID, 0);
        criteria = criteria.and(new Criteria(new Column("Policy", "POLICY_TYPE"), "ACPTemporaryAccess", 0));/*To filter only temp access policy*/
        criteria = criteria.and(new Criteria(new Column("PolicyToCustomerRel", "CUSTOMER_ID"), customerID, 0));
        selectQuery.setCriteria(criteria);

        // Each table's columns are selected so the DataObject holds full rows per table, which
        // getTemporaryAccessDetails and getTemporaryAccessSettings read by table name.
        selectQuery.addSelectColumn(new Column("Policy", "*"));
        selectQuery.addSelectColumn(new Column("TemporaryAccess", "*"));
        selectQuery.addSelectColumn(new Column("TempAccessToResource", "*"));
        selectQuery.addSelectColumn(new Column("TempAccessToUser", "*"));
        selectQuery.addSelectColumn(new Column("TempAccessStatus", "*"));

        selectQuery.addSelectColumn(new Column("ApplicationAccessDetails", "*"));
        selectQuery.addSelectColumn(new Column("ApplicationPolicyDetails", "*"));
        selectQuery.addSelectColumn(new Column("ApplicationPolicyToGroupRel", "*"));
        selectQuery.addSelectColumn(new Column("ApplicationGroupDetails", "*"));

        DataObject temporaryAccessDO = SyMUtil.getPersistence().get(selectQuery);

        return temporaryAccessDO;
    }

    /**
     * Records an agent deployment result for a policy. The translated message for the code is
     * stored on the policy's status rows, and APPLIED_TIME is set on success. The code is then
     * mapped to Policy STATUS: in_progress gives 3, succeeded gives 6 and failed gives 7. Any
     * other code changes the status text only and sets no STATUS column in the second update.
     */
    public void updateTAStatus(String code, Long policyID)throws Exception{
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("TempAccessStatus");
            updateQuery.addJoin(new Join("TempAccessStatus", "TemporaryAccess", new String[]{"TEMPORARY_ACCESS_ID"}, new String[]{"TEMPORARY_ACCESS_ID"}, 2));
            updateQuery.setCriteria(new Criteria(Column.getColumn("TemporaryAccess", "POLICY_ID"), policyID, 0));
            // The translated message is stored, not the key, so getTemporaryAccessDetails passes
            // the stored text through I18N.getMsg again when reading it back.
            updateQuery.setUpdateColumn("IS_AGENT_DEPLOYED_ACCESS", I18N.getMsg(code));
            // APPLIED_TIME is set only on success; this is how isTempAccessPolicyDeletable tells
            // never-applied policies apart.
            if(code.equalsIgnoreCase("dc.db.config.status.succeeded")) {
                updateQuery.setUpdateColumn("APPLIED_TIME", System.currentTimeMillis());
            }
            SyMUtil.getPersistence().update(updateQuery);

            updateQuery = new UpdateQueryImpl("Policy");
            updateQuery.setCriteria(new Criteria(Column.getColumn("Policy", "POLICY_ID"), policyID, 0));
            if(code.equalsIgnoreCase("dc.db.config.status.in_progress")){
                updateQuery.setUpdateColumn("STATUS", 3);
            } else if(code.equalsIgnoreCase("dc.db.config.status.succeeded")){
                updateQuery.setUpdateColumn("STATUS", 6);
            } else if(code.equalsIgnoreCase("dc.db.config.status.failed")){
                updateQuery.setUpdateColumn("STATUS", 7);
            }
            SyMUtil.getPersistence().update(updateQuery);
        } catch(Exception ex) {
            // Exceptions are rethrown unchanged, and the two updates are issued as separate calls.
            throw ex;
        }
    }

    /**
     * Maps a duration type to its display label: 2 gives the window label, 1 the fixed label, and
     * any other value "--". A null typeID fails when it is unboxed for the comparison.
     */
    public static String getTADurationType(Integer typeID){

        String type = "--";

        if (typeID == 2){
            appCtrlLogger.log(Level.FINEST,"TA window type");
            type = I18N.getMsg("acp.temporaryaccess.duration.type.window");
        } else if (typeID == 1){
            appCtrlLogger.log(Level.FINEST,"TA fixed type");
            type = I18N.getMsg("acp.temporaryaccess.duration.type.fixed");
        }
        return type;
    }

    /**
     * Builds a TemporaryAccessBean from the rows loaded by getTemporaryAccess, taking the first
     * row of each table, or returns null when no policy matches. Names come from
     * SMPPolicyDataProvider and ResourceDataProvider, and the allow and elevate settings come from
     * getTemporaryAccessSettings. Any exception is logged as a warning and rethrown.
     */
    public TemporaryAccessBean getTemporaryAccessDetails(Long policyID, Long customerID) throws DataAccessException {
        String sourceMethod = "getTemporaryAccessDetails";
        TemporaryAccessBean temporaryAccessBean = null;
        Row row = null;

        try {
            SMPPolicyDataProvider smpPolicyDataProvider = new SMPPolicyDataProvider();

            DataObject dataObject = getTemporaryAccess(policyID, customerID);
            if (!dataObject.isEmpty()) {
                temporaryAccessBean = new TemporaryAccessBean();

                row = dataObject.getFirstRow("Policy");
                temporaryAccessBean.setPolicyID((Long) row.get("POLICY_ID"));
                temporaryAccessBean.setPolicyName(row.get("POLICY_NAME").toString());
                temporaryAccessBean.setDescription((String) row.get("DESCRIPTION"));
                // The action type is always set to 2 here.
                temporaryAccessBean.setActionType(2);
                temporaryAccessBean.setCreatedTime((Long) row.get("CREATED_TIME"));
                temporaryAccessBean.setModifiedTime((Long) row.get("MODIFIED_TIME"));
                temporaryAccessBean.setCreatedUserID((Long) row.get("CREATED_BY"));
                temporaryAccessBean.setModifiedUserID((Long) row.get("MODIFIED_BY"));
                temporaryAccessBean.setCreatedUser(smpPolicyDataProvider.getAppUserName((Long)row.get("CREATED_BY")));
                temporaryAccessBean.setModifiedUser(smpPolicyDataProvider.getAppUserName((Long)row.get("MODIFIED_BY")));
                temporaryAccessBean.setPolicyType(row.get("POLICY_TYPE").toString());
                temporaryAccessBean.setPlatformID((Integer) row.get("PLATFORM_ID"));

                row = dataObject.getFirstRow("TemporaryAccess");
                temporaryAccessBean.setTempAccessID((Long) row.get("TEMPORARY_ACCESS_ID"));
                // The access code is never returned; it is always null in this bean.
                temporaryAccessBean.setAccessCode(null);
                temporaryAccessBean.setDurationType((Integer) row.get("DURATION_TYPE"));
                // Duration type 1 is a fixed number of minutes, 2 is a from/to window
                if((Integer) row.get("DURATION_TYPE")==1)
                    temporaryAccessBean.setDurationMinutes((Long) row.get("DURATION"));
                if((Integer) row.get("DURATION_TYPE")==2) {
                    // Timestamp.toString adds fractional seconds after a dot, and splitting on the
                    // dot drops them. A value ending in 10:15:00.0 comes back ending in 10:15:00,
                    // which is a form Timestamp.valueOf accepts when the bean is saved again.
                    temporaryAccessBean.setDurationFrom(row.get("DURATION_FROM_TS").toString().split("\\.")[0]);
                    temporaryAccessBean.setDurationTo(row.get("DURATION_TO_TS").toString().split("\\.")[0]);
                }
                temporaryAccessBean.setExpiryTime((Long) row.get("EXPIRY_TIME"));
                temporaryAccessBean.setTempAccessType((Integer) row.get("TA_TYPE"));

                row = dataObject.getFirstRow("TempAccessStatus");
                // A null status shows the yet-to-deploy message. Otherwise any [i18n] and [/i18n]
                // markers are stripped and the remaining text is looked up as a message key.
                temporaryAccessBean.setAgentStatus(row.get("IS_AGENT_DEPLOYED_ACCESS") == null? I18N.getMsg("smp.status.ytdeploy") : I18N.getMsg(row.get("IS_AGENT_DEPLOYED_ACCESS").toString().replace("[/i18n]","").replace("[i18n]","")));
                // Null remarks are shown as "--"; any other value goes through the same marker
                // stripping and lookup as the status.
                temporaryAccessBean.setAgentRemark(row.get("REMARKS") != null? I18N.getMsg(row.get("REMARKS").toString().replace("[/i18n]","").replace("[i18n]","")):"--");
                temporaryAccessBean.setAgentAppliedTime((Long) row.get("APPLIED_TIME"));

                row = dataObject.getFirstRow("TempAccessToResource");
                temporaryAccessBean.setComputerID((Long) row.get("RESOURCE_ID"));
                temporaryAccessBean.setComputerName(ResourceDataProvider.getGroupName((Long) row.get("RESOURCE_ID")));
                temporaryAccessBean.setFriendlyComputerName(ResourceDataProvider.getResourceFriendlyName((Long) row.get("RESOURCE_ID")));

                row = dataObject.getFirstRow("TempAccessToUser");
                temporaryAccessBean.setUserID((Long) row.get("USER_RESOURCE_ID"));
                // USER_RESOURCE_ID 2 is shown as "All Users" without a name lookup; every other id
                // is resolved through ResourceDataProvider.
                temporaryAccessBean.setUserName(((Long) row.get("USER_RESOURCE_ID")==2L)?"All Users":ResourceDataProvider.getGroupName((Long) row.get("USER_RESOURCE_ID")));

                // Index 0 builds the allow settings and index 1 the elevate settings from the same
                // DataObject.
                temporaryAccessBean.getAccessSettings().setAllowAccessSettings(getTemporaryAccessSettings(dataObject, customerID, 0));
                temporaryAccessBean.getAccessSettings().setElevateAccessSettings(getTemporaryAccessSettings(dataObject, customerID, 1));
            }
        } catch (Exception e) {
            SyMLogger.warning(appCtrlLogger, sourceClass, sourceMethod, "JITACCESS:: Exception while Forming Temp Access Details : ", e);
            throw e;
        }
        return temporaryAccessBean;
    }

    /**
     * Builds one settings bean from the access details row and the group rows already in the
     * DataObject. Index 0 reads IS_ALLOW_ALL_APPS and looks for group type 0; index 1 reads
     * IS_SELF_ELEVATION and looks for group type 2. Any other index leaves both at -1. A null
     * column is treated as 0. When no matching group row exists, an empty AppGroupBean is set.
     */
    private TemporaryAccessSettingsBean getTemporaryAccessSettings(DataObject dataObject, Long customerID, int accessSettings) throws DataAccessException
    {
        int appGroupType = -1;
        long accessType = -1;
        TemporaryAccessSettingsBean temporaryAccessSettingsBean = new TemporaryAccessSettingsBean();
        // getTemporaryAccess inner-joins ApplicationAccessDetails, so this row is present whenever
        // the DataObject is not empty.
        Row row = dataObject.getFirstRow("ApplicationAccessDetails");
        if (accessSettings == 0) {
            appGroupType = 0;
            accessType = row.get("IS_ALLOW_ALL_APPS") == null ? 0 : (Long) row.get("IS_ALLOW_ALL_APPS");
        } else if (accessSettings == 1) {
            appGroupType = 2;
            accessType = row.get("IS_SELF_ELEVATION") == null ? 0 : (Long) row.get("IS_SELF_ELEVATION");
        }
        temporaryAccessSettingsBean.setJitAccessType(accessType);

        // A policy can carry one group row per setting; requiring GROUP_CATEGORY 3 and the
        // setting's group type picks the row that belongs to this setting.
        Criteria appGroupCriteria = new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_CATEGORY"), 3, 0);
        appGroupCriteria = appGroupCriteria.and(Column.getColumn("ApplicationGroupDetails", "GROUP_TYPE"), appGroupType, 0);
        Row applicationGroupDetailsRow = dataObject.getRow("ApplicationGroupDetails", appGroupCriteria);
        Long appGroupID = applicationGroupDetailsRow == null ? null : (Long) applicationGroupDetailsRow.get("APP_GROUP_ID");
        if (appGroupID != null) {
            // The full group, rules included, is loaded through AppGroupService instead of using
            // only the row from the DataObject.
            temporaryAccessSettingsBean.setSpecificAppGroup(new AppGroupService().getAppGroupBean(customerID, appGroupID));
        } else {
            temporaryAccessSettingsBean.setSpecificAppGroup(new AppGroupBean());
        }

        // The flag is true only when the stored value is nonzero: 1L gives true, while 0L or null
        // gives false.
        temporaryAccessSettingsBean.setIsAllowBlocklist(row.get("IS_ALLOW_BLOCKLIST") == null ? false : (Long) row.get("IS_ALLOW_BLOCKLIST") != 0L);

        return temporaryAccessSettingsBean;
    }

    /**
     * Counts temporary access policies of this customer that have STATUS 6 (the succeeded value
     * from updateTAStatus) and that expire today in the server's default time zone, counting only
     * computers of the same customer. The query then passes through the technician-based and
     * security-computer query providers before counting. Any error is logged and 0 is returned.
     */
    public Integer getExpiringJitPolicyCount(Long custID, Long techID){
        Integer count = 0;
        try {
            LocalDate localDate = LocalDate.now();
            // LocalTime.MAX is 23:59:59.999999999, and toEpochMilli truncates it to the last
            // millisecond of the day, so the window runs from local midnight to 23:59:59.999.
            LocalDateTime endTime = LocalTime.MAX.atDate(localDate);
            ZonedDateTime zdt = endTime.atZone(ZoneId.systemDefault());
            Long endOfDay = zdt.toInstant().toEpochMilli();
            LocalDateTime startTime=LocalTime.MIN.atDate(localDate);
            ZonedDateTime zdt1 = startTime.atZone(ZoneId.systemDefault());
            Long startOfDay = zdt1.toInstant().toEpochMilli();

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Policy"));
            selectQuery.addJoin(new Join("Policy", "TemporaryAccess", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
            selectQuery.addJoin(new Join("Policy","PolicyToCustomerRel", new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, 2));
            selectQuery.addJoin(new Join("TemporaryAccess", "TempAccessToResource", new String[] { "TEMPORARY_ACCESS_ID" }, new String[] { "TEMPORARY_ACCESS_ID" }, 2));
            selectQuery.addJoin(new Join("TempAccessToResource", "ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
            selectQuery.addJoin(new Join("ManagedComputer", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));

            // The count is taken over TEMPORARY_ACCESS_ID, so it counts joined policy rows rather
            // than policies.
            selectQuery.addSelectColumn(Column.getColumn("TemporaryAccess", "TEMPORARY_ACCESS_ID").count());
            Criteria policyCrit = new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "ACPTemporaryAccess", 0).and(new Criteria(Column.getColumn("Policy", "STATUS"), 6, 0));
            Criteria custCrit = new Criteria(Column.getColumn("PolicyToCustomerRel", "CUSTOMER_ID"), custID, 0);
            // Policies expiring between the start and end of today
            Criteria timeCrit = (new Criteria(Column.getColumn("TemporaryAccess", "EXPIRY_TIME"), startOfDay, 5)).and((new Criteria(Column.getColumn("TemporaryAccess", "EXPIRY_TIME"), endOfDay, 7)));
            Criteria criteria = policyCrit.and(custCrit).and(timeCrit);
            // The customer is matched on both the policy and the computer's Resource row.
            selectQuery.setCriteria(criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), custID, 0)));

            // The query is rebuilt by RBCAQueryProvider with techID and then by
            // SecurityComputerQueryProvider with the supported platform; the count runs on the
            // final returned query.
            selectQuery = RBCAQueryProvider.getRBCAQueryUsingCG(selectQuery, techID);
            selectQuery = SecurityComputerQueryProvider.getSecurityManagedComputerQuery(selectQuery, AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM);
            count = DBUtil.getRecordCount(selectQuery);
        } catch (Exception ex) {
            // The exception is logged without its stack trace, and count is still 0 because it is
            // assigned only after the query succeeds.
            appCtrlLogger.log(Level.SEVERE, "Exception occurred while fetching ExpiringJitPolicyCount.");
        }
        return  count;
    }

    /**
     * Returns the RESOURCE_ID of the first resource row of a temporary access policy for the given
     * customer. Any failure, including no matching row, is logged and returns -1.
     */
    public Long getTAPolicyResource(Long policyID, Long customerID) {
        Long resourceID = -1L;

        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TemporaryAccess"));
            selectQuery.addJoin(new Join("TemporaryAccess", "TempAccessToResource", new String[]{"TEMPORARY_ACCESS_ID"}, new String[]{"TEMPORARY_ACCESS_ID"}, 2));

            // The customer link is joined straight from TemporaryAccess on POLICY_ID, so the
            // Policy table itself is not needed.
            selectQuery.addJoin(new Join("TemporaryAccess", "PolicyToCustomerRel", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));

            selectQuery.setCriteria((new Criteria(Column.getColumn("TemporaryAccess", "POLICY_ID"), policyID, 0)).and(new Criteria(Column.getColumn("PolicyToCustomerRel", "CUSTOMER_ID"), customerID, 0)));

            selectQuery.addSelectColumn(Column.getColumn("TemporaryAccess", "TEMPORARY_ACCESS_ID"));
            selectQuery.addSelectColumn(Column.getColumn("TempAccessToResource", "TA_RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("TempAccessToResource", "RESOURCE_ID"));
            DataObject dataObject = DataAccess.get(selectQuery);
            Row resRow = dataObject.getFirstRow("TempAccessToResource");
            resourceID = (Long) resRow.get("RESOURCE_ID");
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, "Exception occurred while getting resource associated to TA policy: ", ex);
        }
        return resourceID;
    }

    /**
     * Returns TRUE only when a Computer row exists with both this resource id and this platform
     * id. It returns FALSE when no such row exists and also when the count query fails, in which
     * case the error is logged.
     */
    public Boolean isResourceInPlatform(Long resourceId, Integer platformId) {
        Criteria crit = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platformId, 0);
        crit = crit.and(new Criteria(Column.getColumn("Computer", "RESOURCE_ID"), resourceId, 0));
        try {
            int count = DBUtil.getRecordActualCount("Computer", "RESOURCE_ID", crit);
            if (count > 0) {
                return Boolean.TRUE;
            }
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, "Exception occurred while checking is Resource In Platform: ", ex);
        }
        return Boolean.FALSE;
    }

}
