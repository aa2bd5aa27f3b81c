package com.me.smp.applicationcontrol.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppCtrlDBUtil {

    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
    private static String sourceClass = AppCtrlDBUtil.class.getName();

    /**
     * Builds the rule query for one rule type, rooted at MasterApplicationRules and linked through
     * the group relation to ApplicationGroupDetails. Rows are always sorted by APP_RULE_ID
     * ascending. Each case adds the joins and columns for one rule kind. Any type other than 1, 2,
     * 3, 4, 5 or 9 falls to default and gets only APP_RULE_ID and APPLICABLE_FEATURES.
     */
    public SelectQuery getRuleQuery(Integer appRuleType) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MasterApplicationRules"));
			selectQuery.addJoin(new Join("MasterApplicationRules", "ACPApplicationGroupToRulesRel", 
					new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, 2));
			selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "ApplicationGroupDetails", 
					new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, 2));
			selectQuery.addSelectColumn(Column.getColumn("MasterApplicationRules", "APP_RULE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("MasterApplicationRules", "APPLICABLE_FEATURES"));
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("MasterApplicationRules", "APP_RULE_ID"), true));

			switch (appRuleType) {
				case 1:
					selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "ACPVendorRules", 
							new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, 2));
					selectQuery.addJoin(new Join("ACPVendorRules", "ACPVendorDetails", 
							new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, 2));
					selectQuery.addSelectColumns(getRepoSelectColumnList("ACPVendorDetails"));
					selectQuery.addSelectColumn(Column.getColumn("ACPVendorRules", "VERIFICATION_STATUS"));
					break;
					
				case 2:
					selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "ACPProductRules", 
							new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, 2));
					selectQuery.addJoin(new Join("ACPProductRules", "ACPProductVendorRel", 
							new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, 2));
					selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", 
							new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 2));
					selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails",
							new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, 2));
					selectQuery.addSelectColumns(getRepoSelectColumnList("ACPProductDetails"));
					selectQuery.addSelectColumns(getRepoSelectColumnList("ACPVendorDetails"));
					selectQuery.addSelectColumn(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"));
					selectQuery.addSelectColumn(Column.getColumn("ACPProductRules", "VERIFICATION_STATUS"));
					break;
				
				case 3:
					selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "ACPExecutableRuleList",
							new String[] {"APP_RULE_ID"}, new String[] { "APP_RULE_ID" }, 2));
					selectQuery.addJoin(new Join("ACPExecutableRuleList", "ACPExeProductVendorRel",
							new String[] {"EXE_PRODUCT_VENDOR_ID"}, new String[] { "EXE_PRODUCT_VENDOR_ID" }, 2));
					selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPExecutableDetails",
							new String[] {"EXECUTABLE_ID"}, new String[] { "EXECUTABLE_ID" }, 2));
					selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel",
							new String[] {"PRODUCT_VENDOR_ID"}, new String[] { "PRODUCT_VENDOR_ID" }, 2));
					selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails",
							new String[] {"VENDOR_ID"}, new String[] { "VENDOR_ID" }, 2));
					selectQuery.addSelectColumns(getRepoSelectColumnList("ACPExecutableDetails"));
					selectQuery.addSelectColumns(getRepoSelectColumnList("ACPVendorDetails"));
					selectQuery.addSelectColumn(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"));
					selectQuery.addSelectColumn(Column.getColumn("ACPExecutableRuleList", "VERIFICATION_STATUS"));
					break;
					
				case 4:
					selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "ACPFileHashRules",
							new String[] {"APP_RULE_ID"}, new String[] { "APP_RULE_ID" }, 2));
					selectQuery.addJoin(new Join("ACPFileHashRules", "ACPFileHashDetails",
							new String[] {"FILE_HASH_ID"}, new String[] { "FILE_HASH_ID" }, 2));
					// The hash join takes an explicit Criteria instead of column arrays. It still
					// matches FILE_HASH_ID on both sides.
					Criteria hashJoinCriteria = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"),
							Column.getColumn("ACPFileHashDetails", "FILE_HASH_ID"), 0);
					selectQuery.addJoin(new Join("ACPFileHashDetails", "ACPHashExeProductVendorRel", hashJoinCriteria, 2));
					selectQuery.addSelectColumns(getRepoSelectColumnList("ACPFileHashDetails"));
					break;
					
				case 5:
					selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "ApprovedFolderRules",
							new String[] {"APP_RULE_ID"}, new String[] { "APP_RULE_ID" }, 2));
					selectQuery.addSelectColumn(Column.getColumn("ApprovedFolderRules", "FOLDER_PATH"));
					break;
					
				case 9:
					selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "StoreAppRuleList",
							new String[] {"APP_RULE_ID"}, new String[] { "APP_RULE_ID" }, 2));
					selectQuery.addJoin(new Join("StoreAppRuleList", "StoreAppRepo",
							new String[] {"STOREAPP_ID"}, new String[] { "STOREAPP_ID" }, 2));
					selectQuery.addSelectColumns(getRepoSelectColumnList("StoreAppRepo"));
					break;
				
				default:
					break;
			}
		return selectQuery;
    }

    public DataObject getAllAppGroups(Long customerID, Long customGroupID) throws DataAccessException {
        String sourceMethod = "getAllAppGroups";
        // This empty object is replaced by the query result and is never returned on its own.
        DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
        appCtrlLogger.log(Level.FINEST, sourceClass+":"+sourceMethod+"::Going to fetch All App group details ");
	try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ApplicationGroupDetails"));
            selectQuery.addJoin(new Join("ApplicationGroupDetails", "AaaUser",
                    new String[]{"CREATED_BY"}, new String[]{"USER_ID"}, 2));
            Criteria criteria = new Criteria(Column.getColumn("ApplicationGroupDetails", "CUSTOMER_ID"), customerID, 0);
			// Limits results to groups of GROUP_TYPE 0 or 1.
			ArrayList groupTypeList = new ArrayList();
			groupTypeList.add(Integer.valueOf(0));
			groupTypeList.add(Integer.valueOf(1));
			criteria = criteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_TYPE")
					, groupTypeList.toArray(), 8));
            SortColumn sortColumn = new SortColumn(Column.getColumn("ApplicationGroupDetails", "GROUP_NAME"), true);

            // Only the app groups tied to the policy of the given custom group
			if (customGroupID != null) {
				// Takes only the first policy the custom group is linked to, so the group is
				// expected to have at least one "AppGroup" policy for this customer. Any further
				// policies are ignored.
				Long policyID = (Long) new SMPPolicyDataProvider().getPolicyIDAssociatedToGroup(customGroupID, "AppGroup", customerID).get(0);
				Join policyGroupJoin = new Join("ApplicationGroupDetails", "ApplicationPolicyToGroupRel", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, 2);
                selectQuery.addJoin(policyGroupJoin);
                criteria = criteria.and(new Criteria(Column.getColumn("ApplicationPolicyToGroupRel", "APP_POLICY_ID"), policyID, 0));
            }// Otherwise only the app groups of category 0
	        else {
                criteria = criteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_CATEGORY"), Integer.valueOf(0), 0));
            }
            selectQuery.addSortColumn(sortColumn);
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("ApplicationGroupDetails", "*"));
            selectQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            dataObject = SyMUtil.getPersistence().get(selectQuery);
	    return dataObject;
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, sourceClass+":"+sourceMethod+":: Exception while fetching the app group details ", ex);
            throw ex;
        }
    }
    
    /**
     * Single-ID form of the list overload below, so both share one query and the same customer
     * check.
     */
    public DataObject getAppGroupDetails(Long customerID,Long appGroupID) throws Exception {
		ArrayList<Long> appGroupIDs = new ArrayList<>();
		appGroupIDs.add(appGroupID);
		return getAppGroupDetails(customerID, appGroupIDs);

    }

    public DataObject getAppGroupDetails(Long customerID,List<Long> appGroupIDs) throws Exception {
		String sourceMethod = "getAppGroupDetails";
		DataObject dataObject = null;
		appCtrlLogger.log(Level.FINEST, sourceClass + ":"+ sourceMethod + "::Going to fetch the app group " + "details from the DB for the appGroupIDs:" + appGroupIDs);
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ApplicationGroupDetails"));
			// The customer criteria keeps IDs that belong to another customer out of the result.
			Criteria criteria = new Criteria(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"),
					appGroupIDs.toArray(), 8);
			criteria = criteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "CUSTOMER_ID"), customerID,0));
			SortColumn sortColumn = new SortColumn(Column.getColumn("ApplicationGroupDetails", "GROUP_NAME"), true);
			selectQuery.addSortColumn(sortColumn);
			selectQuery.addSelectColumn(Column.getColumn("ApplicationGroupDetails", "*"));
			selectQuery.setCriteria(criteria);
			dataObject = DataAccess.get(selectQuery);
			return dataObject;

		} catch (Exception ex) {
			appCtrlLogger.log(Level.SEVERE,
					sourceClass + ":" + sourceMethod + ":: Exception while fetching the app group details from the DB for the appGroupID:" + appGroupIDs,
					ex);
		throw ex;
		}
	}

	public DataObject getAppGroupPolicyDetails(List<Long> appGroupIDs,Long customerID) throws Exception {
		String sourceMethod = "getAppGroupDetails";
		DataObject dataObject = null;
		appCtrlLogger.log(Level.FINEST, sourceClass + ":"+ sourceMethod + "::Going to fetch the app group " + "details from the DB for the appGroupID:" + appGroupIDs);
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ApplicationGroupDetails"));
			// Uses join type 1, while the other queries in this class use 2. Each group row comes
			// back with its ApplicationPolicyToGroupRel columns.
			selectQuery.addJoin(new Join("ApplicationGroupDetails", "ApplicationPolicyToGroupRel", new String[] { "APP_GROUP_ID" },
					new String[] { "APP_GROUP_ID" }, 1));
			
			Criteria criteria = new Criteria(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"),
					appGroupIDs.toArray(), 8);
			criteria = criteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "CUSTOMER_ID"), customerID, 0));
			// Sorted by APP_GROUP_ID, whereas getAppGroupDetails sorts by GROUP_NAME.
			SortColumn sortColumn = new SortColumn(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"), true);
			selectQuery.addSelectColumn(Column.getColumn("ApplicationGroupDetails", "*"));
			selectQuery.addSelectColumn(Column.getColumn("ApplicationPolicyToGroupRel", "*"));
			selectQuery.addSortColumn(sortColumn);
			selectQuery.setCriteria(criteria);
			dataObject = DataAccess.get(selectQuery);
			return dataObject;

		} catch (Exception ex) {
			appCtrlLogger.log(Level.SEVERE,
					sourceClass + ":" + sourceMethod + ":: Exception while fetching the app group details from the DB for the appGroupID:" + appGroupIDs,
					ex);
		throw ex;
		}
	}
    
    public Properties getAppGroupProps(Long customerID, Long appGroupID, List appGroupTypeList, Integer appGroupCategory) {
        String sourceMethod = "getAppGroupProps";
        Properties appGroupProps = null;
        // A null customer ID or -1 counts as no customer. The null check must come first, because
        // comparing with -1L unboxes the value.
        if (customerID != null && customerID != -1L) {
            try {
                Criteria criteria = new Criteria(Column.getColumn("ApplicationGroupDetails", "CUSTOMER_ID"),
                        customerID, 0);
                // A null or -1 appGroupID means no ID filter.
                Criteria appGroupIDCrit =
                        appGroupID == null || appGroupID == -1L ? null :
                                                                  new Criteria(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"),
                                                                               appGroupID, 0);
                Criteria appGroupTypeCrit =
                        isValidAppGroupType(appGroupTypeList) ? new Criteria(Column.getColumn("ApplicationGroupDetails",
                                                                                              "GROUP_TYPE"),
                                                                             appGroupTypeList.toArray(),
                                                                             8) :
                        null;
                // A category outside AppCtrlConstants.APPGROUP_CATEGORIES is ignored rather than
                // rejected.
                Criteria appGroupCatCrit =
                        appGroupCategory == null || !Arrays.asList(AppCtrlConstants.APPGROUP_CATEGORIES).contains(appGroupCategory) ?
                        null :
                        new Criteria(Column.getColumn("ApplicationGroupDetails",
                                                      "GROUP_CATEGORY"),
                                     appGroupCategory, 0);
                // The table is read only when at least one filter beyond the customer was
                // accepted. With a customer filter alone, the method returns null without
                // querying.
                if (appGroupIDCrit != null || appGroupTypeCrit != null || appGroupCatCrit != null) {

                    // The accepted filters are ANDed onto the customer criteria one at a time. A
                    // filter that failed validation is left out instead of failing the call.
                    criteria = appGroupIDCrit != null ? criteria.and(appGroupIDCrit) : criteria;
                    criteria = appGroupTypeCrit != null ? criteria.and(appGroupTypeCrit) : criteria;
                    criteria = appGroupCatCrit != null ? criteria.and(appGroupCatCrit) : criteria;

                    DataObject dataObject = DataAccess.get("ApplicationGroupDetails", criteria);
                    if (!dataObject.isEmpty()) {
                        appGroupProps = new Properties();
                        Row row = dataObject.getFirstRow("ApplicationGroupDetails");
                        // Reads only the first matching row, so a filter that matches several
                        // groups yields whichever row comes first. Every column here goes through
                        // toString(), so each one is expected to be non-null.
                        appGroupProps.put("APP_GROUP_ID", row.get("APP_GROUP_ID").toString());
                        appGroupProps.put("DESCRIPTION", row.get("DESCRIPTION").toString());
                        appGroupProps.put("GROUP_NAME", row.get("GROUP_NAME").toString());
                        appGroupProps.put("GROUP_TYPE", row.get("GROUP_TYPE").toString());
                        appGroupProps.put("PLATFORM_ID", row.get("PLATFORM_ID").toString());
                        appGroupProps.put("GROUP_CATEGORY", row.get("GROUP_CATEGORY").toString());
                        appGroupProps.put("MANUAL_ELEVATION", row.get("MANUAL_ELEVATION").toString());
                        appGroupProps.put("CREATED_BY", row.get("CREATED_BY").toString());
                        appGroupProps.put("CREATED_TIME", row.get("CREATED_TIME").toString());
                        appGroupProps.put("LAST_MODIFIED_BY", row.get("LAST_MODIFIED_BY").toString());
                        appGroupProps.put("LAST_UPDATED_TIME", row.get("LAST_UPDATED_TIME").toString());
                    }
                }
            } catch (Exception ex) {
                // Failures are logged and swallowed here, so callers can only detect them through
                // the return value.
                AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, "{0}:{1}::Exception occurred while getting appgroup Properties", new Object[] { sourceClass, sourceMethod }, ex);
            }
        } else {
            appCtrlLogger.log(Level.SEVERE, "{0}:{1}::Invalid Customer ID", new Object[] { sourceClass, sourceMethod });
        }
        return appGroupProps;
    }
    

    /**
     * Returns true only for a non-empty list whose every element is in
     * AppCtrlConstants.APPGROUP_TYPES. One unknown element drops the whole GROUP_TYPE filter, and
     * so does a null or empty list.
     */
    private boolean isValidAppGroupType(List appGroupTypeList) {

        if (appGroupTypeList == null || appGroupTypeList.isEmpty()) {
            return false;
        }
        List validAppGroupTypes = Arrays.asList(AppCtrlConstants.APPGROUP_TYPES);
        for (Object appGroupType : appGroupTypeList) {
            if (!validAppGroupTypes.contains(appGroupType)) {
                return false;
            }
        }
        return true;
    }

    public Long addOrUpdateAppGroupDetails(Long customerID, Long userID, Long groupID, String groupName, Integer appGroupCategory, Integer groupType, Integer platformID, String description, Boolean isElevationEnabled) throws Exception {
        String sourceMethod = "addOrUpdateAppGroupDetails";
        appCtrlLogger.logp(Level.FINEST, sourceClass , sourceMethod , "::Going to update the app group details in the DB. Details: {0} , {1} , {2} , {3} , {4}", new Object[]{groupID, groupName, appGroupCategory, groupType, description});
	try {
	    DataObject dataObject;
            long currentTime = System.currentTimeMillis();
	    // A null or -1 groupID creates a new group; any other value updates the existing one.
	    if (groupID != null && groupID != -1L) {
                dataObject = getAppGroupDetails(customerID,groupID);
                // An ID that matches no row for this customer leaves the data object as returned,
                // with nothing added.
                if (dataObject != null && !dataObject.isEmpty()) {
                    Row row = dataObject.getFirstRow("ApplicationGroupDetails");
                    if (SyMUtil.isStringValid(groupName)) {
                        row.set("GROUP_NAME", groupName);
                    }
                    // A description with "null" anywhere in it is not written, so the stored text
                    // stays unchanged.
                    if (description != null && !description.contains("null")) {
                        row.set("DESCRIPTION", description);
                    }
                    // On update, the type is checked against AppCtrlConstants.PRIVILEGE_TYPES, and
                    // an unlisted value keeps the stored type.
                    if (groupType != null && groupType != -1 && Arrays.asList(AppCtrlConstants.PRIVILEGE_TYPES).contains(groupType)) {
                        row.set("GROUP_TYPE", groupType);
                    }
                    // The elevation flag, modifier and time are always overwritten on update, even
                    // when the caller passes null.
                    row.set("MANUAL_ELEVATION", isElevationEnabled);
                    row.set("LAST_UPDATED_TIME", currentTime);
                    row.set("LAST_MODIFIED_BY", userID);
                    dataObject.updateRow(row);
                }
            } else {
                // The insert path writes every value as given, with no validation. Both CREATED_BY
                // and LAST_MODIFIED_BY are set to the caller.
                dataObject = SyMUtil.getPersistence().constructDataObject();
                Row row = new Row("ApplicationGroupDetails");
                row.set("CUSTOMER_ID", customerID);
                row.set("GROUP_NAME", groupName);
                row.set("GROUP_TYPE", groupType);
                row.set("PLATFORM_ID", platformID);
                row.set("GROUP_CATEGORY", appGroupCategory);
                row.set("MANUAL_ELEVATION", isElevationEnabled);
                row.set("DESCRIPTION", description);
                row.set("CREATED_TIME", currentTime);
                row.set("LAST_UPDATED_TIME", currentTime);
                row.set("LAST_MODIFIED_BY", userID);
                row.set("CREATED_BY", userID);
                dataObject.addRow(row);
            }
            // update() returns the persisted object, which is reassigned so that on insert the
            // APP_GROUP_ID read below is the generated one.
            dataObject = SyMUtil.getPersistence().update(dataObject);
	    groupID = (Long) dataObject.getRow("ApplicationGroupDetails").get("APP_GROUP_ID");
        } catch (Exception ex) {
            AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, " {0} :: {1} :: Exception while add/update appgroups. Details: {2} , {3} , {4} , {5} , {6} ", new Object[]{sourceClass, sourceMethod, groupID, groupName, appGroupCategory, groupType, description}, ex);
	    throw ex;
        }
        return groupID;
    }

}
