package com.me.smp.applicationcontrol.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.common.util.SMPResourceUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MultivaluedMap;

public class AppCtrlDBUtil {

	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");

	private static String sourceClass = AppCtrlDBUtil.class.getName();
	
	/**
	 * This method builds the repository query for application rule creation, based on the application rule type, restricted to the given custom group (or) all managed computers
	 * @param customerID - Customer ID
	 * @param appRuleTypeID - Application rule type
	 * @param customGroupID - Custom group ID (or) null
	 * @param cgCategory - Custom group category
	 * @param searchStr - Search string, by which it should be searched in repository
	 * @param startIndex - Start index to get limited rows
	 * @param limit - Limit to get limited rows
	 * @param filterProps - Filter properties, including the platform ID
	 * @return selectQuery
	 */
	public SelectQuery getRepositoryDetailsForRuleCreation(Long customerID, Integer appRuleTypeID, Long customGroupID, Integer cgCategory, String searchStr, Integer startIndex, Integer limit, Properties filterProps) {
		String sourceMethod = "getRepositoryDetailsForRuleCreation";
		boolean isAllMgComputer = Boolean.FALSE;
		boolean isDynamicCG = Boolean.FALSE;
		SelectQuery selectQuery = null;
		Integer platformType = (Integer) filterProps.get("platformID");
		// Unknown app ids are looked up per platform, and each detail join below uses them to
		// leave out the unknown placeholder row.
		HashMap unknownAppIDs = new AppCtrlParamUtil().getUnknownAppIDsFromCache(platformType, customerID);
		try {
			SMPResourceUtil smpResourceUtil = new SMPResourceUtil();
			if (cgCategory != null) {
				// Category 10 marks the all-managed-computers group and category 2 a dynamic
				// group. Any other positive category is treated as a static group.
				if (cgCategory == 10) {
					isAllMgComputer = Boolean.TRUE;
				} else if (cgCategory == 2) {
					isDynamicCG = Boolean.TRUE;
				}
			}
			Hashtable ruleDependencyTables = new AppCtrlRulesHandler().getAppRulesDependencyTables(appRuleTypeID);
			Criteria criteria = null, cgCriteria = null;
			// A group counts as selected only when an id is given, it is not the all-managed
			// group, and the category is positive. In every other case the query covers the whole
			// customer repository.
			Boolean isCgSelected = (customGroupID != null && !customGroupID.equals(CustomGroupingHandler.getAllManagedGroupResourceId(customerID, 1)) && cgCategory != null && cgCategory > 0);
			selectQuery = new SelectQueryImpl(Table.getTable("ACPHashExeProductVendorRel"));
			if (appRuleTypeID.equals(9)) { // App Rules for store app
				// Store app rules are accepted only for platform 1. Any other platform makes the
				// request fail.
				if (platformType != 1) {
					appCtrlLogger.log(Level.WARNING, "{0}:{1}::Only Windows platform supported in Store Apps", new Object[]{AppCtrlDBUtil.sourceClass, sourceMethod});
					throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Only Windows platform supported in Store Apps", new String[0]);
				}
				selectQuery = new SelectQueryImpl(Table.getTable("StoreAppRepo"));
				if (isCgSelected) {
					if (isDynamicCG) {
						// For a dynamic group, the group query itself becomes the base query, and
						// store app rows are reached through its resources.
						selectQuery = smpResourceUtil.getDynamicCGQuery(customGroupID, null, customerID);
						selectQuery.addJoin(new Join("SecurityManagedResource", "ResourceStoreAppList", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
						// RESOURCE_ID is written into the caller's filterProps, so the filter step
						// further down sees the selected group.
						filterProps.put("RESOURCE_ID", customGroupID);
						selectQuery.addJoin(new Join("ResourceStoreAppList", "StoreAppRepo", new String[]{"STOREAPP_ID"}, new String[]{"STOREAPP_ID"}, 2));
					} else if (!isAllMgComputer) {
						selectQuery.addJoin(new Join("StoreAppRepo", "ResourceStoreAppList", new String[]{"STOREAPP_ID"}, new String[]{"STOREAPP_ID"}, 2));
						selectQuery.addJoin(new Join("ResourceStoreAppList", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
						selectQuery.addJoin(new Join("ResourceStoreAppList", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, 2));
						selectQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));

						cgCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), customGroupID, 0);
						// Only members whose MANAGED_STATUS is 61 and which belong to this
						// customer are counted.
						cgCriteria = cgCriteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0));
						cgCriteria = cgCriteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0));
						filterProps.put("RESOURCE_ID", customGroupID);
					}
				}
				selectQuery.addSelectColumns(getRepoSelectColumnList("StoreAppRepo"));
				// For store apps, the customer restriction is set here, after the select columns,
				// and cgCriteria is merged onto it further down.
				selectQuery.setCriteria(new Criteria(Column.getColumn("StoreAppRepo", "CUSTOMER_ID"), customerID, 0));
			} else {
				selectQuery = new SelectQueryImpl(Table.getTable("ACPHashExeProductVendorRel"));
				if (isCgSelected) {
					SelectQuery innerQuery = null;
					if (isDynamicCG) {
						innerQuery = smpResourceUtil.getDynamicCGQuery(customGroupID, null, customerID);
						innerQuery.addJoin(new Join("SecurityManagedResource", "ACPResourceExecutableList", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
					} else if (!isAllMgComputer) {
						// The selected group is expanded to every mapped group id, and the
						// membership check below uses an IN on that whole set rather than equality
						// on one id.
						Set<Long> cgList = CustomGroupUtil.getAllMappedCGIds(Collections.singletonList(customGroupID));
						innerQuery = new SelectQueryImpl(new Table("CustomGroupMemberRel"));
						innerQuery.addJoin(new Join("CustomGroupMemberRel", "ManagedComputer", new String[]{"MEMBER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
						innerQuery.addJoin(new Join("ManagedComputer", "SecurityManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
						innerQuery.addJoin(new Join("SecurityManagedResource", "ACPResourceExecutableList", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
						innerQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
						Criteria joinCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), cgList.toArray(), 8);
						joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0));
						joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0));
						innerQuery.setCriteria(joinCriteria);
					}
					Column hashExeProductVendorIdColumn = new Column("ACPResourceExecutableList", "HASH_EXE_PROD_VENDOR_ID", "hashExeProductVendorId");
					List groupByList = new ArrayList();
					groupByList.add(hashExeProductVendorIdColumn);
					innerQuery.addSelectColumn(hashExeProductVendorIdColumn);
					GroupByClause groupByClause = new GroupByClause(groupByList);
					innerQuery.setGroupByClause(groupByClause);

					// The member list is wrapped as a derived table grouped by
					// HASH_EXE_PROD_VENDOR_ID, so each repository row joins at most once no matter
					// how many group members report it.
					DerivedTable subTable = new DerivedTable("SubQuery", innerQuery);
					selectQuery.addJoin(new Join(Table.getTable("ACPHashExeProductVendorRel"), subTable, new String[]{"HASH_EXE_PROD_VENDOR_ID"}, new String[]{"hashExeProductVendorId"}, 2));
					filterProps.put("RESOURCE_ID", customGroupID);
				}
				if (appRuleTypeID.equals(1)) {
					selectQuery = vendorDetailsSelectQuery(selectQuery, unknownAppIDs, platformType);
					selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_ID"));
					selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"));
					// For platform 2, TEAM_ID is also selected, and BUNDLE_ID too in the product
					// and executable rule types.
					if (platformType == 2) {
						selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "TEAM_ID"));
					}
					selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"));
					selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "PLATFORM_ID"));
				} else if (appRuleTypeID.equals(2)) {
					selectQuery = productDetailsSelectQuery(selectQuery, unknownAppIDs, platformType);

					selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_ID"));
					selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"));
					if (platformType == 2) {
						selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "TEAM_ID"));
						selectQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "BUNDLE_ID"));
					}
					selectQuery.addSelectColumn(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"));
					selectQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"));
					selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"));
					selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "PLATFORM_ID"));

				} else if (appRuleTypeID.equals(3)) {
					selectQuery = knownExeDetailsSelectQuery(selectQuery, unknownAppIDs, platformType);
					selectQuery.addSelectColumn(Column.getColumn("ACPExecutableDetails", "FILE_NAME"));
					selectQuery.addSelectColumn(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"));
					selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_ID"));
					selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"));
					if (platformType == 2) {
						selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "TEAM_ID"));
						selectQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "BUNDLE_ID"));
					}
					selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"));
					selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "PLATFORM_ID"));
				} else if (appRuleTypeID.equals(4)) {
					selectQuery = fileHashDetailsSelectQuery(unknownAppIDs, platformType, selectQuery);
					selectQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "FILE_HASH_ID"));
					selectQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "FILE_NAME"));
					selectQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "SHA256_HASH"));
					selectQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "HASH_TYPE"));
					selectQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "PLATFORM_ID"));
					selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"));
				}
				// This replaces any criteria the join helpers put on the query, so the customer
				// restriction must be set before the group and filter criteria are merged in
				// below.
				selectQuery.setCriteria(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "CUSTOMER_ID"), customerID, 0));
			}
			// Filter criteria are built against the query as it stands now, after the rule-type
			// joins have been added, so they can refer to the tables those joins brought in.
			Criteria filterCriteria = getFilterCriteriaForRules(filterProps, selectQuery, ruleDependencyTables, platformType, customerID);
			selectQuery.addSortColumns(getSortColumnList(appRuleTypeID));
			if (startIndex != null && limit != null) {
				// Page size is capped at 5000 rows whatever the caller asks for. For example,
				// startIndex 0 with limit 10000 yields a range of 0 and 5000. When either bound is
				// null, no range is set and all matching rows are returned.
				limit = Math.min(limit, 5000);
				selectQuery.setRange(new Range(startIndex, limit));
			}
			if (cgCriteria != null) {
				criteria = criteria != null ? criteria.and(cgCriteria) : cgCriteria;
			}
			if (filterCriteria != null) {
				criteria = criteria != null ? criteria.and(filterCriteria) : filterCriteria;
			}
			if (criteria != null) {
				// Combines the criteria built above with the customer criteria already on the
				// query, so the customer restriction set in either branch is kept and the group
				// and filter criteria are ANDed onto it.
				criteria = selectQuery.getCriteria() != null ? selectQuery.getCriteria().and(criteria) : criteria;
				selectQuery.setCriteria(criteria);
			}
			// Group by every selected column
			selectQuery.setGroupByClause(new GroupByClause(selectQuery.getSelectColumns()));
			if (com.me.devicemanagement.framework.server.util.SyMUtil.isStringValid(searchStr)) {
				// Search runs after the group-by is set, so the sort columns it adds for each
				// searched column are not part of the grouping.
				selectQuery = addSearchCriteriaForAppRuleRepo(selectQuery, searchStr, ruleDependencyTables, platformType);
			}
		} catch (Exception ex) {
			AppCtrlLogUtil.addLog(AppCtrlDBUtil.appCtrlLogger, Level.SEVERE, "{0}:{1}::Exception while getting the repository details for application rule creation", new Object[]{AppCtrlDBUtil.sourceClass, sourceMethod}, ex);
		}
		return selectQuery;
	}

	/**
	 * Joins the file hash details for the platform and leaves out that platform's unknown file
	 * hash id. The unknown id must be present in the cache map, or the lookup throws.
	 */
	private static SelectQuery fileHashDetailsSelectQuery(HashMap unknownAppIDs, Integer platformType, SelectQuery selectQuery) {
		Criteria hashJoinCriteria = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), Column.getColumn("ACPFileHashDetails", "FILE_HASH_ID"), 0);
		hashJoinCriteria = hashJoinCriteria.and(new Criteria(Column.getColumn("ACPFileHashDetails", "FILE_HASH_ID"), Long.parseLong(unknownAppIDs.get(AppCtrlConstants.UNKNOWN_FILE_HASH_ID[platformType]).toString()), 1));
		hashJoinCriteria = hashJoinCriteria.and(new Criteria(Column.getColumn("ACPFileHashDetails", "PLATFORM_ID"), platformType, 0));
		selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPFileHashDetails", hashJoinCriteria, 2));
		return selectQuery;
	}

	/**
	 * Joins the executable details and leaves out the unknown executable id. It then joins product
	 * and vendor so their columns can be selected.
	 */
	private static SelectQuery knownExeDetailsSelectQuery(SelectQuery selectQuery, HashMap unknownAppIDs, Integer platformType) {
		selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, 2));
		Criteria exeJoinCriteria = new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"), Column.getColumn("ACPExecutableDetails", "EXECUTABLE_ID"), 0);
		exeJoinCriteria = exeJoinCriteria.and(new Criteria(Column.getColumn("ACPExecutableDetails", "EXECUTABLE_ID"), Long.parseLong(unknownAppIDs.get(AppCtrlConstants.UNKNOWN_EXECUTABLE_ID[platformType]).toString()), 1));
		exeJoinCriteria = exeJoinCriteria.and(new Criteria(Column.getColumn("ACPExecutableDetails", "PLATFORM_ID"), platformType, 0));
		selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPExecutableDetails", exeJoinCriteria, 2));
		selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, 2));
		selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 2));
		selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, 2));
		return selectQuery;
	}

	/**
	 * Joins the product details and leaves out the unknown product id. The vendor join is added so
	 * vendor columns are available.
	 */
	private static SelectQuery productDetailsSelectQuery(SelectQuery selectQuery, HashMap unknownAppIDs, Integer platformType) {
		selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, 2));
		selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, 2));
		Criteria prodJoinCriteria = new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), Column.getColumn("ACPProductDetails", "PRODUCT_ID"), 0);
		prodJoinCriteria = prodJoinCriteria.and(new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"), Long.parseLong(unknownAppIDs.get(AppCtrlConstants.UNKNOWN_PRODUCT_ID[platformType]).toString()), 1));
		prodJoinCriteria = prodJoinCriteria.and(new Criteria(Column.getColumn("ACPProductDetails", "PLATFORM_ID"), platformType, 0));
		selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", prodJoinCriteria, 2));
		selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, 2));
		return selectQuery;
	}

	/**
	 * Joins the vendor details and leaves out the unknown vendor id for the platform.
	 */
	private static SelectQuery vendorDetailsSelectQuery(SelectQuery selectQuery, HashMap unknownAppIDs, Integer platformType) {
		selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, 2));
		selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, 2));
		Criteria vendorJoinCriteria = new Criteria(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), Column.getColumn("ACPVendorDetails", "VENDOR_ID"), 0);
		vendorJoinCriteria = vendorJoinCriteria.and(new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"), Long.parseLong(unknownAppIDs.get(AppCtrlConstants.UNKNOWN_VENDOR_ID[platformType]).toString()), 1));
		vendorJoinCriteria = vendorJoinCriteria.and(new Criteria(Column.getColumn("ACPVendorDetails", "PLATFORM_ID"), platformType, 0));
		selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", vendorJoinCriteria, 2));
		return selectQuery;
	}


	/**
	 * This method add search string in application control repository search query
	 *
	 * @param query
	 * @param searchStr
	 * @param dependencyTables
	 * @param platformType
	 * @return
	 */
	public SelectQuery addSearchCriteriaForAppRuleRepo(SelectQuery query, String searchStr, Hashtable dependencyTables, Integer platformType) {
		// Search is applied only when the rule type defines searchOptions. Otherwise the query is
		// returned unchanged.
		if (dependencyTables.containsKey("searchOptions")) {
			String searchTableName = null;
			String searchColumnName = null;
			Criteria criteria = query.getCriteria(), finalSearchCrit = null, searchCrit = null;
			MultivaluedMap<String, String> searchOptions = (MultivaluedMap) dependencyTables.get("searchOptions");
			for (Map.Entry<String, List<String>> entry : searchOptions.entrySet()) {
				searchTableName = entry.getKey();
				List<String> searchColumnNames = entry.getValue();
				for (String searchColumnName1 : searchColumnNames) {
					searchColumnName = searchColumnName1;
					// TEAM_ID and BUNDLE_ID are skipped on platform 1, since these columns are
					// selected only for platform 2.
					if ((platformType == 1) && ((searchColumnName.equals("TEAM_ID")) || (searchColumnName.equals("BUNDLE_ID")))) {
						continue;
					}
					if ((!SyMUtil.isStringValid(searchStr)) || (searchTableName == null) || (searchColumnName == null)) {
						continue;
					}
					if ((searchTableName == null) || (searchColumnName == null)) {
						continue;
					}
					// Each searchable column adds a case-insensitive criterion. These are ORed
					// together, so a row matches when any one column matches.
					searchCrit = new Criteria(Column.getColumn(searchTableName, searchColumnName), searchStr, 12, false);
					if (finalSearchCrit != null) {
						finalSearchCrit = finalSearchCrit.or(searchCrit);
					} else {
						finalSearchCrit = searchCrit;
					}
					// Each searched column is also added as an ascending sort key, after the
					// default sort columns.
					query.addSortColumn(new SortColumn(searchTableName, searchColumnName, true));
				}
			}

			if (finalSearchCrit != null) {
				if (criteria != null) {
					// The search criteria are ANDed with the existing criteria, so searching only
					// narrows the result.
					criteria = criteria.and(finalSearchCrit);
				} else {
					criteria = finalSearchCrit;
				}
				query.setCriteria(criteria);
			}
		}
		return query;
	}
}
