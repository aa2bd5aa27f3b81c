package com.me.smp.applicationcontrol.onpremise;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.util.AppCtrlDBUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlParamUtil;

import java.sql.Connection;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Scheduler task that copies application control request data into the ACP tables.
 */
public class AppCtrlDataMigration implements SchedulerExecutionInterface
{
    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
	
	// Migrates request flow data: joins the legacy request tables and copies the
	// missing vendor, product, executable and hash rows into the new tables, page by page.
	private static void populateReqFlowData(String dmKey, HashMap dmDetails, Long customerId)
	{
		String dmMethodName = "populateReqFlowData";
		DataSet ds = null;
		Connection con = null;
		try{

			String dmVendorTable = "ACPVendorDetails";
			String dmProductTable = "ACPProductDetails";
			String dmExecutableTable = "ACPExecutableDetails";
			String dmHashTable = "ACPFileHashDetails";
			String dmReqExeMappingTable = "ACPReqExeMapping";
			String dmProdVendorRelTable = "ACPProductVendorRel";
			String dmExeProdVendorRelTable = "ACPExeProductVendorRel";
			String dmHashExeProdVendorRelTable = "ACPHashExeProductVendorRel";
			String dmReqExeRel = "ACPReqExeRel";

			// The key is written only after every page has been processed. A run that threw
			// partway leaves it unset, so the next run starts again from the first page.
			if (AppCtrlParamUtil.getAppCtrlParameterFromDB(dmKey) != null) {
				appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: req flow data migration key exists so skipping");
				return;
			}

			// All hash relation rows created in one run get this same LAST_UPDATED_TIME, taken
			// once before paging starts.
			Long uniqueId = System.currentTimeMillis();
			DataObject dmReqFlowDOObj = DataAccess.constructDataObject();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AppCtrlResourceRequest"));
			// Only requests that have an executable/hash mapping are returned. The product and
			// vendor joins are left joins, so executables without product or vendor details still
			// come through with null names.
			selectQuery.addJoin(new Join("AppCtrlResourceRequest","ACPReqExeMapping", new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("ACPReqExeMapping","ExecutableFilehashRel", new String[]{"EXECUTABLE_FILEHASH_MAP_ID"}, new String[]{"EXECUTABLE_FILEHASH_MAP_ID"}, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("ExecutableFilehashRel", "ExecutableMasterList", new String[]{"EXECUTABLE_ID"}, new String[]{"EXECUTABLE_ID"}, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("ExecutableFilehashRel", "FileHashRepo", new String[]{"FILE_HASH_ID"}, new String[]{"FILE_HASH_ID"}, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("ExecutableMasterList", "ProductDetailsRepo", new String[]{"PRODUCT_DETAILS_ID"}, new String[]{"PRODUCT_DETAILS_ID"}, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("ProductDetailsRepo", "VendorRepo", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, Join.LEFT_JOIN));
			
			// Unknown vendors and products fall back to the ids passed in dmDetails
			Criteria vendorCrit = new Criteria(Column.getColumn("VendorRepo", "VENDOR_NAME"),Column.getColumn(dmVendorTable, "VENDOR_NAME"),QueryConstants.EQUAL,true);
			vendorCrit = vendorCrit.or(new Criteria(Column.getColumn("VendorRepo", "VENDOR_NAME"),null,QueryConstants.EQUAL).and(new Criteria(Column.getColumn(dmVendorTable, "VENDOR_ID"), dmDetails.get("VENDOR_ID"), QueryConstants.EQUAL)));
			selectQuery.addJoin(new Join("VendorRepo", dmVendorTable, vendorCrit, Join.LEFT_JOIN));

			Criteria prodCrit = new Criteria(Column.getColumn("ProductDetailsRepo", "PRODUCT_NAME"),Column.getColumn(dmProductTable, "PRODUCT_NAME"),QueryConstants.EQUAL,true);
			prodCrit = prodCrit.or(new Criteria(Column.getColumn("ProductDetailsRepo", "PRODUCT_DETAILS_ID"),null,QueryConstants.EQUAL).and(new Criteria(Column.getColumn(dmProductTable, "PRODUCT_ID"), dmDetails.get("PRODUCT_ID"), QueryConstants.EQUAL)));
			selectQuery.addJoin(new Join("ProductDetailsRepo", dmProductTable, prodCrit, Join.LEFT_JOIN));

			Criteria prodVendorCrit = new Criteria(Column.getColumn(dmProductTable, "PRODUCT_ID"),Column.getColumn(dmProdVendorRelTable, "PRODUCT_ID"),QueryConstants.EQUAL);
			prodVendorCrit = prodVendorCrit.and(new Criteria(Column.getColumn(dmVendorTable, "VENDOR_ID"),Column.getColumn(dmProdVendorRelTable, "VENDOR_ID"),QueryConstants.EQUAL));
			selectQuery.addJoin(new Join(dmProductTable, dmProdVendorRelTable, prodVendorCrit, Join.LEFT_JOIN));

			// Executables and hashes are matched by name and hash value, case-insensitively. A
			// non-null id from these left joins means the row already exists in the new tables.
			Criteria exeCrit = new Criteria(Column.getColumn("ExecutableMasterList", "FILE_NAME"),Column.getColumn(dmExecutableTable, "FILE_NAME"),QueryConstants.EQUAL,true);
			selectQuery.addJoin(new Join("ExecutableMasterList", dmExecutableTable, exeCrit, Join.LEFT_JOIN));

			Criteria hashCrit = new Criteria(Column.getColumn("FileHashRepo", "SHA256_HASH"),Column.getColumn(dmHashTable, "SHA256_HASH"),QueryConstants.EQUAL,true);
			selectQuery.addJoin(new Join("FileHashRepo", dmHashTable, hashCrit, Join.LEFT_JOIN));

			Criteria exeProdVendorCrit = new Criteria(Column.getColumn(dmProdVendorRelTable, "PRODUCT_VENDOR_ID"),Column.getColumn(dmExeProdVendorRelTable, "PRODUCT_VENDOR_ID"),QueryConstants.EQUAL);
			exeProdVendorCrit = exeProdVendorCrit.and(new Criteria(Column.getColumn(dmExecutableTable, "EXECUTABLE_ID"),Column.getColumn(dmExeProdVendorRelTable, "EXECUTABLE_ID"),QueryConstants.EQUAL));
			selectQuery.addJoin(new Join(dmProdVendorRelTable, dmExeProdVendorRelTable, exeProdVendorCrit, Join.LEFT_JOIN));

			Criteria hashExeProdVendorCrit = new Criteria(Column.getColumn(dmExeProdVendorRelTable, "EXE_PRODUCT_VENDOR_ID"),Column.getColumn(dmHashExeProdVendorRelTable, "EXE_PRODUCT_VENDOR_ID"),QueryConstants.EQUAL);
			hashExeProdVendorCrit = hashExeProdVendorCrit.and(new Criteria(Column.getColumn(dmHashTable, "FILE_HASH_ID"),Column.getColumn(dmHashExeProdVendorRelTable, "FILE_HASH_ID"),QueryConstants.EQUAL));
			// An existing hash relation counts only if its IS_VERIFIED equals the vendor's. With
			// no vendor, it must be marked as an uncertified vendor. This mirrors the isVerified
			// fallback in the loop below.
			hashExeProdVendorCrit = hashExeProdVendorCrit.and(new Criteria(Column.getColumn("VendorRepo", "IS_VERIFIED"),Column.getColumn(dmHashExeProdVendorRelTable, "IS_VERIFIED"),QueryConstants.EQUAL).or(new Criteria(Column.getColumn("VendorRepo", "VENDOR_ID"),null,QueryConstants.EQUAL).and(new Criteria(Column.getColumn(dmHashExeProdVendorRelTable, "IS_VERIFIED"), AppCtrlConstants.UNCERTIFIED_VENDOR, QueryConstants.EQUAL))));
			selectQuery.addJoin(new Join(dmExeProdVendorRelTable, dmHashExeProdVendorRelTable, hashExeProdVendorCrit, Join.LEFT_JOIN));

			selectQuery.addJoin(new Join(dmReqExeMappingTable, dmReqExeRel, new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, Join.LEFT_JOIN));
			selectQuery.addSelectColumn(Column.getColumn(dmReqExeMappingTable, "REQUEST_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ExecutableMasterList", "FILE_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("FileHashRepo", "FILE_NAME","HASH_FILE_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("FileHashRepo", "SHA256_HASH"));
			selectQuery.addSelectColumn(Column.getColumn("ProductDetailsRepo", "PRODUCT_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("VendorRepo", "VENDOR_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("VendorRepo", "IS_VERIFIED"));
			selectQuery.addSelectColumn(Column.getColumn(dmVendorTable, "VENDOR_ID"));
			selectQuery.addSelectColumn(Column.getColumn(dmProductTable, "PRODUCT_ID"));
			selectQuery.addSelectColumn(Column.getColumn(dmExecutableTable, "EXECUTABLE_ID"));
			selectQuery.addSelectColumn(Column.getColumn(dmHashTable, "FILE_HASH_ID"));
			selectQuery.addSelectColumn(Column.getColumn(dmProdVendorRelTable, "PRODUCT_VENDOR_ID"));
			selectQuery.addSelectColumn(Column.getColumn(dmExeProdVendorRelTable, "EXE_PRODUCT_VENDOR_ID"));
			selectQuery.addSelectColumn(Column.getColumn(dmHashExeProdVendorRelTable, "HASH_EXE_PROD_VENDOR_ID"));
			selectQuery.addSelectColumn(Column.getColumn(dmReqExeRel, "REQUEST_ID", "NEW_REQUEST_ID"));
			// The sort gives a stable order, so consecutive Range windows do not skip or repeat
			// rows.
			selectQuery.addSortColumn(new SortColumn(Column.getColumn(dmReqExeMappingTable, "REQUEST_ID"), true));

			int index = 0;
			int startIndex = 0;
			// Page size. The window starts at 0, 2500, 5000 and so on.
			int counter = 2500;
			Row dmVendorRow = null;
			Row dmProductRow = null;
			Row dmExecutableRow = null;
			Row dmHashRow = null;
			Row dmProductVendorRow = null;
			Row dmExecProductVendorRow = null;
			Row dmHashExecProductVendorRow = null;
			Row dmReqExeRelRow = null;

			Boolean vendorExists = false;
        	Boolean productExists = false;
        	Boolean executableExists = null;
			Boolean hashFileExists = null;
			Boolean prodVenExists = false;
			Boolean exeProVenExists = false;
			Boolean hashExeProVenExists = false;
			Boolean exeReqRelExists = false;
			
			while(true)
			{
				index = 0;
				// Each page runs the whole join again. Rows committed by earlier pages now show up
				// as existing ids, so they are not inserted twice.
				selectQuery.setRange(new Range(startIndex, counter));

				// A connection is opened for each page and closed after that page. The finally
				// block covers the one still open if an exception escapes.
				con = RelationalAPI.getInstance().getConnection();
				ds = RelationalAPI.getInstance().executeQuery(selectQuery, con);
				if(ds != null)
				{
					while(ds.next())
					{
						// A null id means the left join found no matching target row, so one has
						// to be created for this source row.
						vendorExists = ds.getValue("VENDOR_ID") != null;
						productExists = ds.getValue("PRODUCT_ID") != null;
						executableExists = ds.getValue("EXECUTABLE_ID") != null;
						hashFileExists = ds.getValue("FILE_HASH_ID") != null;
						prodVenExists = ds.getValue("PRODUCT_VENDOR_ID") != null;
						exeProVenExists = ds.getValue("EXE_PRODUCT_VENDOR_ID") != null;
						hashExeProVenExists = ds.getValue("HASH_EXE_PROD_VENDOR_ID") != null;
						exeReqRelExists = ds.getValue("NEW_REQUEST_ID") != null;

						// A missing vendor gives a null IS_VERIFIED. That case is stored as
						// uncertified, matching the join condition used to detect existing hash
						// relations.
						Integer isVerified = ds.getValue("IS_VERIFIED") != null ? Integer.parseInt(ds.getValue("IS_VERIFIED").toString()) : AppCtrlConstants.UNCERTIFIED_VENDOR.intValue();

						if(!vendorExists){
							dmVendorRow = new Row(dmVendorTable);
							dmVendorRow.set("VENDOR_NAME", ds.getValue("VENDOR_NAME"));
							Criteria vendorRowCriteria = new Criteria(Column.getColumn(dmVendorTable,"VENDOR_NAME"),dmVendorRow.get("VENDOR_NAME"),QueryConstants.EQUAL, true);
							// Several source rows on the same page can share a vendor. Looking up
							// the pending DataObject first reuses the row already added, so
							// relation rows point at one vendor instead of at duplicates.
							if(dmReqFlowDOObj.getRow(dmVendorTable,vendorRowCriteria) == null){
								dmReqFlowDOObj.addRow(dmVendorRow);
							}else{
								dmVendorRow = dmReqFlowDOObj.getRow(dmVendorTable,vendorRowCriteria);
							}
						}
						if(!productExists){
							dmProductRow = new Row(dmProductTable);
							dmProductRow.set("PRODUCT_NAME", ds.getValue("PRODUCT_NAME"));
							Criteria prodRowCriteria = new Criteria(Column.getColumn(dmProductTable,"PRODUCT_NAME"),dmProductRow.get("PRODUCT_NAME"),QueryConstants.EQUAL, true);
							if(dmReqFlowDOObj.getRow(dmProductTable,prodRowCriteria) == null){
								dmReqFlowDOObj.addRow(dmProductRow);
							}else{
								dmProductRow = dmReqFlowDOObj.getRow(dmProductTable,prodRowCriteria);
							}
						}
						// This check relies on the vendor and product steps above. When either id
						// was missing, its pending row has already been set for this source row.
						if(!prodVenExists){
							dmProductVendorRow = new Row(dmProdVendorRelTable);
							// The id comes from the existing table row when one was found.
							// Otherwise it comes from the row added to the same DataObject, so
							// both are written together in one add.
							dmProductVendorRow.set("PRODUCT_ID", productExists ? ds.getValue("PRODUCT_ID") : dmProductRow.get("PRODUCT_ID"));
							dmProductVendorRow.set("VENDOR_ID", vendorExists ? ds.getValue("VENDOR_ID") : dmVendorRow.get("VENDOR_ID"));
							Criteria prodVendorRowCriteria = new Criteria(Column.getColumn(dmProdVendorRelTable,"VENDOR_ID"),dmProductVendorRow.get("VENDOR_ID"),QueryConstants.EQUAL);
							prodVendorRowCriteria = prodVendorRowCriteria.and(new Criteria(Column.getColumn(dmProdVendorRelTable,"PRODUCT_ID"),dmProductVendorRow.get("PRODUCT_ID"),QueryConstants.EQUAL));
							if(dmReqFlowDOObj.getRow(dmProdVendorRelTable,prodVendorRowCriteria) == null){
								dmReqFlowDOObj.addRow(dmProductVendorRow);
							}else{
								dmProductVendorRow = dmReqFlowDOObj.getRow(dmProdVendorRelTable,prodVendorRowCriteria);
							}
						}
						if(!executableExists){
							dmExecutableRow = new Row(dmExecutableTable);
							dmExecutableRow.set("FILE_NAME", ds.getValue("FILE_NAME"));
							Criteria exeRowCriteria = new Criteria(Column.getColumn(dmExecutableTable,"FILE_NAME"),dmExecutableRow.get("FILE_NAME"),QueryConstants.EQUAL, true);
							if(dmReqFlowDOObj.getRow(dmExecutableTable,exeRowCriteria) == null){
								dmReqFlowDOObj.addRow(dmExecutableRow);
							}else{
								dmExecutableRow = dmReqFlowDOObj.getRow(dmExecutableTable,exeRowCriteria);
							}
						}
						// This needs dmProductVendorRow whenever prodVenExists is false. The
						// product-vendor step above sets it in that same case.
						if(!exeProVenExists){
							dmExecProductVendorRow = new Row(dmExeProdVendorRelTable);
							dmExecProductVendorRow.set("PRODUCT_VENDOR_ID", prodVenExists ? ds.getValue("PRODUCT_VENDOR_ID") : dmProductVendorRow.get("PRODUCT_VENDOR_ID"));
							dmExecProductVendorRow.set("EXECUTABLE_ID", executableExists ? ds.getValue("EXECUTABLE_ID") : dmExecutableRow.get("EXECUTABLE_ID"));
							Criteria exeProdVendorRowCriteria = new Criteria(Column.getColumn(dmExeProdVendorRelTable,"PRODUCT_VENDOR_ID"),dmExecProductVendorRow.get("PRODUCT_VENDOR_ID"),QueryConstants.EQUAL);
							exeProdVendorRowCriteria = exeProdVendorRowCriteria.and(new Criteria(Column.getColumn(dmExeProdVendorRelTable,"EXECUTABLE_ID"),dmExecProductVendorRow.get("EXECUTABLE_ID"),QueryConstants.EQUAL));
							if(dmReqFlowDOObj.getRow(dmExeProdVendorRelTable,exeProdVendorRowCriteria) == null){
								dmReqFlowDOObj.addRow(dmExecProductVendorRow);
							}else{
								dmExecProductVendorRow = dmReqFlowDOObj.getRow(dmExeProdVendorRelTable,exeProdVendorRowCriteria);
							}
						}
						if(!hashFileExists){
							dmHashRow = new Row(dmHashTable);
							dmHashRow.set("FILE_NAME", ds.getValue("HASH_FILE_NAME"));
							dmHashRow.set("SHA256_HASH", ds.getValue("SHA256_HASH"));
							dmHashRow.set("CUSTOMER_ID", customerId); 
							// Hash rows are deduplicated by SHA256 value only, case-insensitively.
							// The file name of the first source row on the page is kept.
							Criteria hashRowCriteria = new Criteria(Column.getColumn(dmHashTable,"SHA256_HASH"),dmHashRow.get("SHA256_HASH"),QueryConstants.EQUAL, true);
							if(dmReqFlowDOObj.getRow(dmHashTable,hashRowCriteria) == null){
								dmReqFlowDOObj.addRow(dmHashRow);
							}else{
								dmHashRow = dmReqFlowDOObj.getRow(dmHashTable,hashRowCriteria);
							}
						}
						if(!hashExeProVenExists){
							dmHashExecProductVendorRow = new Row(dmHashExeProdVendorRelTable);
							dmHashExecProductVendorRow.set("EXE_PRODUCT_VENDOR_ID", exeProVenExists ? ds.getValue("EXE_PRODUCT_VENDOR_ID") : dmExecProductVendorRow.get("EXE_PRODUCT_VENDOR_ID"));
							dmHashExecProductVendorRow.set("FILE_HASH_ID", hashFileExists ? ds.getValue("FILE_HASH_ID") : dmHashRow.get("FILE_HASH_ID"));
							dmHashExecProductVendorRow.set("IS_VERIFIED", isVerified);
							dmHashExecProductVendorRow.set("LAST_UPDATED_TIME", uniqueId);
							dmHashExecProductVendorRow.set("CUSTOMER_ID", customerId);
							// IS_VERIFIED is part of the key. The same executable and hash can
							// therefore have separate relation rows for verified and uncertified
							// vendors.
							Criteria hashExeProdVendorRowCriteria = new Criteria(Column.getColumn(dmHashExeProdVendorRelTable,"EXE_PRODUCT_VENDOR_ID"),dmHashExecProductVendorRow.get("EXE_PRODUCT_VENDOR_ID"),QueryConstants.EQUAL);
							hashExeProdVendorRowCriteria = hashExeProdVendorRowCriteria.and(new Criteria(Column.getColumn(dmHashExeProdVendorRelTable,"FILE_HASH_ID"),dmHashExecProductVendorRow.get("FILE_HASH_ID"),QueryConstants.EQUAL));
							hashExeProdVendorRowCriteria = hashExeProdVendorRowCriteria.and(new Criteria(Column.getColumn(dmHashExeProdVendorRelTable,"IS_VERIFIED"),dmHashExecProductVendorRow.get("IS_VERIFIED"),QueryConstants.EQUAL));
							if(dmReqFlowDOObj.getRow(dmHashExeProdVendorRelTable,hashExeProdVendorRowCriteria) == null){
								dmReqFlowDOObj.addRow(dmHashExecProductVendorRow);
							}else{
								dmHashExecProductVendorRow = dmReqFlowDOObj.getRow(dmHashExeProdVendorRelTable,hashExeProdVendorRowCriteria);
							}
						}

						// A request link is written only when there is a hash relation to point
						// at, either existing or built for this row.
						if(!exeReqRelExists && (hashExeProVenExists || dmHashExecProductVendorRow != null)){
							dmReqExeRelRow = new Row(dmReqExeRel);
							dmReqExeRelRow.set("REQUEST_ID", ds.getValue("REQUEST_ID"));
							dmReqExeRelRow.set("HASH_EXE_PROD_VENDOR_ID", hashExeProVenExists ? ds.getValue("HASH_EXE_PROD_VENDOR_ID") : dmHashExecProductVendorRow.get("HASH_EXE_PROD_VENDOR_ID"));
							Criteria reqRowCriteria = new Criteria(Column.getColumn(dmReqExeRel,"HASH_EXE_PROD_VENDOR_ID"),dmReqExeRelRow.get("HASH_EXE_PROD_VENDOR_ID"),QueryConstants.EQUAL);
							reqRowCriteria = reqRowCriteria.and(new Criteria(Column.getColumn(dmReqExeRel,"REQUEST_ID"),dmReqExeRelRow.get("REQUEST_ID"),QueryConstants.EQUAL));
							// Duplicate request/hash pairs within a page are skipped. No row
							// variable is reassigned here because nothing later depends on it.
							if(dmReqFlowDOObj.getRow(dmReqExeRel,reqRowCriteria) == null){
								dmReqFlowDOObj.addRow(dmReqExeRelRow);
							}
						}

						// Index counts the rows read on this page, whether or not anything was
						// added. The pending rows are cleared so the next source row never reuses
						// this row's objects when its own ids are present.
						index += 1;
						dmVendorRow = null;
						dmProductRow = null;
						dmExecutableRow = null;
						dmHashRow = null;
						dmProductVendorRow = null;
						dmExecProductVendorRow = null;
						dmHashExecProductVendorRow = null;
						dmReqExeRelRow = null;
					}
					// Pending rows are written once per page, and then a fresh DataObject is
					// started. Deduplication through getRow therefore only sees rows from the
					// current page. Earlier pages are caught by the join.
					if(index > 0)
					{
						DataAccess.add(dmReqFlowDOObj);
						dmReqFlowDOObj = DataAccess.constructDataObject();
					}
				}
				// The offset moves by a full page even though inserted rows may change what the
				// join returns. The sort on REQUEST_ID keeps the source order stable for the next
				// window.
				startIndex = startIndex + counter;
				// Failures while closing are logged and do not stop paging.
				try{
					if(ds!=null)
					{
						ds.close();
					}
					if(con!=null)
					{
						con.close();
					}
				}
				catch(Exception ex)
				{
					appCtrlLogger.log(Level.SEVERE,
							"ACPDataMigration: Exception while closing connection",ex);
				}
				// A short page means there are no more rows to migrate
				if(index < counter)
				{
					break;
				}
			}
			// Written only after the last short page, so a completed run is skipped next time by
			// the check at the top.
			AppCtrlParamUtil.updateAppCtrlParameter(dmKey, String.valueOf(1));
			appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Req flow data migration completed");
        }
        catch(Exception ex){
            // Exceptions are logged and not rethrown. Pages already added stay committed and the
            // completion key stays unset.
            appCtrlLogger.log(Level.SEVERE,dmMethodName+"ACPDataMigration: Exception occurred while populating request flow data :",ex);
        }finally{           
            // Closes the result set and connection of the page in progress when an exception
            // skipped the close inside the loop.
            AppCtrlDBUtil ctrlDBUtil = new AppCtrlDBUtil();
            ctrlDBUtil.safelyClosingConnection(ds, con, dmMethodName);
        }
	}
}
