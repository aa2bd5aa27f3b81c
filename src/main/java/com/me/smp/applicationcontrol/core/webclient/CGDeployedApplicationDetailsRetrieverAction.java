/*
 * Builds the query behind the list views of application-control rules deployed to a custom group
 * or an application group, then orders the result. setCriteria acts only on the view IDs it
 * recognises. For those it reads request parameters and joins the rule table to the detail tables
 * of one rule kind. It picks select and group-by columns and ANDs together filters for custom
 * group, group type, platform, verification status, application group and customer. Finally it
 * hands the query to RBCAQueryProvider and the unknown-search hook, and other view IDs go straight
 * to the parent. setSortColumn lets the parent sort first, then adds a requested column or a
 * group-name sort; the view ID decides which tables are joined and so which sort columns make
 * sense.
 */
package com.me.smp.applicationcontrol.core.webclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;
import com.me.smp.common.dataprovider.RBCAQueryProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class CGDeployedApplicationDetailsRetrieverAction extends DCViewRetrieverAction {

    /**
     * Instance logger on the shared "WebClientLogger" channel; both methods log failures through
     * it.
     */
    private Logger logger = Logger.getLogger("WebClientLogger");
    /**
     * Class name passed as the first argument of every log message so entries can be traced to
     * this action.
     */
    private static String sourceClass = CGDeployedApplicationDetailsRetrieverAction.class.getName();

    /**
     * On success the parent's setCriteria runs last on the modified query. A SecurityException is
     * logged and rethrown unchanged; any other exception is logged and wrapped in a
     * RuntimeException, so the parent step is skipped.
     */
    @Override
    public void setCriteria(SelectQuery sq, ViewContext viewCtx) {
        String viewName = viewCtx.getUniqueId();
        try {
            HttpServletRequest request = viewCtx.getRequest();
            // Read before the view check but used only at the end, where it filters
            // MasterApplicationRules.CUSTOMER_ID.
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();

            // Only these ten view IDs get the extra joins and filters; folder-path and vendor
            // views have no "Default" variant here. Any other ID falls through to
            // super.setCriteria with the query untouched.
            if (viewName.equals("CGDeployedVendorDetails")
                    || viewName.equals("CGDeployedProductDetails")
                    || viewName.equals("CGDeployedExecutableDetails")
                    || viewName.equals("CGDeployedFileHashDetails")
                    || viewName.equals("CGDeployedFolderPathDetails")
                    || viewName.equals("CGDeployedStoreAppDetails")
                    || viewName.equals("CGDeployedDefaultProductDetails")
                    || viewName.equals("CGDeployedDefaultExecutableDetails")
                    || viewName.equals("CGDeployedDefaultFileHashDetails")
                    || viewName.equals("CGDeployedDefaultStoreAppDetails")) {

                // Passed with the finished query to RBCAQueryProvider.getRBCGQueryUsingCG near the
                // end.
                Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();

                String cgID = request.getParameter("customGroupID");

                String app_group_type = request.getParameter("appGroupType");
                String app_group_id = request.getParameter("appGroupID");
                String platformId = request.getParameter("platformID");
                // Holds "all" or a verification value and is turned into verificationStatus below.
                String isVerified = request.getParameter("associatedVendorFilter");

                Integer verificationStatus = null;

                Criteria criteria = null;
                Criteria groupTypeCriteria = null;
                Criteria ruleTypeCriteria = null;
                Criteria appGroupCriteria = null;
                Criteria platformIdCriteria = null;
                Criteria customerCriteria = null;
                Criteria vendorCri = null;

                // Raw list reused twice: first the view's display columns, which become select
                // columns, then the same list plus group name and rule ID becomes the GROUP BY.
                List colList = new ArrayList();

                // At least one of customGroupID or appGroupID is required; the RuntimeException
                // thrown here is caught by the generic handler and wrapped again.
                if (cgID == null && app_group_id == null) {
                    throw new RuntimeException("Process Failed :: Mandatory parameter(s) is missing");
                }

                if (cgID != null) {

                    // Filtering by custom group requires the AppCtrl_Admin role; the
                    // SecurityException keeps its type through the dedicated catch below.
                    if (!request.isUserInRole("AppCtrl_Admin")) {
                        throw new SecurityException("You are not authorized to access the specified View.");
                    }

                    // Join chain from the group-to-rules relation through policy, config data,
                    // collection and filter to FilterToCustomGroupRel, so rules can be matched to
                    // the group's resource ID. Each join starts from a table joined just before
                    // it, so the order must stay.
                    sq.addJoin(new Join("ACPApplicationGroupToRulesRel", "ApplicationPolicyToGroupRel", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
                    sq.addJoin(new Join("ApplicationPolicyToGroupRel", "CFGDataToPolicy", new String[]{"APP_POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
                    sq.addJoin(new Join("CFGDataToPolicy", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
                    sq.addJoin(new Join("CfgDataToCollection", "FilterToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
                    sq.addJoin(new Join("FilterToCollection", "Filter", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
                    sq.addJoin(new Join("Filter", "FilterToCustomGroupRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));

                    // The custom-group filter becomes the first criterion; the optional filters
                    // after it are ANDed on.
                    criteria = new Criteria(new Column("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), cgID, QueryConstants.EQUAL);
                }

                if (app_group_type != null) {
                    groupTypeCriteria = new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_TYPE"), app_group_type, QueryConstants.EQUAL);
                    // The null check lets whichever optional filter comes first start the chain
                    // when earlier ones were absent, e.g. no customGroupID but a group type makes
                    // groupTypeCriteria the base.
                    criteria = criteria == null ? groupTypeCriteria : criteria.and(groupTypeCriteria);
                }

                if (platformId != null) {
                    platformIdCriteria = new Criteria(Column.getColumn("ApplicationGroupDetails", "PLATFORM_ID"), platformId, QueryConstants.EQUAL);
                    criteria = criteria == null ? platformIdCriteria : criteria.and(platformIdCriteria);
                }

                // "all" in any letter case means no verification filter, so vendorCri stays null
                // in every branch.
                if(isVerified != null && !isVerified.equalsIgnoreCase("all")){

                    // Only an exact match with the text of CERTIFIED_VENDOR selects certified; any
                    // other value, whatever it is, selects UNCERTIFIED_VENDOR.
                    verificationStatus = isVerified.equals(AppCtrlConstants.CERTIFIED_VENDOR.toString())? AppCtrlConstants.CERTIFIED_VENDOR : AppCtrlConstants.UNCERTIFIED_VENDOR;
                }

                // Each case joins MasterApplicationRules to the tables of one rule kind, adds its
                // display columns and fixes APP_RULE_TYPE (1, 2, 3, 4, 5 or 9). Only the vendor,
                // product and executable cases build a verification filter; the others ignore
                // associatedVendorFilter.
                switch (viewName) {
                    case "CGDeployedVendorDetails":

                        sq.addJoin(new Join("MasterApplicationRules", "ACPVendorRules", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, Join.INNER_JOIN));
                        sq.addJoin(new Join("ACPVendorRules", "ACPVendorDetails", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, Join.INNER_JOIN));

                        colList.add(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"));
                        colList.add(Column.getColumn("ACPVendorDetails", "VENDOR_ID"));
                        colList.add(Column.getColumn("ACPVendorDetails", "TEAM_ID", "TEAM_ID"));
                        colList.add(Column.getColumn("ACPVendorRules", "VERIFICATION_STATUS"));

                        ruleTypeCriteria = new Criteria(Column.getColumn("MasterApplicationRules", "APP_RULE_TYPE"), Integer.valueOf(1), QueryConstants.EQUAL);
                        // Verification is filtered on the vendor rule row itself for this view.
                        vendorCri = verificationStatus != null? new Criteria(Column.getColumn("ACPVendorRules", "VERIFICATION_STATUS"), verificationStatus, QueryConstants.EQUAL) : null;

                        break;

                    case "CGDeployedProductDetails":
                    case "CGDeployedDefaultProductDetails":

                        // Order of adding these tables is important
                        sq.addJoin(new Join("MasterApplicationRules", "ACPProductRules", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, Join.INNER_JOIN));
                        // ACPProductVendorRel must be present before the next two joins because
                        // both vendor details and product details hang off it.
                        sq.addJoin(new Join("ACPProductRules", "ACPProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, Join.INNER_JOIN));
                        sq.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, Join.INNER_JOIN));
                        sq.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, Join.INNER_JOIN));

                        colList.add(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"));
                        colList.add(Column.getColumn("ACPProductDetails", "BUNDLE_ID", "BUNDLE_ID"));
                        colList.add(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"));
                        colList.add(Column.getColumn("ACPVendorDetails", "TEAM_ID", "TEAM_ID"));
                        colList.add(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"));
                        colList.add(Column.getColumn("ACPProductRules", "VERIFICATION_STATUS"));

                        ruleTypeCriteria = new Criteria(Column.getColumn("MasterApplicationRules", "APP_RULE_TYPE"), Integer.valueOf(2), QueryConstants.EQUAL);
                        vendorCri = verificationStatus != null? new Criteria(Column.getColumn("ACPProductRules", "VERIFICATION_STATUS"), verificationStatus, QueryConstants.EQUAL) : null;

                        break;

                    case "CGDeployedExecutableDetails":
                    case "CGDeployedDefaultExecutableDetails":

                        // Order of adding these tables is important
                        sq.addJoin(new Join("MasterApplicationRules", "ACPExecutableRuleList", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, Join.INNER_JOIN));
                        sq.addJoin(new Join("ACPExecutableRuleList", "ACPExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, Join.INNER_JOIN));
                        sq.addJoin(new Join("ACPExeProductVendorRel", "ACPExecutableDetails", new String[]{"EXECUTABLE_ID"}, new String[]{"EXECUTABLE_ID"}, Join.INNER_JOIN));
                        // The vendor is reached through the product-vendor relation of the
                        // executable, so this join must precede the ACPVendorDetails join.
                        sq.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, Join.INNER_JOIN));
                        sq.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, Join.INNER_JOIN));

                        colList.add(Column.getColumn("ACPExecutableDetails", "FILE_NAME"));
                        colList.add(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"));
                        colList.add(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"));
                        colList.add(Column.getColumn("ACPVendorDetails", "TEAM_ID", "TEAM_ID"));
                        colList.add(Column.getColumn("ACPExecutableRuleList", "VERIFICATION_STATUS"));

                        ruleTypeCriteria = new Criteria(Column.getColumn("MasterApplicationRules", "APP_RULE_TYPE"), Integer.valueOf(3), QueryConstants.EQUAL);
                        vendorCri = verificationStatus != null? new Criteria(Column.getColumn("ACPExecutableRuleList", "VERIFICATION_STATUS"), verificationStatus, QueryConstants.EQUAL) : null;

                        break;

                    case "CGDeployedFileHashDetails":
                    case "CGDeployedDefaultFileHashDetails":

                        sq.addJoin(new Join("MasterApplicationRules", "ACPFileHashRules", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, Join.INNER_JOIN));
                        sq.addJoin(new Join("ACPFileHashRules", "ACPFileHashDetails", new String[]{"FILE_HASH_ID"}, new String[]{"FILE_HASH_ID"}, Join.INNER_JOIN));

                        colList.add(Column.getColumn("ACPFileHashDetails", "FILE_NAME"));
                        colList.add(Column.getColumn("ACPFileHashDetails", "FILE_HASH_ID"));
                        colList.add(Column.getColumn("ACPFileHashDetails", "SHA256_HASH"));
                        // The hash type is aliased with its table-qualified name rather than the
                        // plain column name.
                        colList.add(Column.getColumn("ACPFileHashDetails", "HASH_TYPE", "ACPFileHashDetails.HASH_TYPE"));

                        ruleTypeCriteria = new Criteria(Column.getColumn("MasterApplicationRules", "APP_RULE_TYPE"), Integer.valueOf(4), QueryConstants.EQUAL);

                        break;

                    case "CGDeployedFolderPathDetails":

                        sq.addJoin(new Join("MasterApplicationRules", "ApprovedFolderRules", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, Join.INNER_JOIN));

                        colList.add(Column.getColumn("ApprovedFolderRules", "FOLDER_PATH"));

                        ruleTypeCriteria = new Criteria(Column.getColumn("MasterApplicationRules", "APP_RULE_TYPE"), Integer.valueOf(5), QueryConstants.EQUAL);

                        break;

                    case "CGDeployedStoreAppDetails":
                    case "CGDeployedDefaultStoreAppDetails":

                        sq.addJoin(new Join("MasterApplicationRules", "StoreAppRuleList", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, Join.INNER_JOIN));
                        sq.addJoin(new Join("StoreAppRuleList", "StoreAppRepo", new String[]{"STOREAPP_ID"}, new String[]{"STOREAPP_ID"}, Join.INNER_JOIN));

                        colList.add(Column.getColumn("StoreAppRepo", "STOREAPP_ID"));
                        colList.add(Column.getColumn("StoreAppRepo", "DISPLAY_NAME"));
                        colList.add(Column.getColumn("StoreAppRepo", "PUBLISHER_DISPLAY_NAME"));

                        ruleTypeCriteria = new Criteria(Column.getColumn("MasterApplicationRules", "APP_RULE_TYPE"), Integer.valueOf(9), QueryConstants.EQUAL);

                        break;
                    // Unreachable for the ten accepted IDs; if reached, ruleTypeCriteria stays
                    // null.
                    default:
                        break;
                }

                // Group name and rule ID are appended after the select call and are part of the
                // GROUP BY. Grouping on rule ID and group name merges the repeated rows the policy
                // and filter joins can yield for the same rule in the same group.
                sq.addSelectColumns(colList);
                colList.add(Column.getColumn("ApplicationGroupDetails", "GROUP_NAME"));
                colList.add(Column.getColumn("MasterApplicationRules", "APP_RULE_ID"));
                GroupByClause groupByClause = new GroupByClause(colList);
                sq.setGroupByClause(groupByClause);

                // The rule-type filter always joins the chain. With no customGroupID, group type
                // or platform it becomes the base, so criteria is non-null for every accepted view
                // before the customer filter is ANDed.
                criteria = criteria == null ? ruleTypeCriteria : criteria.and(ruleTypeCriteria);
                // Verification is ANDed only when the case built it; for file hash, folder path
                // and store app views it is never added.
                criteria = vendorCri != null? criteria.and(vendorCri) : criteria;

                // The application-group filter is added whether or not customGroupID was also
                // given, so both can narrow the same query.
                if (app_group_id != null) {
                    appGroupCriteria = new Criteria(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"), app_group_id, QueryConstants.EQUAL);
                    criteria = criteria == null ? appGroupCriteria : criteria.and(appGroupCriteria);
                }

                customerCriteria = new Criteria(Column.getColumn("MasterApplicationRules", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                // The customer filter is always the last AND on the finished chain.
                criteria = criteria.and(customerCriteria);

                sq.setCriteria(criteria);

                // From here the query returned by the provider replaces the local one; the SQL
                // log, the search hook and the parent call all see the returned query.
                sq = RBCAQueryProvider.getRBCGQueryUsingCG(sq, loginID);

                // Logs the full generated SQL at INFO on every load of an accepted view.
                logger.log(Level.INFO, RelationalAPI.getInstance().getSelectSQL(sq));

                // Receives the final, scoped query so its own criteria apply on top of everything
                // above.
                AppCtrlWebClientUtil.setCriteriaForUnknownSearch(sq, viewCtx);

            }

        } catch (SecurityException e) {
            // Caught before the generic handler so an access denial reaches the caller as a
            // SecurityException and not as a wrapped RuntimeException.
            AppCtrlLogUtil.addLog(logger, Level.WARNING, "{0} : setCriteria : Access denied for view : {1}", new Object[]{sourceClass, viewName}, e);
            throw e;
        } catch (Exception e) {
            AppCtrlLogUtil.addLog(logger, Level.WARNING, "{0} : setCriteria : Exception occurred while setting criteria for view : {1}", new Object[]{sourceClass, viewName}, e);
            throw new RuntimeException(e);
        }

        super.setCriteria(sq, viewCtx);

    }

    /**
     * If the parent set no sort and both _SB and _SO are present, _SB picks a table-qualified
     * column and _SO "A" means ascending, anything else descending. An unknown _SB adds nothing.
     * Otherwise a group-name ascending sort is added. Exceptions are logged and swallowed, leaving
     * whatever sort was already set.
     */
    @Override
    public void setSortColumn(SelectQuery query, ViewContext viewCtx) throws Exception {

        super.setSortColumn(query, viewCtx);
        try {
            List<SortColumn> sortCols = query.getSortColumns();
            HttpServletRequest request = viewCtx.getRequest();
            String sortOrder = request.getParameter("_SO");
            String sortColName = request.getParameter("_SB");

            if (sortCols.isEmpty() && sortOrder != null && sortColName != null) {

                String viewName = viewCtx.getUniqueId();
                Boolean isAsc = false;

                if (sortOrder.equals("A")) {
                    isAsc = true;
                }

                Column sortCol = null;

                // Several tables share column names, so the name alone is not enough. For example,
                // FILE_NAME resolves to ACPFileHashDetails in the two file-hash views and to
                // ACPExecutableDetails otherwise.
                switch (sortColName) {
                    case "VENDOR_NAME":
                        sortCol = Column.getColumn("ACPVendorDetails", "VENDOR_NAME");
                        break;

                    case "PRODUCT_NAME":
                        sortCol = Column.getColumn("ACPProductDetails", "PRODUCT_NAME");
                        break;

                    case "FILE_NAME":
                        if (viewName.equals("CGDeployedFileHashDetails") || viewName.equals("CGDeployedDefaultFileHashDetails")) {
                            sortCol = Column.getColumn("ACPFileHashDetails", "FILE_NAME");
                        } else {
                            sortCol = Column.getColumn("ACPExecutableDetails", "FILE_NAME");
                        }
                        break;

                    case "SHA256_HASH":
                        sortCol = Column.getColumn("ACPFileHashDetails", "SHA256_HASH");
                        break;

                    case "FOLDER_PATH":
                        sortCol = Column.getColumn("ApprovedFolderRules", "FOLDER_PATH");
                        break;

                    case "DISPLAY_NAME":
                        sortCol = Column.getColumn("StoreAppRepo", "DISPLAY_NAME");
                        break;

                    case "PUBLISHER_DISPLAY_NAME":
                        sortCol = Column.getColumn("StoreAppRepo", "PUBLISHER_DISPLAY_NAME");
                        break;
                    default:
                        break;
                }

                if (sortCol != null) {
                    query.addSortColumn(new SortColumn(sortCol, isAsc));
                }
            } else {
                // Also runs when the parent already added a sort, so there group name is added
                // alongside the parent's column; it also runs when either request parameter is
                // missing.
                query.addSortColumn(new SortColumn(Column.getColumn("ApplicationGroupDetails", "GROUP_NAME"), true));
            }
        } catch (Exception e) {
            AppCtrlLogUtil.addLog(logger, Level.WARNING, "{0} : setSortColumn : Exception occurred while setting sort column for view : {1}", new Object[]{sourceClass, viewCtx.getUniqueId()}, e);
        }
    }
}
