/*
 * Builds the query for the ExecutableWithoutValidCertificateReport view: product name, vendor name
 * and SHA256 hash of executables whose hash-product-vendor row has IS_VERIFIED equal to
 * UNCERTIFIED_VENDOR. The request's platformFilter decides which executable IDs from
 * AppCtrlParamUtil's cache are left out and which platforms the security provider is given. Most
 * filters sit in join conditions; the customer filter goes into the WHERE criteria. Any other view
 * name gets only the superclass criteria, and exceptions while building the query are logged and
 * rethrown. setSortColumn runs after the superclass and appends one sort column, taken from the
 * request or a default.
 */
package com.me.smp.applicationcontrol.core.webclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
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

public class ExecutableWithoutValidCertificateTRAction extends DCViewRetrieverAction {

    private static String sourceClass = ExecutableWithoutValidCertificateTRAction.class.getName();

    private static Logger logger = Logger.getLogger("WebClientLogger");

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        // The request is read here for the platform filter; setSortColumn reads _SO and _SB from
        // the same request later.
        HttpServletRequest request = viewCtx.getRequest();
        final String viewName = viewCtx.getUniqueId();
        try {
            String platformIDStr = request.getParameter("platformFilter");
            final Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            // Null, empty or "all" (in any case) become -1, meaning every supported platform. Any
            // other value must parse as an integer, or the NumberFormatException fails the view
            // request.
            final Integer platformID = ((((platformIDStr != null) && (!platformIDStr.equalsIgnoreCase(""))&& (!platformIDStr.equalsIgnoreCase("all")))) ? (Integer.parseInt(platformIDStr)) : (-1));

            if (viewName.equals("ExecutableWithoutValidCertificateReport")) {

                // A platform ID of -1 is passed as null so the lookup is not narrowed to one
                // platform; the map returned is then read by key to pick which executable IDs to
                // exclude.
                HashMap unknownAppIDs = new AppCtrlParamUtil().getUnknownAppIDsFromCache((platformID!=-1)?platformID:null, customerID);


                // The exclusions are added to this join's condition, so excluded executables never
                // join to ACPExeProductVendorRel.
                Criteria unknownEXEJoinCriteria = new Criteria(Column.getColumn("ACPExecutableDetails", "EXECUTABLE_ID"), Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"), QueryConstants.EQUAL);
                if (platformID == -1) {
                    // With no platform chosen, both the EXECUTABLE_ID and MAC_EXECUTABLE_ID
                    // entries of the map are excluded.
                    unknownEXEJoinCriteria = unknownEXEJoinCriteria.and(new Criteria(Column.getColumn("ACPExecutableDetails", "EXECUTABLE_ID"), unknownAppIDs.get("EXECUTABLE_ID"), QueryConstants.NOT_EQUAL)).and(new Criteria(Column.getColumn("ACPExecutableDetails", "EXECUTABLE_ID"), unknownAppIDs.get("MAC_EXECUTABLE_ID"), QueryConstants.NOT_EQUAL));
                } else {
                    // platformID indexes UNKNOWN_EXECUTABLE_ID directly. An ID outside that
                    // array's range throws, and the view request fails.
                    unknownEXEJoinCriteria = unknownEXEJoinCriteria.and(new Criteria(Column.getColumn("ACPExecutableDetails", "EXECUTABLE_ID"), unknownAppIDs.get(AppCtrlConstants.UNKNOWN_EXECUTABLE_ID[platformID]), QueryConstants.NOT_EQUAL));
                }

                // IS_VERIFIED is tested inside the join condition, so only rows equal to
                // UNCERTIFIED_VENDOR take part in the later joins.
                Criteria isVerifiedJoinCriteria = new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), QueryConstants.EQUAL);
                isVerifiedJoinCriteria = isVerifiedJoinCriteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), AppCtrlConstants.UNCERTIFIED_VENDOR, QueryConstants.EQUAL));

                // Only resource entries whose ManagedComputer row has MANAGED_STATUS 61 join, and
                // this limits which hashes are reported.
                Criteria managedStatusJoinCriteria = new Criteria(Column.getColumn("ACPResourceExecutableList", "RESOURCE_ID"), Column.getColumn("ManagedComputer", "RESOURCE_ID"), QueryConstants.EQUAL);
                managedStatusJoinCriteria = managedStatusJoinCriteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL));

                // The join chain runs from executable details through product-vendor and hash
                // relations down to resource entries, ManagedComputer and Resource, which carries
                // CUSTOMER_ID for the filter below.
                selectQuery.addJoin(new Join("ACPExecutableDetails", "ACPExeProductVendorRel", unknownEXEJoinCriteria, 2));
                selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, 2));
                selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 2));
                selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, 2));
                selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", isVerifiedJoinCriteria, 2));
                selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPFileHashDetails", new String[]{"FILE_HASH_ID"}, new String[]{"FILE_HASH_ID"}, 2));
                selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPResourceExecutableList", new String[]{"HASH_EXE_PROD_VENDOR_ID"}, new String[]{"HASH_EXE_PROD_VENDOR_ID"}, 2));
                selectQuery.addJoin(new Join("ACPResourceExecutableList", "ManagedComputer", managedStatusJoinCriteria, 2));
                selectQuery.addJoin(new Join("ACPResourceExecutableList", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));

                // Only these three columns are selected, and the GROUP BY below is built from
                // them.
                selectQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_NAME", "ACPProductDetails.PRODUCT_NAME"));
                selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_NAME", "ACPVendorDetails.VENDOR_NAME"));
                selectQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "SHA256_HASH", "ACPFileHashDetails.SHA256_HASH"));

                // Runs on every build of this view's query, before grouping and filtering are set.
                AppCtrlParamUtil.invokeACPReportUsageUpdation(viewName);

                // Grouping by every selected column merges repeated rows; for example, one hash
                // found on five computers becomes a single row.
                selectQuery.setGroupByClause(new GroupByClause(selectQuery.getSelectColumns()));
                Integer[] appctrlSupportedPlatforms;
                // For example, platformFilter=2 gives {2}, while "all" or no value gives
                // APPCTRL_SUPPORTED_PLATFORMS.
                if (platformID == -1) {
                    appctrlSupportedPlatforms = AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS;
                } else {
                    appctrlSupportedPlatforms = new Integer[]{platformID};
                }
                // This is the first WHERE criteria set in this method; everything else was put
                // into join conditions.
                selectQuery.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
                // The returned query replaces the local reference, so the search criteria below
                // are applied to it.
                selectQuery = SecurityComputerQueryProvider.getSecurityManagedComputerQuery(selectQuery, appctrlSupportedPlatforms);

                AppCtrlWebClientUtil.setCriteriaForUnknownSearch(selectQuery, viewCtx);
            }
        } catch (Exception e) {
            // An exception here is logged and rethrown, so a query that may carry only some of the
            // joins and filters is never run.
            AppCtrlLogUtil.addLog(logger, Level.WARNING, "{0} : setCriteria : Exception occurred while setting criteria for view : {1}", new Object[]{sourceClass, viewName}, e);
            // The exception is wrapped and rethrown, so super.setCriteria is skipped and the
            // caller sees the failure.
            throw new RuntimeException(e);
        }
        // Reached for every view name once the try completes, including views that skipped the
        // branch above.
        super.setCriteria(selectQuery, viewCtx);
    }

    @Override
    public void setSortColumn(SelectQuery query, ViewContext viewCtx) throws Exception{
        super.setSortColumn(query, viewCtx);
        try {
            List<SortColumn> sortCols = query.getSortColumns();
            HttpServletRequest request = viewCtx.getRequest();
            String sortOrder = request.getParameter("_SO");
            String sortColName = request.getParameter("_SB");

            // FILE_NAME ascending is appended when the superclass already set sort columns or
            // either _SO or _SB is missing.
            if (!(sortCols.isEmpty()) || sortOrder==null || sortColName==null){
                query.addSortColumn(new SortColumn(Column.getColumn("ACPExecutableDetails", "FILE_NAME"), true));}
            else{
                // Only _SO equal to "A" sorts ascending; any other value sorts descending.
                Boolean isAsc = false;
                if(sortOrder.equals("A")){
                    isAsc = true;
                }
                Column sortCol = null;

                // Only the three selected columns are accepted; for example,
                // _SB=ACPExecutableDetails.FILE_NAME with an empty sort list adds no sort column
                // at all.
                if(sortColName.equals("ACPProductDetails.PRODUCT_NAME")){
                    sortCol = Column.getColumn("ACPProductDetails", "PRODUCT_NAME");
                }
                else if(sortColName.equals("ACPVendorDetails.VENDOR_NAME")){
                    sortCol = Column.getColumn("ACPVendorDetails", "VENDOR_NAME");
                }
                else if(sortColName.equals("ACPFileHashDetails.SHA256_HASH")){
                    sortCol = Column.getColumn("ACPFileHashDetails", "SHA256_HASH");
                }

                /**
                 * If sortCol is not null then add sort column.
                 */
                if(sortCol != null){
                    // With no match, sortCol stays null and the query keeps only the superclass
                    // sort columns.
                    query.addSortColumn(new SortColumn(sortCol, isAsc));
                }
            }
        } catch (Exception e) {
            // Unlike setCriteria, a failure here is logged at WARNING and not rethrown, so the
            // view still loads with whatever sort columns were already set.
            AppCtrlLogUtil.addLog(logger, Level.WARNING, "{0} : setSortColumn : Exception occurred while setting sort column for view : {1}", new Object[]{sourceClass, viewCtx.getUniqueId()}, e);
        }
    }
}
