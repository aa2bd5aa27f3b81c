/*
 * Adjusts the SelectQuery behind the application-control list views of custom groups and app
 * groups before the framework runs it. setCriteria branches on the view's unique id. The
 * managed-group and policy-summary views share a base filter and member-count joins. The
 * managed-group view also adds creator names and request counts, and the app-group summary view
 * filters app groups by custom group, type and platform. Criteria are built in a local variable
 * and set on the query once at the end, after which the query passes through RBCAQueryProvider
 * with the login id and then to the parent. setSortColumn runs after the parent's sort handling
 * and adds a fallback sort for two computed count columns.
 */
package com.me.smp.applicationcontrol.core.webclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlReqDBUtil;
import com.me.smp.common.dataprovider.RBCAQueryProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AppCtrlDeploymentRetrieverAction extends DCViewRetrieverAction
{
    /**
     * Shared web-client logger; both overrides log their failures here instead of rethrowing them.
     */
    private Logger logger = Logger.getLogger("WebClientLogger");
    /**
     * Class name passed as the first placeholder of every log message below.
     */
    private static String sourceClass = AppCtrlDeploymentRetrieverAction.class.getName();
	
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx)
    {
        // The view id picks the branch below; the branches test distinct ids, so at most one of
        // them builds criteria for a request.
        String viewName = viewCtx.getUniqueId();
        try
        {
            AppCtrlWebClientUtil appCtrlWebClientUtil = new AppCtrlWebClientUtil();
            // Customer and login ids scope the count tables, the request lookups and the final
            // query wrapping.
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            HttpServletRequest request = viewCtx.getRequest();
            // Request parameters are null when absent; a value of "all", in any letter case, also
            // means no filter.
            String flexibilityType = request.getParameter("flexibilityFilter");
            String cgContainsApplication = request.getParameter("cgWithApplication");
            String platformType = request.getParameter("platformFilter");
            // Stays null for views this class does not handle, so nothing is set on the query for
            // them.
            Criteria criteria = null;

            /// Below condition is to get managed custom groups from policy table only
            if (viewName.equals("AppCtrlManagedCGs") || viewName.equals("ACPPolicySummary")) {
				// Custom group categories supported for these views; more are allowed for users with all managed computers
				List<Integer> supportedCGCategory = new ArrayList<Integer>() {
					{
						add(Integer.valueOf(1));
						add(Integer.valueOf(5));
					}
				};
				
				// Users in the All_Managed_Computer role get three extra group categories, so the
				// category filter holds five values instead of two.
				if (DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer")) {
					supportedCGCategory.add(Integer.valueOf(2));
					supportedCGCategory.add(Integer.valueOf(10));
					supportedCGCategory.add(Integer.valueOf(11));
				}

                // Base filter shared by both views: policy rows of type AppGroup whose resources
                // belong to the current customer.
                criteria = new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "AppGroup",
                    0);
                criteria = criteria.and(new Criteria(new Column("Resource", "CUSTOMER_ID"), customerId, 0));
                
                // Joins per-group member totals on CustomGroup.RESOURCE_ID = GROUP_RESOURCE_ID and
                // exposes them as COMPUTERCOUNT; setSortColumn refers to the same
                // AssociatedMemberCount column when sorting by COMPUTERCOUNT.
                DerivedTable computerCountTable = appCtrlWebClientUtil.getDerivedCGMemberCountTable(null, null, customerId);
                selectQuery.addJoin(new Join(Table.getTable("CustomGroup"),
                    computerCountTable, new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"},
                    1));
                Column memberCount = new Column("AssociatedMemberCount", "COUNT", "COUNT");
                memberCount.setColumnAlias("COMPUTERCOUNT");
                selectQuery.addSelectColumn(memberCount);
                
                // Second member-count table, built with a status argument. Its count is read
                // through the table name AssociatedMemberCount6, which must match the alias the
                // helper gives this table, and it appears as COMPLETEDCOUNT.
                DerivedTable statusCompletedCountTable = appCtrlWebClientUtil.getDerivedCGMemberCountTable(null, 6, customerId);
                selectQuery.addJoin(new Join(Table.getTable("CustomGroup"),
                    statusCompletedCountTable, new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"},
                    1));
                Column successCount = new Column("AssociatedMemberCount6", "COUNT", "COUNT");
                successCount.setColumnAlias("COMPLETEDCOUNT");
                selectQuery.addSelectColumn(successCount);
                criteria = criteria
                    .and(new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), Integer.valueOf(1), 0));
                // The category list is passed as an array, so the role check above decides how
                // many values it holds.
                Criteria cri = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"),supportedCGCategory.toArray(),8);
                criteria = criteria.and(cri);

                //Filter based on app group flexibility
                if(viewName.equals("AppCtrlManagedCGs") && flexibilityType != null && !flexibilityType.equalsIgnoreCase("all")) {
                    // Refers to AppGroupCountTable, which is joined further down for this view.
                    // This works because the criteria are only set on the query at the end, after
                    // every join exists.
                    criteria = criteria.and(new Criteria(new Column("AppGroupCountTable", "FLEXIBILITY"), flexibilityType, 0));
                }
                
                
                if(viewName.equals("AppCtrlManagedCGs")) {
                    // AaaUser is joined twice, under the aliases createduser and modifieduser, so
                    // the creator and modifier names can be selected side by side.
                    selectQuery.addJoin(
                    		new Join("Policy", "AaaUser", new String[] { "CREATED_BY" }, new String[] { "USER_ID" }, "Policy", "createduser", 2));
                    
                    selectQuery.addJoin(
                    		new Join("Policy", "AaaUser", new String[] { "MODIFIED_BY" }, new String[] { "USER_ID" }, "Policy", "modifieduser", 2));
                    
                    selectQuery.addSelectColumn(Column.getColumn("createduser", "FIRST_NAME", "CREATED_USER"));
                    selectQuery.addSelectColumn(Column.getColumn("modifieduser", "FIRST_NAME", "MODIFIED_USER"));
                    
                    //requestedProducts , executables, filehash, store
                    DerivedTable requestedProductsCountTable = appCtrlWebClientUtil.getCGRequestCountDerivedTable("RequestedProducts", customerId, loginID);
                    selectQuery.addJoin(new Join(Table.getTable("CustomGroup"),
                        requestedProductsCountTable, new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"},
                        1));
                    
                    Column requestedProductsCount = new Column("RequestedProducts", "COUNT", "COUNT");
                    requestedProductsCount.setColumnAlias("REQUESTEDPRODUCTSCOUNT");
                    selectQuery.addSelectColumn(requestedProductsCount);
                        
                    DerivedTable requestedExeCountTable = appCtrlWebClientUtil.getCGRequestCountDerivedTable("RequestedExecutables", customerId, loginID);
                    selectQuery.addJoin(new Join(Table.getTable("CustomGroup"),
                    		requestedExeCountTable, new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"},
                            1));
                    
                    Column requestedExecutablesCount = new Column("RequestedExecutables", "COUNT", "COUNT");
                    requestedExecutablesCount.setColumnAlias("REQUESTEDEXECUTABLESCOUNT");
                    selectQuery.addSelectColumn(requestedExecutablesCount);
                    
                    DerivedTable requestedFileHashCountTable = appCtrlWebClientUtil.getCGRequestCountDerivedTable("RequestedFileHash", customerId, loginID);
                    selectQuery.addJoin(new Join(Table.getTable("CustomGroup"),
                    		requestedFileHashCountTable, new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"},
                            1));
                    
                    Column requestedFileHashCount = new Column("RequestedFileHash", "COUNT", "COUNT");
                    requestedFileHashCount.setColumnAlias("REQUESTEDFILEHASHCOUNT");
                    selectQuery.addSelectColumn(requestedFileHashCount);
                    
                    DerivedTable requestedStoreAppsCountTable = appCtrlWebClientUtil.getCGRequestCountDerivedTable("RequestedStoreApps", customerId, loginID);
                    selectQuery.addJoin(new Join(Table.getTable("CustomGroup"),
                    		requestedStoreAppsCountTable, new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"},
                            1));
                    
                    Column requestedStoreAppsCount = new Column("RequestedStoreApps", "COUNT", "COUNT");
                    requestedStoreAppsCount.setColumnAlias("REQUESTEDSTOREAPPSCOUNT");
                    selectQuery.addSelectColumn(requestedStoreAppsCount);
                    
                    	
                    // Per-group count of associated app groups together with their flexibility;
                    // COUNT, GROUP_RESOURCE_ID and FLEX are selected for display.
                    DerivedTable appGroupCountTable = appCtrlWebClientUtil.getDerivedCGAssociatedAppGroupCountTable(customerId);
                    selectQuery.addJoin(new Join(Table.getTable("CustomGroup"),
                        appGroupCountTable, new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"},
                        1));
                        
                    selectQuery.addSelectColumn(new Column("AppGroupCountTable", "COUNT", "COUNT"));
                    selectQuery.addSelectColumn(new Column("AppGroupCountTable", "GROUP_RESOURCE_ID"));
                        
                    Column flexCol = new Column("AppGroupCountTable", "FLEXIBILITY", "FLEX");
                    selectQuery.addSelectColumn(flexCol);
                    // Filters on the associated app-group count compared with zero, so this view's
                    // group list depends on that count as well as on the base filter.
                    criteria = criteria.and(new Criteria(new Column("AppGroupCountTable", "COUNT"), Integer.valueOf(0), 5));
                    selectQuery.addSortColumn(new SortColumn(Column.getColumn("Resource", "NAME"), true));
                }
                if(viewName.equals("ACPPolicySummary")) {
                    // This view reads "customGroupId", while the app-group summary view reads
                    // "customGroupID"; the two names differ in case.
                    String customGroupIdParam = request.getParameter("customGroupId");
                    Long customGroupID = parseLongParam(customGroupIdParam);
                    // Zero, negative or unparsable ids skip the group filter; for example,
                    // customGroupId=-1 lists every group that matches the other criteria.
                    if (customGroupID != null && customGroupID > 0) {
                        criteria = criteria.and(new Criteria(new Column("CustomGroup", "RESOURCE_ID"), customGroupID, 0));
                    }
                    // Limits app groups to the PRIMARY_APPGROUPS set and sorts by group name ahead
                    // of the resource-name sort added after this block.
                    criteria = criteria
                            .and(new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_TYPE"), AppCtrlConstants.PRIMARY_APPGROUPS, 8));
                    selectQuery.addSortColumn(new SortColumn(Column.getColumn("ApplicationGroupDetails", "GROUP_NAME"), true));
                }

                // "request", in any letter case, narrows the list to groups that have at least one
                // requested application, using ids fetched separately for this customer and login.
                if(cgContainsApplication != null && cgContainsApplication.equalsIgnoreCase("request")) {
                    //fetch all custom group data which is having atleast one request app
                    List<Long> cgIds = new AppCtrlReqDBUtil().getCGWithRequestApplications(customerId, loginID);
                    criteria = criteria.and(new Criteria(new Column("CustomGroup", "RESOURCE_ID"), cgIds.toArray(), 8));
                }
                // Appended after the view-specific sorts, so it orders rows only within ties of
                // those.
                selectQuery.addSortColumn(new SortColumn(Column.getColumn("Resource", "NAME"), true));
            }

            // Criteria is still null here because the earlier branch runs only for other view ids,
            // which is why each filter below checks for null before and-ing.
            if(viewName.equals("AppCtrlCGAppGroupSummary")) {
                String customGroupIdParam = request.getParameter("customGroupID");
                Long customGroupId = parseLongParam(customGroupIdParam);
                String appGroupType = request.getParameter("appGroupFilter");

                selectQuery.addJoin(
                        new Join("ApplicationGroupDetails", "AaaUser", new String[] { "CREATED_BY" }, new String[] { "USER_ID" }, "ApplicationGroupDetails", "createduser", 2));
                selectQuery.addJoin(new Join("ApplicationGroupDetails", "AaaUser", new String[] { "LAST_MODIFIED_BY" }, new String[] { "USER_ID" }, "ApplicationGroupDetails", "modifieduser", 2));
                selectQuery.addSelectColumn(Column.getColumn("createduser", "FIRST_NAME", "CREATED_USER"));
                selectQuery.addSelectColumn(Column.getColumn("modifieduser", "FIRST_NAME", "MODIFIED_USER"));

                // Without a parseable id, the summary joins and the group filter are skipped, so
                // only the type, platform and category filters apply.
                if (customGroupId != null) {
                    DerivedTable appGroupSummaryDerivedTable = appCtrlWebClientUtil.getDerivedCGAssociatedAppGroupSummary(customGroupId, customerId);
                    selectQuery.addJoin(new Join(Table.getTable("ApplicationGroupDetails"),
                            appGroupSummaryDerivedTable, new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, 2));

                    selectQuery.addJoin(new Join(appGroupSummaryDerivedTable,
                        Table.getTable("CustomGroup"), new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"},
                        2));

                    // Plain assignment is enough because nothing has been built for this view yet.
                    criteria = new Criteria(new Column("CustomGroup", "RESOURCE_ID"), customGroupId, 0);
                }

                if(appGroupType != null && !appGroupType.equalsIgnoreCase("all")) {
                    // The raw parameter string is compared against GROUP_TYPE without conversion.
                    Criteria appGroupTypeCri = new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_TYPE"),(appGroupType), 0);
                    criteria = criteria == null ? appGroupTypeCri : criteria.and(appGroupTypeCri);
                }

                if(platformType != null && !platformType.equalsIgnoreCase("all")) {
                    Criteria platformCri = new Criteria(new Column("ApplicationGroupDetails","PLATFORM_ID"), platformType, 0);
                    criteria = criteria == null ? platformCri : criteria.and(platformCri);
                }

                /// Restricting to app group types 1 and 0
                Criteria appCategCri = new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_TYPE"), new Integer[]{
                    Integer.valueOf(1),
                    Integer.valueOf(0)
                }, 8);
                // Combined with AND after the optional filters, so it narrows whatever they
                // selected; it also becomes the whole criteria when nothing else applied.
                criteria = criteria == null ? appCategCri : criteria.and(appCategCri);

                selectQuery.addSortColumn(new SortColumn(Column.getColumn("ApplicationGroupDetails", "GROUP_NAME"), true));
            }
            // Views other than the three handled leave criteria null, so the query's criteria are
            // left untouched here.
            if (criteria != null)
            {
                selectQuery.setCriteria(criteria);
            }
            // The returned query replaces the local reference, and that replacement is what the
            // parent receives below.
            selectQuery = RBCAQueryProvider.getRBCGQueryUsingCG(selectQuery, loginID);
        }
        catch (Exception ex)
        {
            // Any failure while building is logged with the view id and swallowed. The parent is
            // still called with whatever joins, columns and criteria were applied before the
            // failure.
            AppCtrlLogUtil.addLog(logger, Level.WARNING, "{0} : setCriteria : Exception occurred while setting criteria for view : {1}", new Object[]{ sourceClass, viewName }, ex);
        }
        // Runs on both the success and the failure path, so the parent always processes the view.
        super.setCriteria(selectQuery, viewCtx);
    }

    /**
     * Returns null for a missing, empty or non-numeric value instead of throwing. For example,
     * "42" gives 42, while "abc" or " 42" gives null because Long.valueOf does not trim.
     */
    private static Long parseLongParam(String value)
    {
        if (value == null || value.isEmpty())
        {
            return null;
        }
        try
        {
            return Long.valueOf(value);
        }
        catch (NumberFormatException ex)
        {
            return null;
        }
    }

    @Override
    public void setSortColumn(SelectQuery query, ViewContext viewCtx) throws Exception {
    	// The parent runs first and outside the try, so its exceptions reach the caller, while
    	// failures in the fallback below are only logged.
    	super.setSortColumn(query, viewCtx);
    	try
        {
            // Only when the query still has no sort column after the parent ran, and both _SO and
            // _SB are present, is the request's sort translated here.
            List<SortColumn> sortCols = query.getSortColumns();
            HttpServletRequest request = viewCtx.getRequest();
            String sortOrder = request.getParameter("_SO");
            String sortColName = request.getParameter("_SB");
            // If SortColumn is empty 
            if (sortCols.isEmpty() && sortOrder !=  null && sortColName != null) 
            {
            // Only "A" means ascending; any other _SO value, such as "D", sorts descending.
            Boolean isAsc = false;
            // Determine the sort order
            if (sortOrder.equals("A")) {
                isAsc = true;
            }

            // Determine the field name based on the sortCol
            Column sortCol = null;
            if(sortOrder != null && sortColName != null){
            	// Only the two computed count columns are mapped, to the same derived-table
            	// columns that setCriteria selects; any other _SB name adds no sort.
            	if(sortColName.equals("COUNT")) {
            		sortCol = new Column("AppGroupCountTable", "COUNT", "COUNT");
            	}
            	if(sortColName.equals("COMPUTERCOUNT")) {
            		sortCol = new Column("AssociatedMemberCount", "COUNT", "COUNT");
            	}  
            	
            }   
            if(sortCol != null) {
            	query.addSortColumn(new SortColumn(sortCol, isAsc)); 
            }
        }
        }catch (Exception e) {
                // Logged with the view id and not rethrown, despite the method's throws clause.
                AppCtrlLogUtil.addLog(logger, Level.WARNING, "{0} : setSortColumn : Exception occurred while setting sort column for view : {1}", new Object[]{ sourceClass, viewCtx.getUniqueId() }, e);
        }
    }

}
