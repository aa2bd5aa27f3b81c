/*
 * Builds the product repository report query: the view framework passes the query to setCriteria
 * to shape it and to setSortColumn to order it. setCriteria reads the platform and association
 * filters from the request and joins product details through vendors, executables and hashes down
 * to managed computers. It keeps only the current customer's rows and groups them by
 * product-vendor, vendor name and verified flag. It then hands the query to the usage updater, the
 * unknown-search helper and the security query provider before calling the base action. Errors
 * while building criteria are logged and rethrown as RuntimeException; sort errors are only
 * logged.
 */
package com.me.smp.applicationcontrol.core.webclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlParamUtil;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AppCtrlProductRepoTRAction extends DCViewRetrieverAction {
    /**
     * Shared by both methods for warning logs; sourceClass supplies the class name that each
     * message starts with.
     */
    private static Logger logger = Logger.getLogger("WebClientLogger");
    private static String sourceClass = AppCtrlProductRepoTRAction.class.getName();

    /**
     * The result depends on request parameters and the current customer ID, so the same view
     * yields different rows per customer and per filter. Its return value, not the original
     * reference, is what reaches super.setCriteria. If any step throws, the catch rethrows before
     * super.setCriteria is reached.
     */
    @Override
    public void setCriteria(SelectQuery selectQuery, final ViewContext viewCtx) {
        final HttpServletRequest request = viewCtx.getRequest();
        final String viewName = viewCtx.getUniqueId();
        try {
            final Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            final String associationFilter = request.getParameter("associationFilter");
            final String platformIDStr = request.getParameter("platformFilter");
            // An absent, empty or "all" platformFilter becomes -1, which means every platform. A
            // non-numeric value throws NumberFormatException here. The catch then logs it and
            // rethrows, so the view is not run.
            final Integer platformID = (platformIDStr != null && !platformIDStr.equalsIgnoreCase("") && !platformIDStr.equalsIgnoreCase("all")) ? Integer.parseInt(platformIDStr) : -1;
            // When every platform is wanted, null is passed rather than -1; the returned map
            // supplies the unknown-application product IDs that the join criteria below compare
            // PRODUCT_ID against.
            final HashMap unknownAppIDs = new AppCtrlParamUtil().getUnknownAppIDsFromCache((platformID == -1) ? null : platformID, customerID);
            
            Criteria joinCriteria = new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"), Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), 0);
            // For all platforms, both the PRODUCT_ID and MAC_PRODUCT_ID entries are applied. For a
            // single platform, only the entry selected by that platform's ID is applied, and
            // PLATFORM_ID must also equal the requested ID. Example: platformFilter=all gives -1
            // and takes this first branch.
            if (platformID == -1) {
                joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"), unknownAppIDs.get("PRODUCT_ID"), 1));
                joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"), unknownAppIDs.get("MAC_PRODUCT_ID"), 1));
            } else {
                // The platform ID is used directly as an index into UNKNOWN_PRODUCT_ID. An ID
                // outside that array's range throws, and the catch logs and rethrows it.
                joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"), unknownAppIDs.get(AppCtrlConstants.UNKNOWN_PRODUCT_ID[platformID]), 1));
                joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("ACPProductDetails", "PLATFORM_ID"), platformID, 0));
            }
            
            // Each later join names a table added by an earlier one, so the chain runs in this
            // order: product-vendor, vendor, executable, hash, resource executable list, then
            // ManagedComputer.
            selectQuery.addJoin(new Join("ACPProductDetails", "ACPProductVendorRel", joinCriteria, 2));
            selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[] { "VENDOR_ID" }, new String[] { "VENDOR_ID" }, 2));
            selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPExeProductVendorRel", new String[] { "PRODUCT_VENDOR_ID" }, new String[] { "PRODUCT_VENDOR_ID" }, 2));
            selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", new String[] { "EXE_PRODUCT_VENDOR_ID" }, new String[] { "EXE_PRODUCT_VENDOR_ID" }, 2));
            selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPResourceExecutableList", new String[] { "HASH_EXE_PROD_VENDOR_ID" }, new String[] { "HASH_EXE_PROD_VENDOR_ID" }, 2));
            selectQuery.addJoin(new Join("ACPResourceExecutableList", "ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
            
            // A null or "all" associationFilter adds no rule join. "associated" takes the first
            // branch below; any other value takes the second.
            if (associationFilter != null && !associationFilter.equalsIgnoreCase("all")) {
                final Boolean isAssociated = associationFilter.equals("associated");
                
                // Only rule groups whose GROUP_TYPE is among the primary app-group types and whose
                // CUSTOMER_ID is this customer are counted as associations.
                Criteria groupTypeJoinCriteria = new Criteria(Column.getColumn("ACPApplicationGroupToRulesRel", "APP_GROUP_ID"), Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"), 0);
                groupTypeJoinCriteria = groupTypeJoinCriteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_TYPE"), AppCtrlConstants.PRIMARY_APPGROUPS, 8));
                groupTypeJoinCriteria = groupTypeJoinCriteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "CUSTOMER_ID"), customerID, 0));
                
                SelectQuery productRuleQuery = new SelectQueryImpl(Table.getTable("ACPProductRules"));
                productRuleQuery.addJoin(new Join("ACPProductRules", "ACPApplicationGroupToRulesRel", new String[] { "APP_RULE_ID" }, new String[] { "APP_RULE_ID" }, 2));
                productRuleQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "ApplicationPolicyToGroupRel", new String[] { "APP_GROUP_ID" }, new String[] { "APP_GROUP_ID" }, 2));
                productRuleQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "ApplicationGroupDetails", groupTypeJoinCriteria, 2));
                productRuleQuery.addSelectColumn(Column.getColumn("ACPProductRules", "PRODUCT_VENDOR_ID"));
                // Grouping on its single column means the derived table holds each
                // PRODUCT_VENDOR_ID once, so joining it cannot duplicate main rows.
                productRuleQuery.setGroupByClause(new GroupByClause(productRuleQuery.getSelectColumns()));
                
                final DerivedTable productRuletable = new DerivedTable("productRuleTable", productRuleQuery);
                // Both branches join the derived table on PRODUCT_VENDOR_ID. They differ in join
                // type, and the second also sets a null comparison on the derived table's
                // PRODUCT_VENDOR_ID.
                if (isAssociated) {
                    selectQuery.addJoin(new Join(Table.getTable("ACPProductVendorRel"), productRuletable, new String[] { "PRODUCT_VENDOR_ID" }, new String[] { "PRODUCT_VENDOR_ID" }, 2));
                } else {
                    selectQuery.addJoin(new Join(Table.getTable("ACPProductVendorRel"), productRuletable, new String[] { "PRODUCT_VENDOR_ID" }, new String[] { "PRODUCT_VENDOR_ID" }, 1));
                    selectQuery.setCriteria(new Criteria(Column.getColumn(productRuletable.getTableAlias(), "PRODUCT_VENDOR_ID"), null, 0));
                }
            }
            
            // The customer filter is ANDed onto whatever criteria the query already holds,
            // including the null comparison set in the second association branch; setting it alone
            // would drop that comparison.
            Criteria criteria = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "CUSTOMER_ID"), customerID, 0);
            if (selectQuery.getCriteria() != null) {
                criteria = selectQuery.getCriteria().and(criteria);
            }
            selectQuery.setCriteria(criteria);
            
            selectQuery.addSelectColumn(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID", "ACPProductVendorRel.PRODUCT_VENDOR_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_NAME", "ACPVendorDetails.VENDOR_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED", "IS_VERIFIED"));
            // The group-by is built from the select list as it stands here, so it must follow the
            // three addSelectColumn calls; each distinct product-vendor, vendor name and verified
            // flag combination becomes one row.
            selectQuery.setGroupByClause(new GroupByClause(selectQuery.getSelectColumns()));
            
            AppCtrlParamUtil.invokeACPReportUsageUpdation(viewName);
            AppCtrlWebClientUtil.setCriteriaForUnknownSearch(selectQuery, viewCtx);
            // The security provider's return value replaces selectQuery, and that replaced query
            // is what super.setCriteria receives.
            selectQuery = SecurityComputerQueryProvider.getSecurityManagedComputerQuery(selectQuery, AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS);
        } catch (final Exception e) {
            AppCtrlLogUtil.addLog(logger, Level.WARNING, "{0} : setCriteria : Exception occurred while setting criteria for view : {1}", new Object[] { sourceClass, viewName }, e);
            throw new RuntimeException(e);
        }
        super.setCriteria(selectQuery, viewCtx);
    }
    
    /**
     * The base class sets sorting first. When it set no sort column and both _SO and _SB are
     * present, _SO of "A" sorts ascending and any other value descending, on vendor name or the
     * verified flag; any other _SB adds nothing. Otherwise PRODUCT_NAME ascending is appended
     * after any base sort columns. Example: _SO=D with _SB=IS_VERIFIED sorts IS_VERIFIED
     * descending. Exceptions are logged and not rethrown, so the method returns normally.
     */
    @Override
    public void setSortColumn(final SelectQuery query, final ViewContext viewCtx) throws Exception {
        super.setSortColumn(query, viewCtx);
        try {
            final List<SortColumn> sortCols = query.getSortColumns();
            final HttpServletRequest request = viewCtx.getRequest();
            String sortOrder = request.getParameter("_SO");
            final String sortColName = request.getParameter("_SB");
            if (sortCols.isEmpty() && sortOrder != null && sortColName != null) {
                Boolean isAsc = false;
                if (sortOrder.equals("A")) {
                    isAsc = true;
                }
                Column sortCol = null;
                // The request names columns by their select aliases; these branches map each known
                // alias back to its table and column.
                if (sortColName.equals("ACPVendorDetails.VENDOR_NAME")) {
                    sortCol = Column.getColumn("ACPVendorDetails", "VENDOR_NAME");
                }
                else if (sortColName.equals("IS_VERIFIED")) {
                    sortCol = Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED");
                }
                if (sortCol != null) {
                    query.addSortColumn(new SortColumn(sortCol, isAsc));
                }
            }
            else {
                query.addSortColumn(new SortColumn(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), true));
            }
        }
        catch (final Exception e) {
            AppCtrlLogUtil.addLog(logger, Level.WARNING, "{0} : setSortColumn : Exception occurred while setting sort column for view : {1}", new Object[] { sourceClass, viewCtx.getUniqueId() }, e);
        }
    }
}
