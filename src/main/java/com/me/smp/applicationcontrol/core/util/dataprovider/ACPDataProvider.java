/*
 * Reads application control policy data from the database to work out which operating system
 * platforms a collection or policy targets. Two query methods join a policy to its application
 * groups, each filtered by policy type and customer: one starts from a collection's configuration
 * data and one from the policy ID. A third reads the policy types linked to a collection.
 * osPlatformCollectionContains runs one of these and folds the PLATFORM_ID values of the matched
 * groups into a single code. Every method catches and logs its own exceptions and returns whatever
 * result it held at that point.
 */
package com.me.smp.applicationcontrol.core.util.dataprovider;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.util.SyMUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ACPDataProvider implements IACPDataProvider {

    private static final String SOURCE_CLASS = "ACPDataProvider";
    private static final Logger SM_LOGGER = Logger.getLogger("AppCtrlLogger");
    private static ACPDataProvider acpDataProvider = null;
    private static Persistence persistence = null;

    @Override
    public int  osPlatformCollectionContains(final Long collectionID, final boolean isCollnId,final Long customerID) {
        final String sourceMethod = "osPlatformCollectionContains";
        boolean isWindows = false;
        boolean isMac = false;
        // Stays -1 when no group or policy row qualifies, or when an exception reaches the catch.
        int value= -1;
        try {
            final ACPDataProvider acpDataProvider = new ACPDataProvider();
            SM_LOGGER.log(Level.INFO, "{0} :: {1} : invoked : collectionID {2} : cxid {3}", new Object[]{SOURCE_CLASS,sourceMethod,collectionID,customerID});
            DataObject appGrpDO = null;
            Iterator appGrpIterator ;
            if (isCollnId) {
                // A collectionID below 1 makes this return null, so the isEmpty check throws and
                // the catch returns -1.
                appGrpDO = acpDataProvider.getAppGrpPlatformData(collectionID, "AppGroup", customerID);
            } else{
                appGrpDO = acpDataProvider.getAppGrpPlatformDataFromPolicy(collectionID, "AppGroup", customerID);
            } if (!appGrpDO.isEmpty()) {
              // Iterates the joined ApplicationGroupDetails rows; platform values other than 1 and
              // 2 change nothing.
              appGrpIterator = appGrpDO.getRows("ApplicationGroupDetails");
            while (appGrpIterator.hasNext()) {
                final Row policyRow = (Row) appGrpIterator.next();
                final Integer platform = (Integer) policyRow.get("PLATFORM_ID");

                    // Until both platforms are seen, the latest matching row decides between 1 and
                    // 2; e.g. rows with PLATFORM_ID 2 then 1 set value to 2, then 1, then 4.
                    if (platform == 1) {
                        value=1;
                        isWindows = true;
                    }
                    if (platform == 2) {
                        value=2;
                        isMac = true;
                    }
                // Both Windows and Mac app groups present
                if (isWindows && isMac) {
                    // Once both flags are set the result cannot change, so the loop stops early.
                    value = 4;
                    break;
                }
                }
            } else {

                // Runs when no AppGroup rows match; isCollnId again selects how collectionID is read.
                appGrpDO = isCollnId ? acpDataProvider.getPolicyTypeFromColln(collectionID)
                        : SyMUtil.getPersistence().get("Policy", new Criteria(new Column("Policy", "POLICY_ID"), collectionID, 0));
                // Only DiscoveryAndRemediation and ACPTemporaryAccess policies give 1 here; any
                // other type keeps -1.
                if (!appGrpDO.isEmpty()) {
                    appGrpIterator = appGrpDO.getRows("Policy");
                    while (appGrpIterator.hasNext()) {
                        final Row policyRow = (Row) appGrpIterator.next();
                        final String policyType = (String) policyRow.get("POLICY_TYPE");
                        if (policyType != null && (policyType.equals("DiscoveryAndRemediation") || policyType.equals("ACPTemporaryAccess") ) ) {
                            value =1;
                        }
                    }
                }

            }
        } catch (Exception e) {
            SyMLogger.error(SM_LOGGER, SOURCE_CLASS, sourceMethod, "Exception : ", e);
        }
        return value;
    }

    /**
     * Returns null for a collectionID below 1 or when the query throws. Otherwise it returns one
     * row per policy and application group reachable from the collection's configuration data,
     * limited to the given policy type and customer.
     */
    @Override
    public DataObject getAppGrpPlatformData(final Long collectionID, final String policyType, final Long customerID) {
        final String sourceMethod = "getPolicyDeployData";
        final String baseTable = "Policy";
        DataObject policyDO = null;
        try {
            if (collectionID < 1) {
                return null;
            }
            // The join chain runs from collection to configuration data, to policy, to the
            // policy's application groups; PolicyToCustomerRel is joined only so the customer
            // filter can apply.
            final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));
            selectQuery.addJoin(new Join("CfgDataToCollection", "CFGDataToPolicy", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
            selectQuery.addJoin(new Join("CFGDataToPolicy", baseTable, new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));

            selectQuery.addJoin(new Join("Policy", "ApplicationPolicyToGroupRel", new String[]{"POLICY_ID"},new String[]{"APP_POLICY_ID"}, 2 ));
            selectQuery.addJoin(new Join("ApplicationPolicyToGroupRel", "ApplicationGroupDetails", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, 2));

            selectQuery.addJoin(new Join("Policy", "PolicyToCustomerRel", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
            Criteria criteria = new Criteria(new Column("CfgDataToCollection", "COLLECTION_ID"), collectionID, 0);
            criteria = criteria.and(new Criteria(new Column(baseTable, "POLICY_TYPE"), policyType, 0));
            criteria = criteria.and(new Criteria(new Column("PolicyToCustomerRel", "CUSTOMER_ID"), customerID, 0));
            selectQuery.setCriteria(criteria);
            // Only the policy ID, group ID and platform are fetched, which covers what
            // osPlatformCollectionContains reads.
            selectQuery.addSelectColumn(new Column(baseTable, "POLICY_ID"));
            selectQuery.addSelectColumn(new Column("ApplicationGroupDetails", "APP_GROUP_ID"));
            selectQuery.addSelectColumn(new Column("ApplicationGroupDetails", "PLATFORM_ID"));
            // The SQL text is built only for the debug log; the query itself runs through
            // persistence below.
            final String sql = RelationalAPI.getInstance().getSelectSQL(selectQuery);
            SyMLogger.debug(SM_LOGGER, SOURCE_CLASS, sourceMethod, "SQL : " + sql);
            policyDO = SyMUtil.getPersistence().get(selectQuery);
        }
        catch (Exception e) {
            SyMLogger.error(SM_LOGGER, SOURCE_CLASS, sourceMethod, "Exception : ", e);
        }
        return policyDO;
    }

    /**
     * Used when no AppGroup rows were found. It has no policy type or customer filter, so it
     * returns every policy linked to the collection together with its POLICY_TYPE.
     */
    public DataObject getPolicyTypeFromColln(final Long collectionID) {
        final String sourceMethod = "getPolicyTypeFromColln";
        final String baseTable = "Policy";
        DataObject policyDO = null;
        try {
            if (collectionID < 1) {
                return null;
            }
            final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));
            selectQuery.addJoin(new Join("CfgDataToCollection", "CFGDataToPolicy", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
            selectQuery.addJoin(new Join("CFGDataToPolicy", baseTable, new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
            final Criteria criteria = new Criteria(new Column("CfgDataToCollection", "COLLECTION_ID"), collectionID, 0);
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(new Column(baseTable, "POLICY_ID"));
            selectQuery.addSelectColumn(new Column(baseTable, "POLICY_TYPE"));
            final String sql = RelationalAPI.getInstance().getSelectSQL(selectQuery);
            SyMLogger.debug(SM_LOGGER, SOURCE_CLASS, sourceMethod, "SQL : " + sql);
            policyDO = SyMUtil.getPersistence().get(selectQuery);
        }
        catch (Exception e) {
            SyMLogger.error(SM_LOGGER, SOURCE_CLASS, sourceMethod, "Exception : ", e);
        }
        return policyDO;
    }

    /**
     * Same result shape as getAppGrpPlatformData, but it starts from the policy row, so there is
     * no configuration-data join and no guard on the ID value.
     */
    @Override
    public DataObject getAppGrpPlatformDataFromPolicy(final Long policyID, final String policyType, final Long customerID) {
        final String sourceMethod = "getPolicyDeployDatafromPolicyId";
        DataObject policyDO = null;
        try {

            final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Policy"));
            selectQuery.addJoin(new Join("Policy", "ApplicationPolicyToGroupRel", new String[]{"POLICY_ID"},new String[]{"APP_POLICY_ID"}, 2 ));
            selectQuery.addJoin(new Join("ApplicationPolicyToGroupRel", "ApplicationGroupDetails", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, 2));

            selectQuery.addJoin(new Join("Policy", "PolicyToCustomerRel", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
            Criteria criteria = new Criteria(new Column("Policy", "POLICY_ID"), policyID, 0);
            criteria = criteria.and(new Criteria(new Column("Policy", "POLICY_TYPE"), policyType, 0));
            criteria = criteria.and(new Criteria(new Column("PolicyToCustomerRel", "CUSTOMER_ID"), customerID, 0));
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(new Column("Policy", "POLICY_ID"));
            selectQuery.addSelectColumn(new Column("ApplicationGroupDetails", "APP_GROUP_ID"));
            selectQuery.addSelectColumn(new Column("ApplicationGroupDetails", "PLATFORM_ID"));
            final String sql = RelationalAPI.getInstance().getSelectSQL(selectQuery);
            SyMLogger.debug(SM_LOGGER, SOURCE_CLASS, sourceMethod, "SQL : " + sql);
            policyDO = SyMUtil.getPersistence().get(selectQuery);
        }
        catch (Exception e) {
            SyMLogger.error(SM_LOGGER, SOURCE_CLASS, sourceMethod, "Exception : ", e);
        }
        return policyDO;
    }

}
