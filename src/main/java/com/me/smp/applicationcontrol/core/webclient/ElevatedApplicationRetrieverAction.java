/*
 * Builds the database query and the sort order for a view of executables found on computers,
 * showing each one's file hash, product, vendor, file path, verification flag, computer name and
 * user name. setCriteria chains joins from ACPResourceExecutableList through the hash and
 * product-vendor relation tables to their detail tables. It filters on the current customer,
 * passes the query through SecurityComputerQueryProvider with the supported platform, and then
 * hands it to the superclass. setSortColumn runs after the superclass has set its sort order and
 * adds one more sort column, chosen from request parameters.
 */
package com.me.smp.applicationcontrol.core.webclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ElevatedApplicationRetrieverAction extends DCViewRetrieverAction {
	private static final String SOURCE_CLASS = "ElevatedApplicationRetrieverAction";
	private static final Logger LOGGER = Logger.getLogger("WebClientLogger");

	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
		// Read once, before the try, and used only by the customer filter further down.
		final Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
		String viewName = viewCtx.getUniqueId();
		try {

			// Each link joins on one column of the same name on both sides, so a row needs a match
			// at every step from resource entry to product and vendor details.
			selectQuery.addJoin(
					new Join("ACPResourceExecutableList", "ACPHashExeProductVendorRel",
							new String[] { "HASH_EXE_PROD_VENDOR_ID" }, new String[] { "HASH_EXE_PROD_VENDOR_ID" }, 2));
			selectQuery.addJoin(
					new Join("ACPHashExeProductVendorRel", "ACPFileHashDetails", new String[] { "FILE_HASH_ID" },
							new String[] { "FILE_HASH_ID" }, 2));
			selectQuery.addJoin(
					new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel",
							new String[] { "EXE_PRODUCT_VENDOR_ID" }, new String[] { "EXE_PRODUCT_VENDOR_ID" }, 2));
			selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPExecutableDetails",
					new String[] { "EXECUTABLE_ID" }, new String[] { "EXECUTABLE_ID" }, 2));
			selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel",
					new String[] { "PRODUCT_VENDOR_ID" }, new String[] { "PRODUCT_VENDOR_ID" }, 2));
			selectQuery.addJoin(
					new Join("ACPProductVendorRel", "ACPVendorDetails", new String[] { "VENDOR_ID" }, new String[] { "VENDOR_ID" }, 2));
			selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", new String[] { "PRODUCT_ID" },
					new String[] { "PRODUCT_ID" }, 2));
			selectQuery.addJoin(new Join("ACPResourceExecutableList", "Resource", new String[] { "RESOURCE_ID" },
					new String[] { "RESOURCE_ID" }, 2));
			// Resource is joined a second time under the alias User, matched on
			// ElevatedApplications.ELEVATED_USER, and with a different join type from the other
			// joins; the alias keeps the user's row apart from the computer's Resource row.
			selectQuery.addJoin(new Join("ElevatedApplications", "Resource", new String[] { "ELEVATED_USER" }, new String[] { "RESOURCE_ID" }, "ElevatedApplications", "User", 1));
			selectQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "FILE_HASH_ID", "ACPFileHashDetails.FILE_HASH_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "SHA256_HASH", "ACPFileHashDetails.SHA256_HASH"));
			selectQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_ID", "ACPProductDetails.PRODUCT_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_NAME", "ACPProductDetails.PRODUCT_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_ID", "ACPVendorDetails.VENDOR_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_NAME", "ACPVendorDetails.VENDOR_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("ACPExecutableDetails", "EXECUTABLE_ID", "ACPExecutableDetails.EXECUTABLE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ACPExecutableDetails", "FILE_NAME", "ACPExecutableDetails.FILE_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("ACPResourceExecutableList", "RESOURCE_EXE_MAP_ID", "ACPResourceExecutableList.RESOURCE_EXE_MAP_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ACPResourceExecutableList", "FILE_PATH", "ACPResourceExecutableList.FILE_PATH"));
			selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID", "ACPHashExeProductVendorRel.HASH_EXE_PROD_VENDOR_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED", "ACPHashExeProductVendorRel.IS_VERIFIED"));
			// Resource.NAME is selected under two aliases, COMPUTER_NAME from the Resource join
			// and USER_NAME from the User alias, and setSortColumn matches on exactly these alias
			// strings.
			selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME", "COMPUTER_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("User", "NAME", "USER_NAME"));
			
			// setCriteria replaces whatever criteria the query held, so the customer filter must
			// be set before the provider call builds on it.
			Criteria cusCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
			selectQuery.setCriteria(cusCriteria);
			
			// The returned query replaces the local reference, and every later step works on it.
			selectQuery = SecurityComputerQueryProvider.getSecurityManagedComputerQuery(selectQuery, AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM);
			
			// No join in this method adds Computer, so this column is added only after the
			// provider call and relies on the query that call returned.
			selectQuery.addSelectColumn(new Column("Computer", "OS_PLATFORM", "Computer.OS_PLATFORM"));

			super.setCriteria(selectQuery, viewCtx);
			// The SQL string is not kept; any exception raised while rendering it lands in the
			// catch below.
			RelationalAPI.getInstance().getSelectSQL(selectQuery);
			LOGGER.log(Level.INFO, "Finished : {0} for view {1}",
					new Object[] { SOURCE_CLASS, viewName });
		} catch (final Exception ex) {
			// The exception is logged and not rethrown, so setCriteria returns normally, and
			// super.setCriteria may not have run.
			AppCtrlLogUtil.addLog(LOGGER, Level.SEVERE, " {0} : Exception occurred in view : {1}",
					new Object[] { SOURCE_CLASS, viewName  }, ex);
		}
	}

	
	@Override
	public void setSortColumn(SelectQuery query, ViewContext viewCtx) throws Exception{
		super.setSortColumn(query, viewCtx);
		try {
			List<SortColumn> sortCols = query.getSortColumns();
			HttpServletRequest request = viewCtx.getRequest();
			String sortOrder = request.getParameter("_SO");
			String sortColName = request.getParameter("_SB");
			
			// FILE_NAME ascending is appended when the superclass already added sort columns or
			// either parameter is missing; only an empty sort list with both _SO and _SB present
			// reaches the mapping below.
			if (!(sortCols.isEmpty()) || sortOrder==null || sortColName==null)
			{
				query.addSortColumn(new SortColumn(Column.getColumn("ACPExecutableDetails", "FILE_NAME"), true));
			}else{
				// Any _SO other than "A" means descending; for example, _SO=D and
				// _SB=COMPUTER_NAME sort by Resource.NAME descending.
				Boolean isAsc = false;
				if(sortOrder.equals("A")){
					isAsc = true;
				}
				Column sortCol = null;
				
				if(sortColName.equals("ACPProductDetails.PRODUCT_NAME")){
					sortCol = Column.getColumn("ACPProductDetails", "PRODUCT_NAME");
				}
				else if(sortColName.equals("ACPVendorDetails.VENDOR_NAME")){
					sortCol = Column.getColumn("ACPVendorDetails", "VENDOR_NAME");
				}
				else if(sortColName.equals("ACPExecutableDetails.FILE_NAME")){
					sortCol = Column.getColumn("ACPExecutableDetails", "FILE_NAME");
				}
				else if(sortColName.equals("ACPHashExeProductVendorRel.IS_VERIFIED")){
					sortCol = Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED");
				}
				else if(sortColName.equals("USER_NAME")){
					// The sort column is built with the same alias as in setCriteria, so it refers
					// to the User join rather than the computer's Resource.NAME.
					sortCol = Column.getColumn("User", "NAME", "USER_NAME");
				}
				else if(sortColName.equals("COMPUTER_NAME")){
					sortCol = Column.getColumn("Resource", "NAME", "COMPUTER_NAME");
				}
				else if(sortColName.equals("ACPResourceExecutableList.FILE_PATH")){
					sortCol = Column.getColumn("ACPResourceExecutableList", "FILE_PATH");
				}
				else if(sortColName.equals("ACPFileHashDetails.SHA256_HASH")){
					sortCol = Column.getColumn("ACPFileHashDetails", "SHA256_HASH");
				}
				
				
				/**
				 * If sortCol is not null then add sort column.
				 */
				if(sortCol != null){
					// An _SB value outside the list leaves sortCol null, so no sort column is
					// added.
					query.addSortColumn(new SortColumn(sortCol, isAsc));
				}
			}
		} catch (Exception e) {
			// Failures are logged at WARNING and not rethrown.
			AppCtrlLogUtil.addLog(LOGGER, Level.WARNING, "{0} : setSortColumn : Exception occurred while setting sort column for view : {1}",
					new Object[] { SOURCE_CLASS, viewCtx.getUniqueId() }, e);
		}
	}
}
