/*
 * Reads and writes the database rows behind application control policies: the Policy row with its
 * ApplicationPolicyDetails extension, its links to application groups and customers, and the
 * per-resource ResourcePolicy status rows. Creating or editing a policy goes through
 * addUpdateAppCtrlPolicyData, which writes the policy, its group links and its customer link.
 * Custom group changes go through updatePolicyStatusWhenCGModified, which deletes or re-adds
 * ResourcePolicy rows through deleteExistingResourcePolicies and
 * addOrUpdateResourceAssociatedToPolicy. That second method pages through existing rows and picks
 * each device's remark through modifyStatusForResource and the ACPMacDriverInstStatus table, then
 * inserts rows for resources that had none. Many methods catch their own exceptions, log them and
 * return an empty DataObject, an empty list, -1, 0, null or false instead of rethrowing.
 */
package com.me.smp.applicationcontrol.core.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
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
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.adventnet.sym.server.resource.ResourceDataProvider;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.me.dc.configuration.api.v1.service.MacDriverDeployService;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.applicationcontrol.api.v1.model.AppGroupBean;
import com.me.smp.applicationcontrol.api.v1.service.AppCtrlAdvService;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.listeners.policy.AppPolicyEvent;
import com.me.smp.applicationcontrol.core.util.dataprovider.ACPDataProvider;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import com.me.smp.common.util.SMPResourceUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppCtrlPolicyDBUtil {
    /**
     * One logger shared by all instances. The class keeps no per-instance fields, so every method
     * works only from its arguments and the database.
     */
    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
    /**
     * Fully qualified class name, put in front of log messages as class:method so each entry can
     * be traced to this class.
     */
    private static String sourceClass = AppCtrlPolicyDBUtil.class.getName();

    /**
     * Loads full Policy, ApplicationPolicyDetails, ApplicationPolicyToGroupRel and
     * ApplicationGroupDetails rows for the given policy ids, limited to policies linked to
     * customerID. An empty id list returns an empty DataObject without querying. Any failure is
     * logged and also yields the empty DataObject rather than an exception.
     */
    public DataObject getAppPolicyDataFromDB(List<Long> policyIDs, Long customerID) throws DataAccessException {
        String sourceMethod = "getAppPolicyDataFromDB";
        String baseTable = "Policy";

        DataObject policyDO =  SyMUtil.getPersistence().constructDataObject();
        try {
            if (policyIDs.isEmpty()) {
                return policyDO;
            }
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(baseTable));
            // These inner joins drop any policy that lacks an ApplicationPolicyDetails row or a
            // PolicyToCustomerRel row, so only application control policies with a customer link
            // can match.
            selectQuery.addJoin(new Join(baseTable, "ApplicationPolicyDetails", new String[]{"POLICY_ID"}, new String[]{"APP_POLICY_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join(baseTable, "PolicyToCustomerRel", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
            // The left join keeps a policy that has no group links; its group columns then come
            // back empty.
            selectQuery.addJoin(new Join(baseTable, "ApplicationPolicyToGroupRel", new String[]{"POLICY_ID"}, new String[]{"APP_POLICY_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("ApplicationPolicyToGroupRel", "ApplicationGroupDetails", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));

            Criteria criteria = new Criteria(new Column(baseTable, "POLICY_ID"), policyIDs.toArray(), 8);
            // Because of the customer filter, ids that belong to another customer are left out of
            // the result without raising an error.
            criteria = criteria.and(new Criteria(Column.getColumn("PolicyToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(new Column(baseTable, "*"));
            selectQuery.addSelectColumn(new Column("ApplicationPolicyDetails", "*"));
            selectQuery.addSelectColumn(new Column("ApplicationPolicyToGroupRel", "*"));
            selectQuery.addSelectColumn(new Column("ApplicationGroupDetails", "*"));

            policyDO = SyMUtil.getPersistence().get(selectQuery);
        } catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "::Exception while getting the Application Policy data from DB for" + policyIDs.toArray() + " Exception : " , e);
        }
        return policyDO;
    }

    /**
     * Builds the fixed name of a resource's default policy from the resource id. resourceType 1
     * gives the endpoint form and any other value gives the custom group form. For example,
     * resourceID 42 with type 1 yields Default_AppPolicy_EndPoint_42, and with type 5 it yields
     * Default_AppPolicy_CustomGroup_42. A null resourceType throws on the equals call.
     */
    public String getDefaultPolicyName(Long resourceID, Integer resourceType) {
        String appGroupName = "";
        if (resourceType.equals(1)) {
            appGroupName = "Default_AppPolicy_EndPoint_" + resourceID;
        } else {
            appGroupName = "Default_AppPolicy_CustomGroup_" + resourceID;
        }
        return appGroupName;
    }

    /**
     * Returns the localized default description: the endpoint message key for resourceType 1 and
     * the custom group key otherwise. The returned text does not depend on resourceID. Lookup
     * failures propagate to the caller.
     */
    public String getDefaultPolicyDescription(Long resourceID, Integer resourceType) throws Exception {
        String appGroupDescription = "";
        ResourceDataProvider.getResourceName(resourceID);
        if (resourceType.equals(1)) {
            appGroupDescription = I18N.getMsg("smp.appctrl.defaultappgroup.endpoint_description", new Object[0]);
        } else {
            appGroupDescription = I18N.getMsg("smp.appctrl.defaultappgroup.cg_description", new Object[0]);
        }
        return appGroupDescription;
    }

    /**
     * Lists the id, meta file, times and deletion flag of every policy linked to customerID. When
     * policyType is non-blank, the list is narrowed to that POLICY_TYPE. A null, empty or
     * whitespace-only type applies no type filter, so all of the customer's policies are returned.
     */
    public DataObject getPolicyMetaData(String policyType, Long customerID) throws DataAccessException {
        String sourceMethod = "getPolicyMetaData";
        Criteria criteria = null;

        DataObject policyDo = SyMUtil.getPersistence().constructDataObject();

        try {
            criteria = new Criteria(new Column("PolicyToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            if (policyType != null && !policyType.trim().equalsIgnoreCase("")) {
                criteria = criteria.and(new Criteria(new Column("Policy", "POLICY_TYPE"), policyType, QueryConstants.EQUAL));
            }

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Policy"));
            selectQuery.addJoin(new Join("Policy", "PolicyToCustomerRel", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("Policy", "POLICY_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Policy", "POLICY_META_FILE"));
            selectQuery.addSelectColumn(Column.getColumn("Policy", "CREATED_TIME"));
            selectQuery.addSelectColumn(Column.getColumn("Policy", "MODIFIED_TIME"));
            selectQuery.addSelectColumn(Column.getColumn("Policy", "IS_DELETED"));

            policyDo = SyMUtil.getPersistence().get(selectQuery);
            // Both time columns are integer-divided by 1000 in the returned DataObject only;
            // nothing is written back. For example, CREATED_TIME 12345678 becomes 12345 and the
            // remainder is dropped. A null time makes the unboxing throw; the catch logs it and
            // returns the rows converted so far.
            Iterator iterator = policyDo.getRows("Policy");
            while (iterator.hasNext()) {
                Row policyRow = (Row) iterator.next();
                Long time = (Long) policyRow.get("CREATED_TIME");
                time = time / 1000;
                policyRow.set("CREATED_TIME", time);
                time = (Long) policyRow.get("MODIFIED_TIME");
                time = time / 1000;
                policyRow.set("MODIFIED_TIME", time);
                policyDo.updateRow(policyRow);
            }
        } catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "::Exception while getting the policy meta data for policyType: " + policyType + ":", e);
        }
        return policyDo;
    }

    /**
     * Finds the policy behind a deployment collection by walking from Collection through
     * CfgDataToCollection and CFGDataToPolicy to Policy. It returns only POLICY_ID, MODIFIED_TIME
     * and POLICY_META_FILE. Ids below 1 return an empty DataObject without a query, and errors are
     * logged and also give the empty DataObject.
     */
    public DataObject getPolicyDeployData(Long collectionID) throws DataAccessException {
        String sourceMethod = "getPolicyDeployData";
        String baseTable = "Policy";

        DataObject policyDO =  SyMUtil.getPersistence().constructDataObject();
        try {
            if (collectionID < 1) {
                return policyDO;
            }
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Collection"));
            selectQuery.addJoin(new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("CfgDataToCollection", "CFGDataToPolicy", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("CFGDataToPolicy", baseTable, new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
            // The inner join to ApplicationPolicyDetails limits results to application control
            // policies. The two left joins that follow keep a policy even when it has no group
            // links or its linked group row is missing.
            selectQuery.addJoin(new Join(baseTable, "ApplicationPolicyDetails", new String[]{"POLICY_ID"}, new String[]{"APP_POLICY_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join(baseTable, "ApplicationPolicyToGroupRel", new String[]{"POLICY_ID"}, new String[]{"APP_POLICY_ID"}, Join.LEFT_JOIN));
            Criteria appGroupCrit = new Criteria(Column.getColumn("ApplicationPolicyToGroupRel", "APP_GROUP_ID"), Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"), QueryConstants.EQUAL);
            selectQuery.addJoin(new Join("ApplicationPolicyToGroupRel", "ApplicationGroupDetails", appGroupCrit, Join.LEFT_JOIN));
            Criteria criteria = new Criteria(new Column("Collection", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL);
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(new Column("Policy", "POLICY_ID"));
            selectQuery.addSelectColumn(new Column("Policy", "MODIFIED_TIME"));
            selectQuery.addSelectColumn(new Column("Policy", "POLICY_META_FILE"));

            policyDO = SyMUtil.getPersistence().get(selectQuery);
        } catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "::Exception while getting the policy deployment data for the collection ID: " + collectionID + " policyType:  : ", e);
        }
        return policyDO;
    }

    /**
     * Creates a policy when isModify is false, or edits the policy named by the bean's policyID
     * when it is true, and returns the resulting policy id. Both paths build the Policy row
     * through setPolicyRow and write an ApplicationPolicyDetails row. Both then replace the group
     * links with appGroupIds, plus the customer's privilege group when needPrivilege is set, and
     * rewrite the customer link. Any exception is logged with a failure event and a one-line
     * policy log, and the current policyID is returned.
     */
    public Long addUpdateAppCtrlPolicyData(HashMap<String, Object> policyBean, Boolean isModify, Long customerID) throws DataAccessException {
        String sourceMethod = "addUpdateAppCtrlPolicyData";
        Long policyID = 0L;
        String loginName ="";
        String customGroupName="";
        Long customGroupId=-1L;
        Integer cgCategory = -1;
        try {
            SMPPolicyDataProvider smpPolicyDataProvider = new SMPPolicyDataProvider();
            loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            // These values are used only by the failure logging in the catch block. resourceID is
            // parsed from its string form and defaults to -1 when it is absent.
            customGroupId = policyBean.get("resourceID")!=null?Long.parseLong(policyBean.get("resourceID").toString()):-1L;
            customGroupName = (String) policyBean.get("name");
            cgCategory = (Integer) policyBean.getOrDefault("cgCategory",-1);
            DataObject policyDO = DataAccess.constructDataObject();
            // currenttime is put into the bean before setPolicyRow receives it: it comes from
            // createdTime on create and from modifiedTime on edit.
            policyBean.put("currenttime", policyBean.get("createdTime"));
            if (isModify) {
                policyBean.put("currenttime", policyBean.get("modifiedTime"));
            }
            String baseTable = "Policy";
            Row policyRow;
            Row applicationPolicyRow;
            if (isModify) {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(baseTable));
                selectQuery.addJoin(new Join(baseTable, "ApplicationPolicyDetails", new String[]{"POLICY_ID"}, new String[]{"APP_POLICY_ID"}, Join.INNER_JOIN));
                selectQuery.addSelectColumn(new Column(null, "*"));
                Criteria criteria = new Criteria(new Column(baseTable, "POLICY_ID"), policyBean.get("policyID"), QueryConstants.EQUAL);
                selectQuery.setCriteria(criteria);
                DataObject policyDBDO = SyMUtil.getPersistence().get(selectQuery);

                // An unknown policyID ends the edit here and returns 0, without writing anything
                // or recording a failure event.
                if (policyDBDO == null || policyDBDO.isEmpty()) {
                    SyMLogger.warning(appCtrlLogger, sourceClass, sourceMethod, "Invalid PolicyID. So can't be edited.");
                    return policyID;
                }

                policyRow = policyDBDO.getRow(baseTable);
                policyRow = smpPolicyDataProvider.setPolicyRow(policyRow, policyBean, true);
                policyDBDO.updateRow(policyRow);

                // FLEXIBILITY defaults to 0 and NEED_PRIVILEGE to false when the bean lacks them;
                // the same defaults are used on the create path.
                applicationPolicyRow = new Row("ApplicationPolicyDetails");
                applicationPolicyRow.set("APP_POLICY_ID", policyRow.get("POLICY_ID"));
                applicationPolicyRow.set("FLEXIBILITY", policyBean.get("flexibility") == null ? Integer.valueOf(0) : policyBean.get("flexibility"));
                applicationPolicyRow.set("NEED_PRIVILEGE", policyBean.get("needPrivilege") == null ? false : policyBean.get("needPrivilege"));
                policyDBDO.updateRow(applicationPolicyRow);
                // The edited policy rows are saved here, separately from policyDO, which on the
                // edit path only collects link rows. policyID is set from the saved row and is
                // reused below for the customer link.
                policyDBDO = SyMUtil.getPersistence().update(policyDBDO);
                policyID = (Long) policyDBDO.getFirstRow(baseTable).get("POLICY_ID");
            } else {
                // On create, the Policy and ApplicationPolicyDetails rows go into policyDO and are
                // saved together with the link rows at the end. APP_POLICY_ID and every link row
                // copy the POLICY_ID value held by the new policyRow.
                policyRow = new Row(baseTable);
                policyRow = smpPolicyDataProvider.setPolicyRow(policyRow, policyBean, false);
                policyDO.addRow(policyRow);

                applicationPolicyRow = new Row("ApplicationPolicyDetails");
                applicationPolicyRow.set("APP_POLICY_ID", policyRow.get("POLICY_ID"));
                applicationPolicyRow.set("FLEXIBILITY", policyBean.get("flexibility") == null ? Integer.valueOf(0) : policyBean.get("flexibility"));
                applicationPolicyRow.set("NEED_PRIVILEGE", policyBean.get("needPrivilege") == null ? false : policyBean.get("needPrivilege"));
                policyDO.addRow(applicationPolicyRow);
            }

            // On edit, the existing group links are removed by a separate delete query that runs
            // immediately, not as part of policyDO. The new set added below then replaces the old
            // one as a whole.
            if (isModify) {
                Criteria criteria = new Criteria(new Column("ApplicationPolicyToGroupRel", "APP_POLICY_ID"), policyBean.get("policyID"), QueryConstants.EQUAL);
                DeleteQuery deleteQuery = new DeleteQueryImpl("ApplicationPolicyToGroupRel");
                deleteQuery.setCriteria(criteria);
                SyMUtil.getPersistence().delete(deleteQuery);
            }

            // appGroupIds must be present as a list of Long. An absent key makes this loop throw,
            // which lands in the catch and is reported as a failed create or update. An empty list
            // adds no links.
            for (Long appGroupId : (ArrayList<Long>) policyBean.get("appGroupIds")) {
                Row policyToGroupRelRow = new Row("ApplicationPolicyToGroupRel");
                policyToGroupRelRow.set("APP_POLICY_ID", policyRow.get("POLICY_ID"));
                policyToGroupRelRow.set("APP_GROUP_ID", appGroupId);
                policyDO.addRow(policyToGroupRelRow);
            }

            // The privilege group link is added only when needPrivilege is true and the customer
            // has a privilege group whose id is not -1. getPrivilegeAppGroupBean is called on
            // every save, even when needPrivilege is false.
            Boolean needPrivilege = (policyBean.get("needPrivilege") == null) ? false : (Boolean) policyBean.get("needPrivilege");
            AppGroupBean appGroupBean = new AppCtrlAdvService().getPrivilegeAppGroupBean(customerID);
            Long privilegeAppGroupId = appGroupBean.getGroupID();
            if (needPrivilege != null && needPrivilege && privilegeAppGroupId != null && !privilegeAppGroupId.equals(-1L)) {
                Row policyToGroupRelRow = new Row("ApplicationPolicyToGroupRel");
                policyToGroupRelRow.set("APP_POLICY_ID", policyRow.get("POLICY_ID"));
                policyToGroupRelRow.set("APP_GROUP_ID", privilegeAppGroupId);
                policyDO.addRow(policyToGroupRelRow);

            }

            // On edit, this customer's link row is deleted and then added again, so the policy
            // ends with one row for this customer. On create, no row exists yet.
            if (isModify) {
                Criteria criteria = new Criteria(new Column("PolicyToCustomerRel", "POLICY_ID"), policyBean.get("policyID"), QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(new Column("PolicyToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
                DeleteQuery deleteQuery = new DeleteQueryImpl("PolicyToCustomerRel");
                deleteQuery.setCriteria(criteria);
                SyMUtil.getPersistence().delete(deleteQuery);
            }

            Row policyToCustomerRelROW = new Row("PolicyToCustomerRel");
            policyToCustomerRelROW.set("CUSTOMER_ID", customerID);
            // On edit, policyID must already hold the id saved by the update above. On create, the
            // id comes from applicationPolicyRow, which copied it from the new policyRow.
            policyToCustomerRelROW.set("POLICY_ID", isModify ? policyID : applicationPolicyRow.get("APP_POLICY_ID"));
            policyDO.addRow(policyToCustomerRelROW);

            // A single add call stores every row gathered in policyDO. On create, the policy id is
            // then read back from the returned DataObject.
            policyDO = SyMUtil.getPersistence().add(policyDO);
            policyID = isModify ? policyID : (Long) policyDO.getRow(baseTable).get("POLICY_ID");
        } catch (Exception e) {
        
            // The failure event and the policy log pick the update or creation variant from
            // isModify. The return value is whatever policyID held when the exception occurred: 0
            // on create; on edit, 0 before the policy rows were saved and the saved id after that.
            DCEventLogUtil.getInstance().addEvent(isModify?30003:30001,loginName, null, isModify?"smp.appctrl.eventlog.policy_update_fail_desc":"smp.appctrl.eventlog.policy_creation_fail_desc",customGroupName, true, customerID);
            new ACPOneLineLogUtil().policyLog(customGroupId,customGroupName,cgCategory,policyID,isModify?"POLICY_MODIFICATION_FAILED":"POLICY_CREATION_FAILED",customerID);
            SyMLogger.warning(appCtrlLogger, sourceClass, sourceMethod , "Exception : ", e);
        }
        return policyID;
    }

    /**
     * Collects the COLLECTION_ID values of FilterToCollection rows reached from policies that link
     * to appGroupID, where the group belongs to customerID. The joins and the selected
     * FilterToCollection columns rely on the base association query from SMPPolicyDataProvider
     * already containing the Policy and FilterToCollection tables. Only DataAccessException is
     * caught; it is logged without its stack trace and an empty list is returned.
     */
    public List<Long> getCollectionAssociatedToAppGroup(Long appGroupID, Long customerID) {
        String sourceMethod = "getCollectionAssociatedToAppGroup";
        List<Long> collectionIDs = new ArrayList<Long>();
        SelectQuery selectQuery = new SMPPolicyDataProvider().getPolicyCustomGroupAssociationQuery();
        try {
            selectQuery.addJoin(new Join("Policy", "ApplicationPolicyDetails", new String[]{"POLICY_ID"}, new String[]{"APP_POLICY_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ApplicationPolicyDetails", "ApplicationPolicyToGroupRel", new String[]{"APP_POLICY_ID"}, new String[]{"APP_POLICY_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ApplicationPolicyToGroupRel", "ApplicationGroupDetails", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));

            Criteria criteria = new Criteria(new Column("ApplicationPolicyToGroupRel", "APP_GROUP_ID"), appGroupID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(new Column("ApplicationGroupDetails", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(new Column("FilterToCollection", "*"));

            DataObject collectionDO = SyMUtil.getPersistence().get(selectQuery);
            if (collectionDO != null && !collectionDO.isEmpty()) {
                Iterator rowIterator = collectionDO.getRows("FilterToCollection");
                while (rowIterator.hasNext()) {
                    Row collnRow = (Row) rowIterator.next();
                    collectionIDs.add(Long.parseLong(collnRow.get("COLLECTION_ID").toString()));
                }
            }

        } catch (DataAccessException e) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "Exception while getting Collection Associated with AppGroups");
        }
        return collectionIDs;
    }

    /**
     * Returns the APP_POLICY_ID of every application policy that links to appGroupID and belongs
     * to customerID through PolicyToCustomerRel. Unlike the collection lookup above, ownership is
     * checked on the policy, not on the group. On DataAccessException the error is logged and an
     * empty list is returned.
     */
    public List<Long> getPoliciesAssociatedToAppGroup(Long appGroupID, Long customerID) {
        String sourceMethod = "getCollectionAssociatedToAppGroup";
        List<Long> policyIds = new ArrayList<Long>();
        SelectQuery selectQuery = new SMPPolicyDataProvider().getPolicyCustomGroupAssociationQuery();
        try {
            selectQuery.addJoin(new Join("Policy", "ApplicationPolicyDetails", new String[]{"POLICY_ID"}, new String[]{"APP_POLICY_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ApplicationPolicyDetails", "ApplicationPolicyToGroupRel", new String[]{"APP_POLICY_ID"}, new String[]{"APP_POLICY_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("Policy", "PolicyToCustomerRel", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));

            Criteria criteria = new Criteria(new Column("ApplicationPolicyToGroupRel", "APP_GROUP_ID"), appGroupID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("PolicyToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(new Column("ApplicationPolicyDetails", "*"));

            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator rowIterator = dataObject.getRows("ApplicationPolicyDetails");
                while (rowIterator.hasNext()) {
                    Row policyRow = (Row) rowIterator.next();
                    policyIds.add(Long.parseLong(policyRow.get("APP_POLICY_ID").toString()));
                }
            }

        } catch (DataAccessException e) {
            AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, "{0}::{1}::Exception while getting Collection Associated with AppGroups", new Object[]{AppCtrlPolicyDBUtil.sourceClass, sourceMethod}, e);
        }
        return policyIds;
    }

    /**
     * Adds or updates the ACPMacDriverInstStatus row of the resource named by RI in the JSON,
     * taking the driver flag from ADS and the full disk flag from FDAS. A missing key or a
     * non-boolean value throws to the caller. Afterwards, the first ResourcePolicy row of that
     * resource is moved from status 6 to 3 when getDriverStatusForResource returns true, which is
     * when either stored flag is false.
     */
    public void addOrUpdateDriverInstallationStatus(JSONObject driverData) throws DataAccessException {
        Long resourceId = driverData.getLong("RI");
        boolean driverStatus = (boolean)driverData.get("ADS");
        boolean fullDiskStatus =(boolean)driverData.get("FDAS");
        Criteria criteria = new Criteria(new Column("ACPMacDriverInstStatus", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
        // The DataObject returned by DataAccess.get receives either the changed existing row or a
        // new row, so the single update call below stores both cases.
        DataObject driverDo = DataAccess.get("ACPMacDriverInstStatus", criteria);
        if (driverDo != null && !driverDo.isEmpty()) {
            Row driverRow = driverDo.getFirstRow("ACPMacDriverInstStatus");
            driverRow.set("DRIVER_INSTALLATION_STATUS",driverStatus);
            driverRow.set("FULL_DISK_STATUS", fullDiskStatus);
            driverDo.updateRow(driverRow);
        } else {
            //add
            Row driverRow = new Row("ACPMacDriverInstStatus");
            driverRow.set("RESOURCE_ID", resourceId);
            driverRow.set("DRIVER_INSTALLATION_STATUS", driverStatus);
            driverRow.set("FULL_DISK_STATUS", fullDiskStatus);
            driverDo.addRow(driverRow);
        }
        // The status row must be saved before the ResourcePolicy check, because
        // getDriverStatusForResource reads it back from the database.
        SyMUtil.getPersistence().update(driverDo);
        appCtrlLogger.log(Level.INFO, "App Ctrl Driver Installation status updated.");

        Criteria resourceCrit = new Criteria(Column.getColumn("ResourcePolicy", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
        DataObject resourcePolicyDO = DataAccess.get("ResourcePolicy", resourceCrit);
        if (resourcePolicyDO != null && !resourcePolicyDO.isEmpty()) {
            Row resourceRow = resourcePolicyDO.getFirstRow("ResourcePolicy");
            // Only status 6 changes: it becomes 3, with the driver-not-installed remark and the
            // current time. Other statuses are left alone. With ADS and FDAS both true the check
            // returns false and nothing changes; with FDAS false, a row at status 6 moves to 3.
            Integer statusId = Integer.parseInt(resourceRow.get("STATUS_ID").toString());
            //driver status might be false at any point in time, hence we are updating enrolled status only
            if (statusId.equals(6) && getDriverStatusForResource(resourceId)) {
                resourceRow.set("STATUS_ID", 3);
                resourceRow.set("REMARKS","acp.common.status.mac_driver_not_installed");
                resourceRow.set("APPLIED_TIME", SyMUtil.getCurrentTime());
                
                resourcePolicyDO.updateRow(resourceRow);
                DataAccess.update(resourcePolicyDO);
                appCtrlLogger.log(Level.INFO, "ResourcePolicy table updated for resource, since driver uninstalled");
            }
        }
    }

    /**
     * Inserts one ResourcePolicy row per entry of policyArray. Each row has the same status and
     * remarks, and takes POLICY_ID and APPLIED_TIME from the policy_id and policy_modified_time
     * keys. A resourceID below 1 is only logged; the rows are still built and added. All rows are
     * added in one call, and JSON or database errors propagate.
     */
    public void addAgentPolicyStatus(Long resourceID, JSONArray policyArray, Integer status, String remarks) throws DataAccessException {
        String sourceMethod = "addAgentPolicyStatus";
        if (resourceID < 1) {
            appCtrlLogger.log(Level.INFO, "{0}::{1}:Invalid Resource ID while updating Policy status:{2}",new Object[]{AppCtrlPolicyDBUtil.sourceClass, sourceMethod,resourceID});
        }
        DataObject resPolicyDO = SyMUtil.getPersistence().constructDataObject();

        for (int i = 0; i < policyArray.length(); i++) {
            JSONObject policyDetails = policyArray.getJSONObject(i);
            Row resourcePolicyRow = new Row("ResourcePolicy");
            resourcePolicyRow.set("RESOURCE_ID", resourceID);
            resourcePolicyRow.set("POLICY_ID", policyDetails.getLong("policy_id"));
            resourcePolicyRow.set("STATUS_ID", status);
            resourcePolicyRow.set("REMARKS", remarks);
            resourcePolicyRow.set("APPLIED_TIME", policyDetails.getLong("policy_modified_time"));

            resPolicyDO.addRow(resourcePolicyRow);
        }
        
        SyMUtil.getPersistence().add(resPolicyDO);
    }

    /**
     * Sets status, remarks and applied time on the ResourcePolicy rows of policyID, either for the
     * given resources or, when resourceIDs is null, for every resource of the policy. It then
     * inserts rows for listed resources that have none yet. Only AppGroup and
     * DiscoveryAndRemediation policies are handled. resourceIDs is emptied by this method, so
     * callers must pass a modifiable list they no longer need. Errors are logged and stop the
     * remaining work.
     */
    public void addOrUpdateResourceAssociatedToPolicy(List<Long> resourceIDs, Long policyID, Integer status, Long appliedTime, String remarks, Long customerID) {
        String sourceMethod = "addOrUpdateResourceAssociatedToPolicy";
        Persistence persistence = SyMUtil.getPersistence();
        try {
            appCtrlLogger.log(Level.INFO, "{0}::{1}:: invoked : {2}",new Object[]{AppCtrlPolicyDBUtil.sourceClass, sourceMethod,customerID});
            if (policyID == null || policyID == -1) {
                appCtrlLogger.log(Level.INFO, "{0}::{1}:: Invalid policy ID",new Object[]{AppCtrlPolicyDBUtil.sourceClass, sourceMethod});
                return;
            }
            String policyType = getPolicyType(policyID);
            // osType comes from ACPDataProvider and is compared with each device's OS_PLATFORM in
            // modifyStatusForResource, where the value 4 matches any platform.
            int osType = new ACPDataProvider().osPlatformCollectionContains(policyID, false, customerID);
            // Resource policy status is only maintained here for AppGroup and DiscoveryAndRemediation policies
            if (policyType == null || (!policyType.equalsIgnoreCase("AppGroup") && !policyType.equalsIgnoreCase("DiscoveryAndRemediation"))) {
                appCtrlLogger.log(Level.INFO, "{0}::{1}::Not applicable policy type, hence not updating ResourcePolicy",new Object[]{AppCtrlPolicyDBUtil.sourceClass, sourceMethod});
                return;
            }
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResourcePolicy"));
            selectQuery.addJoin(new Join("ResourcePolicy", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"},Join.INNER_JOIN));

            Criteria criteria = null;
            Criteria resCrit = null;
            Criteria policyCriteria = null;
            // Rows are limited to resources of customerID through the Resource join. A null
            // resourceIDs leaves the resource filter off.
            criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            if (resourceIDs != null) {
                resCrit = new Criteria(Column.getColumn("ResourcePolicy", "RESOURCE_ID"), resourceIDs.toArray(), QueryConstants.IN);
                criteria = criteria == null ? resCrit : criteria.and(resCrit);
            }
            
            if (policyID != null) {
                policyCriteria = new Criteria(Column.getColumn("ResourcePolicy", "POLICY_ID"), policyID, QueryConstants.EQUAL);
                criteria = criteria == null ? policyCriteria : criteria.and(policyCriteria);
            }
            if (resCrit == null && policyCriteria == null) {
                appCtrlLogger.log(Level.INFO, "{0}::{1}::Criteria is empty, hence not updating ResourcePolicy",new Object[]{AppCtrlPolicyDBUtil.sourceClass, sourceMethod});
                return;
            }

            selectQuery.setCriteria(criteria);
            // The total is counted on a clone taken before the Computer join and the sort are
            // added, so the later additions do not change the counted query. That count bounds the
            // paging loop below.
            int recordCount = DBUtil.getRecordCount((SelectQuery) selectQuery.clone(), "ResourcePolicy", "RESOURCE_POLICY_ID");

            selectQuery.addJoin(new Join("ResourcePolicy", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("ResourcePolicy", "*"));
            selectQuery.addSelectColumn(Column.getColumn("Computer", "OS_PLATFORM"));
            // A fixed order on RESOURCE_POLICY_ID keeps successive 5000-row ranges from
            // overlapping or skipping rows between queries.
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("ResourcePolicy", "RESOURCE_POLICY_ID"), false));
            // The platform and OS version of each device are loaded once, up front, and then
            // looked up per row.
            MultivaluedMap resourceMap = retrieveResourceDetailsMap(resourceIDs,policyID);
            DataObject dataObject = null;
            List dbRes = new ArrayList();
            // offSet is the page size for the paged update and also the batch size for the
            // inserts.
            int offSet = 5000;
            int startIndex = 0;
            // Pages of 5000 rows are read and written back until recordCount is covered. With
            // 12000 rows, the ranges start at 0, 5000 and 10000, which takes three round trips.
            // Each page is saved before the next one is read.
            while (startIndex < recordCount) {
                selectQuery.setRange(new Range(startIndex, offSet));
                dataObject = persistence.get(selectQuery);

                Iterator iterator = dataObject.getRows("ResourcePolicy");
                while (iterator.hasNext()) {
                    Row resPolicyRow = (Row) iterator.next();
                    Long resID = (Long) resPolicyRow.get("RESOURCE_ID");

                    // Every resource that already has a row is recorded, even when its row is
                    // skipped below, so that it is not inserted again later.
                    dbRes.add(resID); // Need to remove this list from resource ids to identiy whether policy already exist or need to add new.

                    Long lastUpdatedTime = Long.parseLong(resPolicyRow.get("APPLIED_TIME").toString());
                    Integer lastStatus = Integer.parseInt(resPolicyRow.get("STATUS_ID").toString());
                    // A row already at status 6 whose APPLIED_TIME is not older than the new
                    // appliedTime is kept unchanged. For example, stored time 1000 with status 6
                    // and appliedTime 900 is skipped. The same row at status 3, or with
                    // appliedTime 1100, is overwritten.
                    if (lastUpdatedTime >= appliedTime && lastStatus == 6) {
                        continue;
                    }
                    List<String> resourceDetails = (List<String>)resourceMap.get(resID);
                    resPolicyRow.set("STATUS_ID", status);
                    // The given remark may be replaced by a version, applicability or driver
                    // remark from modifyStatusForResource, based on the device's platform and OS
                    // version.
                    resPolicyRow.set("REMARKS",modifyStatusForResource(Integer.parseInt(resourceDetails.get(0)),resourceDetails.get(1),remarks,osType,resID));
                    resPolicyRow.set("APPLIED_TIME", appliedTime);
                    dataObject.updateRow(resPolicyRow);
                }
                startIndex += offSet;
                persistence.update(dataObject);
            }

            // After the resources that already had rows are removed, the rest are inserted in
            // batches of at most 5000. Each pass takes the first min(5000, size) ids, adds their
            // rows in one call, then removes them from the list. So 7000 new ids give batches of
            // 5000 and 2000. With resourceIDs null, nothing is inserted.
            if (resourceIDs != null) {
                resourceIDs.removeAll(dbRes); // Now we can iterate the list "resourceIDs" which are newly assigned resources to the policy.
                int start = 0;
                int end = 0;
                while (!resourceIDs.isEmpty()) {
                    end = Math.min(offSet, resourceIDs.size());
                    List<Long> subList = resourceIDs.subList(start, end);
                    dataObject = DataAccess.constructDataObject();
                    for (Long res : subList) {
                        Row resPolicyRow = new Row("ResourcePolicy");
                        resPolicyRow.set("RESOURCE_ID", res);
                        resPolicyRow.set("POLICY_ID", policyID);
                        List<String> resourceDetails = (List<String>)resourceMap.get(res);
                        resPolicyRow.set("STATUS_ID", status);
                        resPolicyRow.set("REMARKS",modifyStatusForResource(Integer.parseInt(resourceDetails.get(0)),resourceDetails.get(1),remarks,osType,res));
                        resPolicyRow.set("APPLIED_TIME", appliedTime);
                        dataObject.addRow(resPolicyRow);
                    }
                    persistence.add(dataObject);
                    resourceIDs.removeAll(subList);
                }
            }
        } catch (Exception e) {
            AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, "{0}::{1}::Exception ocurred while updating resourcePolicy", new Object[]{AppCtrlPolicyDBUtil.sourceClass, sourceMethod}, e);
        }
    }
    /**
     * Maps each device's RESOURCE_ID to a two-element list of its OS_PLATFORM and OS_VERSION as
     * strings, read from Computer. A non-null resourceIDs selects those ids. Otherwise, a non-null
     * policyId selects the devices that have a ResourcePolicy row for that policy. With both null,
     * an empty map is returned. A null OS_PLATFORM or OS_VERSION makes toString throw to the
     * caller.
     */
    public MultivaluedMap retrieveResourceDetailsMap(List<Long> resourceIDs , Long policyId) throws Exception {
        MultivaluedMap resourceMap = new MultivaluedHashMap();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Computer"));
        selectQuery.addSelectColumn(Column.getColumn("Computer", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Computer", "OS_PLATFORM"));
        selectQuery.addSelectColumn(Column.getColumn("Computer", "OS_VERSION"));
        if(resourceIDs != null){
            selectQuery.setCriteria(new Criteria(Column.getColumn("Computer", "RESOURCE_ID"), resourceIDs.toArray(), QueryConstants.IN));
        }else if(policyId != null){
            selectQuery.addJoin(new Join("Computer", "ResourcePolicy", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
            selectQuery.setCriteria(new Criteria(Column.getColumn("ResourcePolicy", "POLICY_ID"), policyId, QueryConstants.EQUAL));
        }else{
            return resourceMap;
        }
        DMDataSetWrapper dataSet = DMDataSetWrapper.executeQuery(selectQuery);
        while (dataSet.next()){
            // put replaces the value list for the key, so get(id) returns exactly the platform and
            // the version, which callers read at index 0 and index 1.
            resourceMap.put(dataSet.getValue("RESOURCE_ID"),Arrays.asList(dataSet.getValue("OS_PLATFORM").toString(),dataSet.getValue("OS_VERSION").toString()));
        }
        return resourceMap;
    }

    /**
     * Chooses the remark for one device by checking, in order: platform 2 with an OS version that
     * compareVersions rejects against 11; then a platform different from osType, unless osType is
     * 4; then platform 2 when getDriverStatusForResource is true. If none match, the given remarks
     * are kept. For example, platform 1 with osType 2 returns the not-applicable key, while
     * platform 1 with osType 4 falls through to the given remarks.
     */
    public String modifyStatusForResource(int platform, String osVersion, String remarks, int osType, Long resId) throws DataAccessException {
        if (platform == 2 && !MacDriverDeployService.getInstance().compareVersions(osVersion, "11")) {
            return "acp.common.status.version_not_supported";
        }
        if (osType != platform && osType != 4) {
            return "acp.common.status.appgroup_not_applicable";
        }
        if (platform == 2 && getDriverStatusForResource(resId)) {
            return "acp.common.status.mac_driver_not_installed";
        }
        return remarks;
    }

    /**
     * Returns false only when the resource has an ACPMacDriverInstStatus row with both
     * DRIVER_INSTALLATION_STATUS and FULL_DISK_STATUS true. A missing row, or either flag false,
     * returns true, which callers treat as the driver-not-installed case.
     */
    private boolean getDriverStatusForResource(Long resourceId) throws DataAccessException {
        Criteria resourceCrit = new Criteria(Column.getColumn("ACPMacDriverInstStatus", "RESOURCE_ID"),resourceId, QueryConstants.EQUAL);
        DataObject acpMacDriverDO = DataAccess.get("ACPMacDriverInstStatus", resourceCrit);
        if (acpMacDriverDO != null && !acpMacDriverDO.isEmpty()){
            boolean driverStatus = (boolean) acpMacDriverDO.getFirstRow("ACPMacDriverInstStatus").get("DRIVER_INSTALLATION_STATUS");
            boolean fullDiskStatus = (boolean) acpMacDriverDO.getFirstRow("ACPMacDriverInstStatus").get("FULL_DISK_STATUS");
            if(driverStatus && fullDiskStatus){
                return false;
            }
        }
        return true;
    }

/*
For the given CG, modify the resource policy status for policy
 */
    public void updatePolicyStatusWhenCGModified(Long policyID, Properties cgProperties, AppPolicyEvent appPolicyEvent, Long customerID) {
        // The custom group's modifiedTime, when present, becomes the applied time of every row
        // written below; otherwise the current clock time is used.
        long currentTime = System.currentTimeMillis();
        if (cgProperties.get("modifiedTime") != null) {
            currentTime = Long.parseLong(cgProperties.get("modifiedTime").toString());
        }

        Long[] resource = null;
        List<Long> resourceList = null;
        try {
            // For custom group category 2, all of the policy's ResourcePolicy rows are deleted and
            // then rebuilt, with status 3, from the group's current computers on the supported
            // platforms. In that case the added and removed flags are not consulted.
            if (appPolicyEvent.getCgCategory().intValue() == 2) {
                ArrayList policyIDs = new ArrayList();
                policyIDs.add(policyID);
                //delete the existing resource policies of the policy, since all devices of the CG are added again
                deleteExistingResourcePolicies(null, policyIDs, customerID);
                List<Long> computerList = new SMPResourceUtil().getComputersForCG(appPolicyEvent.getCustomGroupID(), appPolicyEvent.getCgCategory(), Arrays.asList(AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM), customerID);

                addOrUpdateResourceAssociatedToPolicy(computerList, policyID, 3, currentTime, "smp.appctrl.policystatus.newlyaddeddevice", customerID);
                appCtrlLogger.info("AppCtrlPolicyDBUtil.updatePolicyStatusWhenCGModified cgProps "+ cgProperties);
                return;
            }
            //When resource is added
            if (cgProperties.containsKey("newResourceAdded") && cgProperties.get("newResourceAdded").equals(true)) {//When the value contains newResourceAdded as true then fetch the resources from "newlyAddedResourcesLongList"
                // The added and removed lists are expected as Long[]; another array type throws a
                // ClassCastException, which is caught and logged below. The array is copied into a
                // new ArrayList because addOrUpdateResourceAssociatedToPolicy empties the list it
                // receives, and a list from Arrays.asList cannot shrink.
                resource = (Long[]) cgProperties.get("newlyAddedResourcesLongList");
                resourceList = new ArrayList<Long>(Arrays.asList(resource));
                addOrUpdateResourceAssociatedToPolicy(resourceList, policyID, 3, currentTime,"smp.appctrl.policystatus.newlyaddeddevice", customerID);
            }

            // Both flags can be true in one call; the additions above are then written before the
            // removed devices' rows are deleted.
            if (cgProperties.containsKey("resourcesRemoved") && cgProperties.get("resourcesRemoved").equals(true)) {
                ArrayList policyIDs = new ArrayList();
                policyIDs.add(policyID);
                resource = (Long[]) cgProperties.get("removedResourcesLongList");
                resourceList = new ArrayList<Long>(Arrays.asList(resource));
                //when device is removed from CG, need to delete data from DB corresponding to that device
                deleteExistingResourcePolicies(resourceList, policyIDs, customerID);
            }
        } catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, "Exception caught in AppCtrlPolicyDBUtil.updatePolicyStatusWhenCGModified : ", e);
        }
    }

    /**
     * Deletes the ResourcePolicy rows of the customer's policies, narrowed to the given resource
     * ids and policy ids when those lists are non-null. With both lists null, every ResourcePolicy
     * row linked to a policy of customerID and to an existing Resource row is deleted. Errors are
     * logged, not thrown.
     */
    public void deleteExistingResourcePolicies(List resourceIDs, List policyIDs, Long customerID) {
        DeleteQuery deleteQuery = new DeleteQueryImpl("ResourcePolicy");
        deleteQuery.addJoin(new Join("ResourcePolicy", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        deleteQuery.addJoin(new Join("ResourcePolicy", "PolicyToCustomerRel", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
        try {
            Criteria criteria = new Criteria(Column.getColumn("PolicyToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            if (resourceIDs != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("ResourcePolicy", "RESOURCE_ID"), resourceIDs.toArray(), QueryConstants.IN));
            }
            if (policyIDs != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("ResourcePolicy", "POLICY_ID"), policyIDs.toArray(), QueryConstants.IN));
            }
            if (criteria != null) {
                deleteQuery.setCriteria(criteria);
                SyMUtil.getPersistence().delete(deleteQuery);
            }
        } catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, "Exception caught in AppCtrlPolicyDBUtil.deleteExistingResourcePolicies : ", e);
        }
    }

    /**
     * Base query for the custom group lookup: the shared policy and custom group association
     * query, limited to application control policies, selecting the ApplicationPolicyDetails and
     * FilterToCustomGroupRel columns.
     */
    private SelectQuery getPolicyIDsAssociatedToResourceSQ() {
        SelectQuery selectQuery = new SMPPolicyDataProvider().getPolicyCustomGroupAssociationQuery();
        selectQuery.addJoin(new Join("Policy", "ApplicationPolicyDetails", new String[]{"POLICY_ID"}, new String[]{"APP_POLICY_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("ApplicationPolicyDetails", "*"));
        selectQuery.addSelectColumn(Column.getColumn("FilterToCustomGroupRel", "*"));
        return selectQuery;
    }   

    /**
     * Returns the id of one application control policy assigned to the custom group, or -1 when
     * none is found or the query fails. The policy type is AppGroup when isCorePolicy is true and
     * DiscoveryAndRemediation otherwise. The customer's all-managed group is answered by
     * getAllManagedCustomGroupPolicyID instead. With a null customGroupID no criteria are set, so
     * the first matching policy of any customer is returned.
     */
    public Long getPolicyIDsAssociatedToCustomGroup(Long customGroupID, Boolean isCorePolicy, Long customerID){
        Long allManagedCGID = CustomGroupingHandler.getAllManagedGroupResourceId(customerID, 1);
        if (allManagedCGID.equals(customGroupID)) {
            return getAllManagedCustomGroupPolicyID(1,isCorePolicy,customerID);
        }

         SelectQuery selectQuery = getPolicyIDsAssociatedToResourceSQ();
        selectQuery.addJoin(new Join("FilterToCustomGroupRel", "Resource", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
        if (customGroupID != null) {
            selectQuery.setCriteria(criteria.and(new Criteria(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), customGroupID, QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), (isCorePolicy ? "AppGroup" : "DiscoveryAndRemediation"), QueryConstants.EQUAL)));
        }

        DataObject dataObject = null;

        try {
            dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                Iterator iterator = null;
                // Only the first ApplicationPolicyDetails row is used, so a group with several
                // matching policies still yields a single id.
                Row row = dataObject.getRow("ApplicationPolicyDetails");
                return Long.parseLong(row.get("APP_POLICY_ID").toString());
            } else {
                appCtrlLogger.log(Level.INFO, "Exception caught in AppCtrlPolicyDBUtil.getPolicyIDs : DataObject ie Empty");
            }
        } catch (DataAccessException e) {
            appCtrlLogger.log(Level.SEVERE, "Exception caught in AppCtrlPolicyDBUtil.getPolicyIDs : ", e);
        }
        return -1L;
    }

    /**
     * Sets NEED_PRIVILEGE to status in one bulk update for the listed policies that belong to
     * customerID; the join leaves out ids of other customers. Errors are logged as warnings and
     * not rethrown.
     */
    public void updatePrivilegeStatus(List<Long> policyIDs, Boolean status, Long customerID) {
        UpdateQuery updateQuery = new UpdateQueryImpl("ApplicationPolicyDetails");
        updateQuery.addJoin(new Join("ApplicationPolicyDetails", "PolicyToCustomerRel", new String[]{"APP_POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("ApplicationPolicyDetails", "APP_POLICY_ID"), policyIDs.toArray(), QueryConstants.IN);
        criteria = criteria.and(new Criteria(Column.getColumn("PolicyToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        updateQuery.setCriteria(criteria);
        updateQuery.setUpdateColumn("NEED_PRIVILEGE", status);
        try {
            SyMUtil.getPersistence().update(updateQuery);
        } catch (DataAccessException e) {
            appCtrlLogger.log(Level.WARNING, "Exception while updating policy need privilege status", e);
        }
    }

     /**
      * Finds the policy of the requested type assigned to the customer's custom group that has
      * GROUP_CATEGORY 10 and the given GROUP_TYPE. It returns the first POLICY_ID, or -1 when
      * there is none or the query fails.
      */
     public Long getAllManagedCustomGroupPolicyID(Integer customGroupType, Boolean isCorePolicy, Long customerID){

        Long policyID  = -1L;
        String policyType = (isCorePolicy?"AppGroup":"DiscoveryAndRemediation");
        SelectQuery selectQuery = new SMPPolicyDataProvider().getPolicyCustomGroupAssociationQuery();
        selectQuery.addJoin(new Join("FilterToCustomGroupRel", "CustomGroup", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("CustomGroup", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));

        Criteria criteria = new Criteria(Column.getColumn("CustomGroup","GROUP_CATEGORY"),Integer.valueOf(10), QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("CustomGroup","GROUP_TYPE"),customGroupType, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("Policy","POLICY_TYPE"),policyType, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("Resource","CUSTOMER_ID"),customerID, QueryConstants.EQUAL));
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn("Policy","*"));
        try {
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if(!dataObject.isEmpty()){
                Row row = dataObject.getFirstRow("Policy");
                policyID = Long.parseLong(row.get("POLICY_ID").toString());
            }
        } catch (DataAccessException e) {
            appCtrlLogger.log(Level.WARNING, "Exception while adding computer in resource policy :: AppCtrlPolicyDBUtil : addComputerToResourcePolicyInAllCustomGroup", e);
        }

        return policyID;
    }

    /**
     * Returns the POLICY_TYPE of the policy, or null when no row exists or the query fails.
     * addOrUpdateResourceAssociatedToPolicy treats null as a type it does not handle.
     */
    public String getPolicyType(Long policyID) {
        String policyType = null;
        SelectQuery selectQuery = new SelectQueryImpl(new Table("Policy"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("Policy", "POLICY_ID"), policyID, QueryConstants.EQUAL));
        selectQuery.addSelectColumn(Column.getColumn("Policy", "POLICY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Policy", "POLICY_TYPE"));
        DataObject dataObject = null;
        try {
            dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("Policy");
                policyType = row.get("POLICY_TYPE").toString();
            }
        } catch (DataAccessException e) {
            appCtrlLogger.log(Level.WARNING, "Exception while getting policyType for policy : " + policyID + "  :: AppCtrlPolicyDBUtil : getPolicyType", e);
        }
        return policyType;
    }

    /**
     * Looks up the customer's default app groups for the custom group, using group types 1 and 0
     * and platform types 1 and 2. It deletes their ApplicationGroupDetails rows and returns their
     * ids. The ids are returned even if the delete fails; if the lookup itself fails, an empty
     * list is returned.
     */
    public List<Long> deleteDefaultAppGroups(Long customGroupID, Long customerID) {
        String sourceMethod = "deleteDefaultAppGroups";
        List<Long> defaultAppGroupIds = new ArrayList<>();
        try {
            List appGroupType = new ArrayList<>(); 
            appGroupType.add(1);
            appGroupType.add(0);

            List platformType = new ArrayList<>();
            platformType.add(1);
            platformType.add(2);

            defaultAppGroupIds = new AppCtrlDBUtil().getDefaultAppGroupIDs(customGroupID,appGroupType,platformType,customerID);
            DeleteQuery deleteQuery = new DeleteQueryImpl("ApplicationGroupDetails");

            Criteria criteria = new Criteria(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"), defaultAppGroupIds.toArray(), QueryConstants.IN);
            criteria = criteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            deleteQuery.setCriteria(criteria);
            SyMUtil.getPersistence().delete(deleteQuery);

        } catch (Exception e) {
             AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, "{0} :: {1} :: Exception while Deleting default AppGroups for the CG {2}", new Object[]{sourceClass,sourceMethod,customGroupID}, e);
        }
        return defaultAppGroupIds;
    }
    
    /**
     * Counts the APP_GROUP_ID values of primary app groups linked through policies to the custom
     * group, after getRBCGQueryUsingCG adjusts the query for loginId. Returns 0 when nothing
     * matches or the query fails. The data set and connection are closed in finally, including
     * after the early return in the catch, and a failure while closing is thrown as SQLException.
     */
    public Integer getAppGroupsAssociatedToCGCount(Long cgId, Long loginId) throws SQLException {
        String sourceMethod = "getAppGroupsAssociatedToCGCount";
        Integer count   =   0;
        DataSet dataSet    =   null;
        Connection connection   = null;
        SelectQuery selectQuery = new SMPPolicyDataProvider().getPolicyCustomGroupAssociationQuery();
        try {
            selectQuery.addJoin(new Join("Policy", "ApplicationPolicyDetails", new String[]{"POLICY_ID"}, new String[]{"APP_POLICY_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ApplicationPolicyDetails", "ApplicationPolicyToGroupRel", new String[]{"APP_POLICY_ID"}, new String[]{"APP_POLICY_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ApplicationPolicyToGroupRel", "ApplicationGroupDetails", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
            Criteria criteria = new Criteria(new Column("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), cgId, QueryConstants.EQUAL);

            criteria = criteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_TYPE"), AppCtrlConstants.PRIMARY_APPGROUPS, QueryConstants.IN));

            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(new Column("ApplicationGroupDetails", "APP_GROUP_ID").count());

            selectQuery = RBCAQueryProvider.getRBCGQueryUsingCG(selectQuery, loginId);

            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);

            // The count query returns one row whose first column holds the number.
            if (dataSet.next()) {
                count = Integer.parseInt(dataSet.getValue(1).toString());
            }
        } catch(Exception e) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "Exception while getting Appgroups associated with Custom Group" + e);
             return count;
        }
        finally{
            if (dataSet != null) {
                dataSet.close();
            }
            if (connection != null) {
                connection.close();
            }
    }
        return count;
    }  

    /**
     * Returns the APP_GROUP_ID of groups in the given categories that are linked to any of the
     * listed policies. One value is added per link row, so a group linked to two listed policies
     * appears twice. Errors are logged and the ids collected so far are returned.
     */
    public List<Long> getAppGroupsAssociatedToPolicies(List<Long> policyIds, List<Integer> groupCategory ) {
        String sourceMethod = "getAppGroupsAssociatedToCGCount";
        List<Long> appGroupIds = new ArrayList<Long>();
        DMDataSetWrapper dataSet = null;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ApplicationPolicyToGroupRel"));
        try {
            selectQuery.addJoin(new Join("ApplicationPolicyToGroupRel", "ApplicationGroupDetails", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
            Criteria criteria = new Criteria(new Column("ApplicationPolicyToGroupRel", "APP_POLICY_ID"), policyIds.toArray(), QueryConstants.IN);
            criteria = criteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_CATEGORY"), groupCategory.toArray(), QueryConstants.IN));
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(new Column("ApplicationGroupDetails", "APP_GROUP_ID"));

            dataSet = DMDataSetWrapper.executeQuery(selectQuery);
            while (dataSet.next()) {
                appGroupIds.add((Long)dataSet.getValue("APP_GROUP_ID"));
            }
        } catch (Exception e) {
            AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE,"{0}:{1}::Exception while getting Appgroups associated with Custom Group", new Object[]{AppCtrlPolicyDBUtil.sourceClass, sourceMethod}, e);
        }
        return appGroupIds;
    }

    /**
     * Reports whether the resource has a ResourcePolicy row for a policy of the requested type:
     * AppGroup when isCorePolicy is true, DiscoveryAndRemediation otherwise. The resource must
     * also have a SecurityManagedResource row, and both the resource and the policy must belong to
     * customerID. Errors are logged and give false.
     */
    public Boolean isPolicyAssociatedForResource(Long resourceID, Boolean isCorePolicy, Long customerID){
        String sourceMethod = "isPolicyAssociatedForResource";
        try{
            String policyType = (isCorePolicy?"AppGroup":"DiscoveryAndRemediation");
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Policy"));
            selectQuery.addJoin(new Join("Policy", "ResourcePolicy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("Policy", "PolicyToCustomerRel", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ResourcePolicy", "SecurityManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ResourcePolicy", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));


            Criteria criteria = new Criteria(Column.getColumn("Policy","POLICY_TYPE"),policyType,QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ResourcePolicy","RESOURCE_ID"),resourceID,QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("Resource","CUSTOMER_ID"),customerID,QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("PolicyToCustomerRel","CUSTOMER_ID"),customerID,QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);

            return DBUtil.getRecordCount(selectQuery, "Policy", "POLICY_ID") > 0;
        }catch(Exception ex){
            appCtrlLogger.log(Level.SEVERE, "Exception while checking, is policy associated for resource" + sourceClass + " : " + sourceMethod + " :: ", ex);
        }
        return false;
    }
}
