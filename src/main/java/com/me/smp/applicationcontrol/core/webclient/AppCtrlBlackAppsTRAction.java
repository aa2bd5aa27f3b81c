/*
 * Builds the report queries behind three blocklist views, picking a branch by the view's unique
 * id. The BlockListApplications and TopBlackListApplications views list product-vendor entries
 * with their blocked counts, and the top view is cut to a short range. The
 * ResourceBlockListApplications view drills into the computers where one product-vendor was
 * blocked, giving one row per computer with its latest block time. setCriteria shapes the joins,
 * filters and columns before handing the query to the parent class. setSortColumn then maps a
 * requested sort key onto those same tables, or falls back to a default order.
 */
package com.me.smp.applicationcontrol.core.webclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.util.AppCtrlEventReportUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlParamUtil;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Both overrides change the SelectQuery the parent view retriever passes in, and rely on the table
 * names and aliases that setCriteria adds.
 */
public class AppCtrlBlackAppsTRAction extends DCViewRetrieverAction {

    private static final Logger LOGGER = Logger.getLogger("WebClientLogger");
    private static final String SOURCE_CLASS = AppCtrlBlackAppsTRAction.class.getName();

    @Override
    public void setCriteria(SelectQuery selectQuery, final ViewContext viewCtx) {
        final HttpServletRequest request = viewCtx.getRequest();
        String viewName = viewCtx.getUniqueId();
        try {
            String platformIDStr = request.getParameter("platformFilter");
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            // A missing, empty or "all" platform filter (any case) becomes -1, and anything else
            // must parse as an integer. For example "3" gives 3 and "ALL" gives -1, while "abc"
            // throws and ends in the catch block below.
            Integer platformID = (platformIDStr != null && !platformIDStr.equalsIgnoreCase("") && !platformIDStr.equalsIgnoreCase("all")) ? Integer.parseInt(platformIDStr) : -1;
            // The two product views share one query shape and differ only in the range limit and
            // the usage update chosen further down.
            if (viewName.equals("BlockListApplications") || viewName.equals("TopBlackListApplications")) {
                Long techID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
                DerivedTable dtab = new AppCtrlEventReportUtil().getDerivedBlackListCountByProducts(techID, platformID, customerID);

                // Cached ids for the current customer; the entries under PRODUCT_ID and
                // MAC_PRODUCT_ID are used as join filters below.
                HashMap unknownAppIDs = new AppCtrlParamUtil().getUnknownAppIDsFromCache(null, customerID);
                Criteria joinCriteria = new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"), Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), 0); //NO I18N
                // Besides matching PRODUCT_ID across the two tables, the join also compares it
                // with each cached id using comparator 1, not the 0 used for the column match.
                joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"), unknownAppIDs.get("PRODUCT_ID"), 1)); // NO I18N
                joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"), unknownAppIDs.get("MAC_PRODUCT_ID"), 1)); // NO I18N

                selectQuery.addJoin(new Join("ACPProductDetails", "ACPProductVendorRel", joinCriteria, Join.INNER_JOIN)); //NO I18N
                selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[] {
                    "VENDOR_ID"
                }, new String[] {
                    "VENDOR_ID"
                }, Join.INNER_JOIN)); //NO I18N
                selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPExeProductVendorRel", new String[] {
                    "PRODUCT_VENDOR_ID"
                }, new String[] {
                    "PRODUCT_VENDOR_ID"
                }, Join.INNER_JOIN)); //NO I18N
                selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", new String[] {
                    "EXE_PRODUCT_VENDOR_ID"
                }, new String[] {
                    "EXE_PRODUCT_VENDOR_ID"
                }, Join.INNER_JOIN)); //NO I18N
                selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPFileHashDetails", new String[] {
                    "FILE_HASH_ID"
                }, new String[] {
                    "FILE_HASH_ID"
                }, Join.INNER_JOIN)); //NO I18N
                // This inner join keeps only product-vendor rows that appear in the derived count
                // table, so entries with no count row are dropped.
                selectQuery.addJoin(new Join(Table.getTable("ACPProductVendorRel"), dtab, new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, Join.INNER_JOIN));//NO I18N
                selectQuery.setCriteria(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "CUSTOMER_ID"), customerID, 0));
                selectQuery.addSelectColumn(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID", "ACPProductVendorRel.PRODUCT_VENDOR_ID"));
                selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_NAME", "ACPVendorDetails.VENDOR_NAME"));
                selectQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "FILE_NAME", "ACPFileHashDetails.FILE_NAME"));
                selectQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "SHA256_HASH", "ACPFileHashDetails.SHA256_HASH"));
                // The derived table's columns are addressed by its own table name. setSortColumn
                // refers to IS_VERIFIED and COUNT under the name BlackListCountByProduct, so
                // sorting on them depends on the derived table having that name.
                selectQuery.addSelectColumn(new Column(dtab.getTableName(), "IS_VERIFIED", "IS_VERIFIED")); // NO I18N
                selectQuery.addSelectColumn(new Column(dtab.getTableName(), "COUNT", "COUNT"));

                if (viewName.equalsIgnoreCase("TopBlackListApplications")) {
                    selectQuery.setRange(new com.adventnet.ds.query.Range(0,10));
                } else {
                    // Only the full list view records report usage; the top-ten widget does not.
                    AppCtrlParamUtil.invokeACPReportUsageUpdation(viewName);
                }
                // The search criteria from the view context are applied after every joined table
                // is in place.
                AppCtrlWebClientUtil.setCriteriaForUnknownSearch(selectQuery, viewCtx);
            } else if (viewName.equals("ResourceBlockListApplications")) {
                // Both values come straight from the request as strings and become join filter
                // values below; this branch does not check whether they are present.
                String productVendorID = request.getParameter("productVendorID");
                String isVerified = request.getParameter("isVerified");

                // The event type, verified flag, product-vendor id and managed status filters are
                // built into the join conditions rather than the WHERE criteria.
                Criteria eventTypeJoinCriteria = new Criteria(Column.getColumn("ACPEventReport", "RESOURCE_EXE_MAP_ID"), Column.getColumn("ACPResourceExecutableList", "RESOURCE_EXE_MAP_ID"), 0);//NO I18N
                eventTypeJoinCriteria = eventTypeJoinCriteria.and(new Criteria(Column.getColumn("ACPEventReport", "EVENT_TYPE_ID"), AppCtrlConstants.APPLICATION_BLACKLIST_BLOCKED, 0));

                Criteria isVerifiedJoinCriteria = new Criteria(Column.getColumn("ACPResourceExecutableList", "HASH_EXE_PROD_VENDOR_ID"), Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"), 0);//NO I18N
                isVerifiedJoinCriteria = isVerifiedJoinCriteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), isVerified, 0));//NO I18N

                Criteria PVIDJoinCriteria = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), 0);//NO I18N
                PVIDJoinCriteria = PVIDJoinCriteria.and(new Criteria(Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"), productVendorID, 0));//NO I18N

                Criteria managedStatusJoinCriteria = new Criteria(Column.getColumn("ACPResourceExecutableList", "RESOURCE_ID"), Column.getColumn("ManagedComputer", "RESOURCE_ID"), 0);//NO I18N
                managedStatusJoinCriteria = managedStatusJoinCriteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0));//NO I18N

                selectQuery.addJoin(new Join("ACPEventReport", "ACPResourceExecutableList", eventTypeJoinCriteria, Join.INNER_JOIN));//NO I18N
                selectQuery.addJoin(new Join("ACPResourceExecutableList", "ACPHashExeProductVendorRel", isVerifiedJoinCriteria, Join.INNER_JOIN));//NO I18N
                selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", PVIDJoinCriteria, Join.INNER_JOIN));//NO I18N
                selectQuery.addJoin(new Join("ACPResourceExecutableList", "ManagedComputer", managedStatusJoinCriteria, Join.INNER_JOIN));

                selectQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));//NO I18N

                // Left joins keep computers that have no branch office, with an empty branch name.
                selectQuery.addJoin(new Join("Resource", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
                selectQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.LEFT_JOIN));//NO I18N
                selectQuery.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0));//NO I18N

                selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME", "Resource.NAME"));
                selectQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME"));
                selectQuery.addSelectColumn(Column.getColumn("Computer", "OS_NAME", "Computer.OS_NAME"));
                selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "AGENT_VERSION", "ManagedComputer.AGENT_VERSION"));
                selectQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME"));
                // The latest event time per computer is built here but added only after the
                // group-by clause is set. That way the clause covers just the five resource
                // columns and not the aggregate; a computer blocked three times gives one row with
                // its most recent time.
                Column eventTime = Column.getColumn("ACPEventReport", "EVENT_TIME").maximum();
                eventTime.setColumnAlias("EVENT_TIME");
                selectQuery.setGroupByClause(new GroupByClause(selectQuery.getSelectColumns()));
                selectQuery.addSelectColumn(eventTime);
                // The query returned here, not the original, is the one passed to
                // super.setCriteria below.
                selectQuery = SecurityComputerQueryProvider.getSecurityManagedComputerQuery(selectQuery, AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS);
            }
        } catch (final Exception e) {
            AppCtrlLogUtil.addLog(LOGGER, Level.WARNING, "{0} : setCriteria : Exception occurred while setting criteria for view : {1}", new Object[] { SOURCE_CLASS, viewName }, e);
            throw new RuntimeException(e);
        }
        super.setCriteria(selectQuery, viewCtx);
    }

    @Override
    public void setSortColumn(final SelectQuery query, final ViewContext viewCtx) throws Exception {
        super.setSortColumn(query, viewCtx);
        try {
            final List<SortColumn> sortCols = query.getSortColumns();
            final HttpServletRequest request = viewCtx.getRequest();
            final String sortOrder = request.getParameter("_SO");
            final String sortColName = request.getParameter("_SB");
            if (sortCols.isEmpty() && sortOrder != null && sortColName != null) {
                Boolean isAsc = false;
                // Only "A" means ascending; any other _SO value sorts descending.
                if (sortOrder.equals("A")) {
                    isAsc = true;
                }
                Column sortCol = null;
                // Each recognised _SB key maps to the table and column used in setCriteria. An
                // unknown key leaves sortCol null, so no sort is added.
                if (sortColName.equals("ACPVendorDetails.VENDOR_NAME")) {
                    sortCol = Column.getColumn("ACPVendorDetails", "VENDOR_NAME");
                }
                else if (sortColName.equals("IS_VERIFIED")) {
                    sortCol = Column.getColumn("BlackListCountByProduct", "IS_VERIFIED");
                }
                else if (sortColName.equals("COUNT")) {
                    sortCol = Column.getColumn("BlackListCountByProduct", "COUNT");
                }
                else if (sortColName.equals("Resource.NAME")) {
                    sortCol = Column.getColumn("Resource", "NAME");
                }
                else if (sortColName.equals("Resource.DOMAIN_NETBIOS_NAME")) {
                    sortCol = Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME");
                }
                else if (sortColName.equals("Computer.OS_NAME")) {
                    sortCol = Column.getColumn("Computer", "OS_NAME");
                }
                else if (sortColName.equals("ManagedComputer.AGENT_VERSION")) {
                    sortCol = Column.getColumn("ManagedComputer", "AGENT_VERSION");
                }
                else if (sortColName.equals("BranchOfficeDetails.BRANCH_OFFICE_NAME")) {
                    sortCol = Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME");
                }
                else if (sortColName.equals("EVENT_TIME")) {
                    // The event time is sorted through the same maximum aggregate used in the
                    // grouped select, not the raw column.
                    sortCol = Column.getColumn("ACPEventReport", "EVENT_TIME", "EVENT_TIME").maximum();
                }
                if (sortCol != null) {
                    query.addSortColumn(new SortColumn(sortCol, (boolean) isAsc));
                }
            }
            else {
                // This branch also runs when the parent already set sort columns, so the default
                // column is then appended as a further sort key.
                String viewName = viewCtx.getUniqueId();
                if (viewName.equals("ResourceBlockListApplications")) {//NO I18N
                    query.addSortColumn(new SortColumn(Column.getColumn("Resource", "NAME"), true));//NO I18N
                }
                else {
                    query.addSortColumn(new SortColumn(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), true));//NO I18N
                }
            }
        }
        catch (final Exception e) {
            AppCtrlLogUtil.addLog(LOGGER, Level.WARNING, "{0} : setSortColumn : Exception occurred while setting sort column for view : {1}", new Object[] { SOURCE_CLASS, viewCtx.getUniqueId() }, e);
        }
    }

}
